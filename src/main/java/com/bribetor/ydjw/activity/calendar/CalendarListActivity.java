/*
 * Shows calendar entries from the local database, either for one day given by the "date" extra or
 * matching the "search" keyword. It lets the user step through days, jump to today, add, open,
 * delete and sync entries. The list field backs the adapter, so after setup it is cleared and
 * refilled in place, followed by notifyDataSetChanged. Deletes and syncs run as AsyncTasks that
 * call the server through the client on a background thread and report on the UI thread. Both
 * tasks share the inherited progress dialog. When CalendarHelper.DATA_CHANGED is set, returning
 * from the edit or view screen reloads the current day.
 */
package com.bribetor.ydjw.activity.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.CalendarClient;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CalendarListActivity extends BaseActivity {
	private String date;
	private TextView displayText;
	/**
	 * Replaced once by initLayout before the adapter is built; after that the adapter holds this
	 * instance, so it must only be changed in place.
	 */
	private List<Map> list = new ArrayList<Map>();
	private String searchKey;
	private CalendarClient client;
	private CalendarDBHelper dbHelper;
    private SimpleAdapter adapter;
    /**
     * calendarId, id and index describe the entry picked by the last long press and are read later
     * by the delete task and deleteLocal, so a newer long press overwrites them.
     */
    private String calendarId;
    private int id;
    private int index;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar_list);
		date = this.getIntent().getStringExtra("date");
		searchKey = this.getIntent().getStringExtra("search");
		// Either extra is enough; when both are present, date wins in initLayout.
		if(StringHelper.isBlank(date) && StringHelper.isBlank(searchKey)){
			showToast("未传入有效的参数!", Toast.LENGTH_SHORT);
			this.finish();
		}
		client = new CalendarClient();
		dbHelper = new CalendarDBHelper(this);
		initLayout();
	}
	@Override
	protected void onDestroy() {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	public void initLayout() {
		initTopBar(getResources().getString(R.string.top_title_calendar));
		// The today button and the day header only apply in date mode, so search mode hides them.
		this.findViewById(R.id.btn_today).setVisibility(
				StringHelper.isBlank(date) ? View.GONE : View.VISIBLE);
		this.findViewById(R.id.btn_agent).setVisibility(
				CalendarHelper.CAN_AGENT ? View.VISIBLE : View.GONE);
		displayText = (TextView) findViewById(R.id.tv_month);
		// Date mode loads that day's rows; otherwise rows matching the keyword are loaded.
		if (!StringHelper.isBlank(date)) {
			list = dbHelper.queryByDate(date);
			displayText.setText(TimeHelper.formatDate(date, "yyyy年MM月dd日"));
			this.findViewById(R.id.layout_display).setVisibility(View.VISIBLE);
		}else{
			list = dbHelper.queryByKeyWord(searchKey);
		}
        listView = (ListView) findViewById(R.id.calendar_list_view);  
        adapter = new SimpleAdapter(this, (List) list, R.layout.calendar_list_item,  
                new String[] {"ICON", "TITLE", "CONTENT", "START_TIME"},
                new int[] {R.id.iv_icon, R.id.tv_title, R.id.tv_content, R.id.tv_time});  
        listView.setAdapter(adapter);  
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListerer);
		if(list.isEmpty()){
			showToast("无查询结果", 2000);
		}
	}
	public void forClick(View v) {
		if (v.getId() == R.id.btn_sync) {
			new SyncRemoteTask().execute("");
		}else if (v.getId() == R.id.btn_agent) {
			intent = new Intent(this, CalendarAgentActivity.class);
			startActivity(intent);
		}else if (v.getId() == R.id.btn_today) {
			today();
		} else if (v.getId() == R.id.btn_add) {
			add();
		}else if (v.getId() == R.id.iv_pre_month) {
			switchDay(-1);
		} else if (v.getId() == R.id.iv_next_month) {
			switchDay(1);
		}
	}
	
	/**
	 * Does nothing in search mode because date is blank. A step of -1 or 1 moves one day through
	 * TimeHelper.addDay, and a step of 0 reloads the same day, which is how callers refresh.
	 */
	private void switchDay(int step) {
		if (!StringHelper.isBlank(date)) {
			date = TimeHelper.addDay(date, step);
			displayText.setText(TimeHelper.formatDate(date, "yyyy年MM月dd日"));
			List<Map> tmp = dbHelper.queryByDate(date);
			// Cleared and refilled rather than reassigned, because the adapter still points at
			// this list.
			list.clear();
			if(tmp != null && tmp.size() > 0){
				list.addAll(tmp);
			}
			adapter.notifyDataSetChanged();  
		}
	}
	
	private void add() {
		intent = new Intent(this, CalendarEditActivity.class);
		// In search mode this sets date to today, so later switchDay calls, such as after
		// returning here, load today's entries in place of the search results.
		if(StringHelper.isBlank(date)){
			date = TimeHelper.getCurrentDate();
		}
		intent.putExtra("date", TimeHelper.formatDate(date, "yyyy-MM-dd"));
		// Request code 1 is not checked; onActivityResult ignores both codes.
		this.startActivityForResult(intent, 1);
	}
	
	
	private void view(int id) {
		intent = new Intent(this, CalendarViewActivity.class);
		intent.putExtra("ID", id);
		this.startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the shared static flag is set, for example by deleteLocal.
		if(CalendarHelper.DATA_CHANGED){
			switchDay(0);
		}
	}

	private void today() {
		date = TimeHelper.getCurrentDate();
		displayText.setText(TimeHelper.formatDate(date, "yyyy年MM月dd日"));
		List<Map> tmp = dbHelper.queryByDate(date);
		list.clear();
		if(tmp != null && tmp.size() > 0){
			list.addAll(tmp);
		}
		adapter.notifyDataSetChanged(); 
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentview, View view,
				int position, long id) {
			// The click position indexes list directly, since the adapter shows the rows in list
			// order.
			if (!list.isEmpty()) {
				Map m = list.get(position);
				view((Integer)m.get("ID"));
			}
		}
	};
	/**
	 * Attached to listView; a long press asks before the entry is deleted.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListerer = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long rowId) {
			if (!list.isEmpty()) {
				index = position;
				Map m = list.get(position);
				id = (Integer)m.get("ID");
				calendarId = (String)m.get("CALENDAR_ID");
				// Only the positive button starts the delete; cancelling leaves the list
				// unchanged.
				new AlertDialog.Builder(CalendarListActivity.this)
				.setTitle("删除确认")
				.setMessage("您确认要删除该日程吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new deleteRemoteTask().execute("");
					}
				}).setNegativeButton("取消", null).show();
			}
			// Returning true consumes the long-press, so the entry view does not open as well.
			return true;
		}
	};
	
	/**
	 * 联网请求删除
	 *
	 */
	private class deleteRemoteTask extends AsyncTask<String,Integer,Boolean>{
		private String msg = "";	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			// Uses the progressDialog field inherited from BaseActivity, which onDestroy also
			// dismisses.
			progressDialog = ProgressDialog.show(CalendarListActivity.this, "", "正在删除数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Reports true only when the server answers with success code 0. Otherwise msg takes
			// the server message or the exception text, which is shown as a toast on the UI
			// thread.
			try {
				resInfo = client.delete(calendarId);
				if(resInfo!=null && resInfo.getSuccess() == 0){
					return true;
				}
				msg = resInfo.getMsg();
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if(result){
					// deleteLocal removes the database row by id but removes the list row by the
					// index field.
					deleteLocal(id);
				}else{
					showToast(msg,Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(),Toast.LENGTH_SHORT);	
			} finally{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * 删除本地并刷新列表
	 */
	private void deleteLocal(int id){
		try {
			// Marks stored entries as changed for any screen that checks
			// CalendarHelper.DATA_CHANGED.
			CalendarHelper.DATA_CHANGED = true; 
			dbHelper.delete(id);
			// index is the position saved by the long press, so the visible row goes without a new
			// query.
			list.remove(index);
			adapter.notifyDataSetChanged(); 
			showToast("删除日程成功！", Toast.LENGTH_SHORT);
			this.refreshUnread("menu_personal_schedule",-1); 
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage(), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 同步服务器日程
	 *
	 */
	private class SyncRemoteTask extends AsyncTask<String,Integer,Boolean>{
		
		private String msg = "";	
		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			progressDialog = ProgressDialog.show(CalendarListActivity.this, "", "正在同步日程数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Passes the activity as the context for the sync.
				resInfo = client.syncCalendar(CalendarListActivity.this);
				if(resInfo!=null && resInfo.getSuccess() == 0){
					return true;
				}
				msg = resInfo.getMsg();
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if(result){
					showToast("同步日程数据成功!", Toast.LENGTH_SHORT);
					// Reloads the current day; in search mode switchDay does nothing, so the
					// keyword results stay as shown.
					switchDay(0);
				}else{
					showToast(msg,Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(),Toast.LENGTH_SHORT);	
			} finally{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
}
