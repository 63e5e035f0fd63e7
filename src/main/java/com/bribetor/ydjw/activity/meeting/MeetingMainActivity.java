/*
 * Meeting management screen that pairs a calendar with a list of meetings. init registers this
 * activity as the month-change and day-click listener of the calendar and sets the title from the
 * calendar's year and month. pickData opens a date picker seeded from the calendar. An accepted
 * date in the allowed year range moves the calendar, is stored in meetDate as yyyy-MM-dd and
 * triggers reloadList. MeetingMainAsync fetches the list through MeetingClient using meetDate and
 * the other filter fields.
 */
package com.bribetor.ydjw.activity.meeting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.components.calendar.CalendarLayout;
import com.bribetor.components.calendar.CalendarView;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.MeetingDataAdapter;
import com.bribetor.ydjw.client.MeetingClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 会议管理
 *
 */
public class MeetingMainActivity  extends BaseActivity
implements CalendarView.OnMonthChangeListener,
CalendarLayout.OnDayClickListener{

	private CalendarLayout calendarLayout;	//日历层
	private CalendarView calendarView;	//日历
	private TextView titleTextView;	//日历标题
	/**
	 * The code treats mMonth as 1-based, as getMonth() returns it, and subtracts one only when
	 * handing it to the picker.
	 */
	private int mYear, mMonth, mDay;	//日历 年 月 日
	
	/**
	 * Formatted as yyyy-MM-dd and set to the current date by init.
	 */
	private String meetDate;	//当前选中时间
	
	private String meetStartDate, meetEndDate;	//会议开始,结束日期
	
	private ListView listView;
	private MeetingDataAdapter adapter;
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	
	private int index;
	private MeetingClient client = new MeetingClient();
	private String isChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_main);
	}
	
	private void init(){
		initTopBar("会议管理");
		
		meetDate = TimeHelper.getCurrentDate();
	
		calendarLayout = (CalendarLayout) findViewById(R.id.meeting_calendar_view);
		calendarView = calendarLayout.getMainView();
		calendarView.setMonthChangeListener(this);
		calendarLayout.setDayClickListener(this);
		titleTextView = (TextView) findViewById(R.id.tv_month);
		// The year and month are joined with the 年 and 月 characters, with no zero padding of the
		// month.
		titleTextView.setText(calendarView.getYear() + "年" + calendarView.getMonth() + "月");
		listView = (ListView) findViewById(R.id.meeting_list_view);
		
	}
	
	@Override
	public void onMonthChanged(){
	}
	
	
	@Override
	public void onDayClick(boolean isPressed) {
	}
	
	/**
	 * 获取会议列表
	 *
	 */
	private class MeetingMainAsync extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			
			progressDialog = ProgressDialog.show(MeetingMainActivity.this, "","正在获取会议列表,请稍候...");
			
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {

				// The result is stored in the inherited resInfo field. The task reports true only
				// for a non-null response with success code 0, and exceptions fall through to
				// false.
				resInfo = client.getMeetList(meetDate,meetStartDate,meetEndDate,isChanged);
				if (resInfo != null) {
					if (resInfo.getSuccess() == 0) {

						return true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The null check keeps dismissal from throwing if no dialog was created.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}
	}
	
	/**
	 * 日历日期选择器
	 */
	public void pickData(){
		mYear = calendarView.getYear();
		mMonth = calendarView.getMonth();
		mDay = calendarView.getDay();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				// The bounds match the range named in the alert text, and dates outside it only
				// show that alert.
				if(year >= 1901 && year <= 2049){
					calendarLayout.toSameDay(year, monthOfYear, dayOfMonth);
					
					// The picker's month is 0-based, so picking March gives monthOfYear 2 and
					// parseDate receives 3, while toSameDay gets the unconverted value.
					Date date = TimeHelper.parseDate(year,monthOfYear+1,dayOfMonth);
					long millisecond = date.getTime();
					// The millisecond round trip normalises the date into the yyyy-MM-dd form that
					// meetDate uses.
					meetDate = TimeHelper.getDateFormatForString(millisecond, "yyyy-MM-dd");
					reloadList(meetDate);
					
				}else{
					new AlertDialog.Builder(MeetingMainActivity.this)
							.setTitle("错误日期")
							.setMessage("跳转日期范围(1901/1/1-2049/12/31)")
							.setPositiveButton("确认", null).show();
				}
				
			}
		}, mYear, mMonth-1, mDay).show();
	}
	
	// 刷新 会议列表
	private void reloadList(String date){
		// Empties the backing list and notifies the adapter, so the ListView redraws with no rows.
		list.clear();
		adapter.notifyDataSetChanged();
	}
	
	
}
