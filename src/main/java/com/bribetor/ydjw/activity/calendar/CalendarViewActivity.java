/*
 * Shows one calendar entry, loaded by the local row ID from the "ID" extra, and lets the user edit
 * or delete it. onCreate sets up the views and helpers only when that extra is present. onResume
 * re-reads the row each time the screen returns, so edits made in the edit screen show on return.
 * Deletion asks for confirmation, then calls the server with the entry's CALENDAR_ID in an
 * AsyncTask. Only on success code 0 does it delete the local row, set CalendarHelper.DATA_CHANGED
 * for the list screen and close.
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
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.CalendarClient;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.util.Map;

public class CalendarViewActivity extends BaseActivity {
	private TextView titleTv;
	private TextView contentTv;
	private TextView startTimeTv;
	private TextView endDateTv;
	private TextView importTv;
	private TextView remindTypeTv;
	private TextView remindTimeTv;
	private CalendarClient client;
	private CalendarDBHelper dbHelper;
	/**
	 * Local row key, -1 when the extra is absent; calendarId is the server key that initData fills
	 * and the delete task sends.
	 */
	private int id;
	private String calendarId;
	private String title;
	private String content;
	private int isImport;
	private String startTime;
	private String endTime;
	private String remindType;
	private int remindTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar_view);
		id = this.getIntent().getIntExtra("ID", -1);
		// -1 marks a missing extra; views and helpers stay uninitialised, so onResume skips
		// initData.
		if(id == -1){
			showToast("参数错误!", Toast.LENGTH_SHORT);
		}else{
			client = new CalendarClient();
			dbHelper = new CalendarDBHelper(this);
			initLayout();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a progress dialog left open by a delete still in progress.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // dbHelper is set only when a valid ID arrived, which keeps initData from running without
        // views.
        if(dbHelper != null){
            initData();
        }
    }

	private void initLayout(){
		initTopBar(getResources().getString(R.string.top_title_calendar_view));
		titleTv = (TextView)findViewById(R.id.tv_title);
		contentTv = (TextView)findViewById(R.id.tv_content);
		startTimeTv = (TextView)findViewById(R.id.tv_startTime);
		endDateTv = (TextView)findViewById(R.id.tv_endDate);
		importTv = (TextView)findViewById(R.id.tv_isImport);
		remindTypeTv = (TextView)findViewById(R.id.tv_remindType);
		remindTimeTv = (TextView)findViewById(R.id.tv_remindTime);
	}
	private void initData(){
		Map m = dbHelper.queryByID(id);
		calendarId = 	(String)m.get("CALENDAR_ID");
		title = 	(String)m.get("TITLE");
		content = 	(String)m.get("CONTENT");
		isImport = 	(Integer)m.get("IMPORT");
		// START_TIME must be at least 16 characters and END_TIME at least 10, since they are cut
		// to those lengths below.
		startTime = (String)m.get("START_TIME");
		endTime = 	(String)m.get("END_TIME");
		remindType = (String)m.get("REMIND_TYPE");
		remindTime = (Integer)m.get("REMIND_TIME");
		//去掉秒
		startTime = startTime.substring(0, 16);
		//仅显示日期
		endTime = endTime.substring(0, 10);
		//转换标点符号
		content = StringHelper.ToDBC(content);
		
		titleTv.setText(title);
		contentTv.setText(content);
		startTimeTv.setText(startTime);
		endDateTv.setText(endTime);
		// 1 shows as important; any other value shows as general.
		importTv.setText(isImport == 1 ? "重要" : "一般");
		remindTypeTv.setText(getRemindType(remindType));
		remindTimeTv.setText(getRemindTime(remindTime));
		// The end-date row is visible only when a remind type is set.
		if(StringHelper.isBlank(remindType)){
			this.findViewById(R.id.layout_end_date).setVisibility(View.GONE);
		}else{
			this.findViewById(R.id.layout_end_date).setVisibility(View.VISIBLE);
		}
	}
	
	public void forClick(View v) {
		if (v.getId() == R.id.btn_edit) {
			intent = new Intent(this,CalendarEditActivity.class);
			intent.putExtra("ID", id);
			// No onActivityResult is defined here; the refresh after editing comes from onResume.
			this.startActivityForResult(intent, 1);
		} else if (v.getId() == R.id.btn_del) {
			delete();
		}
	}
	/**
	 * Finds the position of type in remind_type_value and returns the text at that position in
	 * remind_type_text, so both arrays must be in the same order; for example, a match at position
	 * 2 returns the third text. With no match it falls back to the first text.
	 */
	private String getRemindType(String type) {
		String[] value = getResources()
				.getStringArray(R.array.remind_type_value);
		int index = 0;
		for (int i = 0; i < value.length; i++) {
			if (type.equals(value[i])) {
				index = i;
				break;
			}
		}
		return getResources().getStringArray(R.array.remind_type_text)[index];
	}
	
	/**
	 * Same lookup, with the minutes compared as a decimal string: 30 matches the value "30".
	 */
	private String getRemindTime(int time) {
		String[] value = getResources()
				.getStringArray(R.array.remind_time_value);
		int index = 0;
		for (int i = 0; i < value.length; i++) {
			if (String.valueOf(time).equals(value[i])) {
				index = i;
				break;
			}
		}
		return getResources().getStringArray(R.array.remind_time_text)[index];
	}
	
	/**
	 * 删除记录
	 */
	private void delete() {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("提示");
			alert.setMessage("您确定要删除本条日程吗？");
			// Starts the server delete and closes the dialog; the task shows its own progress
			// dialog.
			alert.setButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					new deleteRemoteTask().execute("");
					alert.dismiss();
				}
			});
			alert.setButton2("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					alert.dismiss();
				}
			});
			// 显示对话框
			alert.show();
	}
	
private class deleteRemoteTask extends AsyncTask<String,Integer,Boolean>{
		
		
		private String msg = "";	
		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			progressDialog = ProgressDialog.show(CalendarViewActivity.this, "", "正在删除数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// true only for success code 0; otherwise msg holds the server message or the
			// exception text for the toast.
			try {
				resInfo = client.delete(calendarId);
				if(resInfo != null && resInfo.getSuccess() == 0){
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
	 * 删除本地记录并关闭页面
	 */
	private void deleteLocal(int id){
		try {
			// Lets CalendarListActivity reload its day when this screen returns to it.
			CalendarHelper.DATA_CHANGED = true;
			dbHelper.delete(id);
			showToast("删除日程成功！", Toast.LENGTH_SHORT);
			this.refreshUnread("menu_personal_schedule",-1); 
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage(), Toast.LENGTH_SHORT);
		} finally {
			// Closes the screen once the server delete succeeded, even if the local delete threw.
			finish();
		}
	}
}
