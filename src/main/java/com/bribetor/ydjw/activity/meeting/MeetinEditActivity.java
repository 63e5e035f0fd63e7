/*
 * Shows the details of one meeting, looked up by the "meetingId" extra of the launching intent.
 * onCreate binds the views in initView, reads the id and starts MeetViewAsy, which calls
 * MeetingClient.getMeetView off the UI thread. The response is kept in the shared resViewInfo
 * field, and onPostExecute reads it back on the UI thread. There it fills the text fields, turns
 * each MEET_FILE_LIST row into a FileInfo and hands the collected list to setFileRowView. A
 * progress dialog stays up from onPreExecute until the finally block of onPostExecute.
 */
package com.bribetor.ydjw.activity.meeting;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.MeetingClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 会议展示与管理
 * 
 *
 */
public class MeetinEditActivity extends BaseActivity {
	private EditText meetTheme;		//会议主题
	private EditText meetContent;	//会议内容
	private EditText meetDate;		//会议日期
	private EditText meetHost;		//会议主持人
	private EditText meetRecord;	//会议记录人
	private EditText meetRoom;		//会议室
	private EditText meetTime;		//会议时间
	private EditText meetPeople;	//会议参与人
	private EditText meetExplain;	//会议说明/小结
	
	private LinearLayout filesLayout;	//会议文件列表
	
	private ProgressDialog viewDialog;		//查看进度条
	private ProgressDialog editDialog;		//编辑进度条
	private ProgressDialog delDialog;		//删除进度条

	/**
	 * Written by a task's doInBackground and read in its onPostExecute, so a response is carried
	 * from the worker thread back to the UI thread.
	 */
	protected ResponseObject resViewInfo,resEditInfo,resDeleteInfo;
	
	private MeetingClient client;
	
	private String meetingId;

	private String msg;
	
	private String repeat;  //是否是周期性会议
	
	private Button meetEdit, meetDel;  //修改，删除按钮
	
	/**
	 * Starts empty for each activity instance, and MeetViewAsy appends one FileInfo per returned
	 * file row.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_edit);
		activity = this;
		// Must run before the task starts, because onPostExecute writes into the views that
		// initView looks up.
		initView();
		
		// Passed as is to getMeetView; it is null when the extra is absent.
		meetingId = getIntent().getStringExtra("meetingId");
		client = new MeetingClient();
		MeetViewAsy meetViewAsy = new MeetViewAsy();
		// The "" argument is never read by doInBackground.
		meetViewAsy.execute("");

	}
	
	private void initView(){
		initTopBar("会议查看");
		
		meetTheme = (EditText) findViewById(R.id.meeting_title);	//会议主题
		meetContent = (EditText) findViewById(R.id.meeting_content);	//会议内容
		meetHost = (EditText) findViewById(R.id.meeting_host);	//会议主持人
		meetRecord = (EditText) findViewById(R.id.meeting_record);	//会议记录人
		meetRoom = (EditText) findViewById(R.id.meeting_choose_text);	//会议室
		meetDate = (EditText) findViewById(R.id.meeting_date);	//会议日期
		meetTime = (EditText) findViewById(R.id.meeting_time);	//会议时间
		meetPeople = (EditText) findViewById(R.id.meeting_people);	//会议参与人
		meetExplain = (EditText) findViewById(R.id.meeting_explain);	//会议说明
		filesLayout = (LinearLayout) findViewById(R.id.meeting_file);	//文件列表
		
	}
	
	/**
	 ************************************************************
	 * 会议查看
	 ************************************************************
	 */
	private class MeetViewAsy extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			viewDialog = ProgressDialog.show(activity, "", "正在获取会议详情,请稍候...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Becomes true whenever getMeetView returns without throwing, even with a null
			// response, which onPostExecute then skips without any message.
			Boolean result = false;
			try {
				resViewInfo = client.getMeetView(meetingId);
				
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// A thrown call gives the generic failure toast, a null response shows nothing,
				// and a non-zero success code shows the server's own message.
				if(result){
					if(resViewInfo != null){
						if(resViewInfo.getSuccess() == 0){
							meetTheme.setText(resViewInfo.getString("MEET_TITLE"));
							meetContent.setText(resViewInfo.getString("MEET_CONTENT"));
							meetDate.setText(resViewInfo.getString("MEET_DATE"));
							// Start and end are joined with a hyphen, so "09:00" and "10:30"
							// display as "09:00-10:30".
							meetTime.setText(resViewInfo.getString("MEET_START_TIME")+"-"+resViewInfo.getString("MEET_END_TIME"));
							meetRoom.setText(resViewInfo.getString("M_ROOM_CODE"));
							meetHost.setText(resViewInfo.getString("MEET_PERSON"));
							meetRecord.setText(resViewInfo.getString("MEET_RECORDER"));
							meetPeople.setText(resViewInfo.getString("MEET_USERS"));
							meetExplain.setText(resViewInfo.getString("MEET_SUMMARY"));
							
							//======= 获取会议文件列表 ======
							List<Map<String, String>> ls = resViewInfo.getList("MEET_FILE_LIST");
							// Each map is read by the keys MEET_FILE_ID, MEET_FILE_TITLE,
							// MEET_FILE_TYPE and MEET_FILE_SIZE, and a missing key leaves that
							// FileInfo property null.
							if(ls != null && ls.size()>0){
								for(int i = 0 ; i < ls.size() ; i++){
									FileInfo fileInfo = new FileInfo();
									fileInfo.setFileId(ls.get(i).get("MEET_FILE_ID"));
									fileInfo.setFileName(ls.get(i).get("MEET_FILE_TITLE"));
									fileInfo.setFileType(ls.get(i).get("MEET_FILE_TYPE"));
									fileInfo.setFileSize(ls.get(i).get("MEET_FILE_SIZE"));
									fileList.add(fileInfo);
								}
							}
							
							//获取会议文件列表----显示-----------
							
							if(fileList != null && fileList.size() > 0){
								// The file rows are only built when at least one file was
								// collected, so a meeting without files leaves filesLayout
								// untouched.
								setFileRowView(filesLayout, activity, fileList, 1);
							}
							
						}else{
							showToast(resViewInfo.getMsg(), Toast.LENGTH_LONG);
						}
					}
					
				}else{
					showToast("获取会议详情失败!", Toast.LENGTH_LONG);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Sits in finally so the dialog closes even if filling the views throws.
				viewDialog.dismiss();
			}
		};
		
	}
	
	/**
	 ************************************************************
	 * 会议修改
	 ************************************************************
	 */
	private  class EditMeeting extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			// Clears the previous view response before saving starts.
			resViewInfo = null;
			
			progressDialog = ProgressDialog.show(MeetinEditActivity.this, "", "正在保存会议修改，请稍候...");
			
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
		
	}
	
}
