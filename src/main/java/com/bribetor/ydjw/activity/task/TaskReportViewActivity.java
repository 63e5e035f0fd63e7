/*
 * Shows the details of one task report, fetched by reportId. onCreate requires non-empty title,
 * reportId and taskType extras, binds the views in init and starts TaskReportViewAsync. That task
 * calls getTaskReportView in the background and fills the type, content, percentage, author and
 * attachment list when it completes.
 */
package com.bribetor.ydjw.activity.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.TaskClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务报告详情界面
 * */
public class TaskReportViewActivity extends BaseActivity{

	private String title;
	private String reportId;
	private String taskType;
	
	private TextView titleTextView;
	private TextView reportTypeTextView;
	private TextView contenTextView;
	private TextView percentTextView;
	private TextView personTextView;
	private LinearLayout attachDownloadLL;
	private LinearLayout filesLayout;
	
	private List<FileInfo> fileList;
	
	private TaskClient client;
	private String msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
   		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		setContentView(R.layout.task_report_view);
		title = this.getIntent().getStringExtra("title");
		reportId = this.getIntent().getStringExtra("reportId");
		taskType = this.getIntent().getStringExtra("taskType");
		// A missing or empty extra finishes the screen without loading anything.
		if(title == null || reportId == null || taskType == null || reportId.equals("") || title.equals("") || taskType.equals("")){
			this.showToast("参数传递错误", 2000);
			finish();
		}else {
			init();
			// Must run after init, because the task's completion writes to the views and to the
			// fileList that init assigns.
			new TaskReportViewAsync().execute("");
		}
	}
	
	private void init() {
		initTopBar(getResources().getString(R.string.top_title_task_report_view));
		titleTextView = (TextView) findViewById(R.id.task_report_view_title);
		titleTextView.setText(title);
		reportTypeTextView = (TextView) findViewById(R.id.task_report_view_type);
		contenTextView = (TextView) findViewById(R.id.task_report_view_content);
		percentTextView = (TextView) findViewById(R.id.task_report_view_percent);
		attachDownloadLL = (LinearLayout) findViewById(R.id.task_report_view_attach_ll);
		filesLayout = (LinearLayout)findViewById(R.id.task_report_view_file);
		msg = "";
		client = new TaskClient();
		// Starts empty and is filled once, when the fetched report has attachments.
		fileList = new ArrayList<FileInfo>();
		personTextView = (TextView) findViewById(R.id.task_report_view_person_txt);
	}

	/**
	 * 异步获取报告详情
	 */
	private class TaskReportViewAsync extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskReportViewActivity.this, "","正在获取报告详情,请稍候...");
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Success means a code of 0. An exception stores its message in msg, with a
				// generic fallback when the message is null or empty.
				resInfo = client.getTaskReportView(reportId);
				if (resInfo != null	&& resInfo.getSuccess() == 0){
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
				if(msg == null || msg.equals(""))	msg = "获取报告详情失败!";
			}
			return false ;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if (result) {
					String type = resInfo.getString("REPORT_TYPE");
					// "00A" shows daily, "00B" shows weekly, and any other value shows monthly.
					reportTypeTextView.setText(type.equals("00A")?"日报":type.equals("00B")?"周报":"月报");
					contenTextView.setText(resInfo.getString("REPORT_CONTENT"));
					percentTextView.setText(resInfo.getString("PERCENTAGE")+"%");
					personTextView.setText(resInfo.getString("CREATE_USER_NAME"));
					// Attachments are listed only when IS_ATTACHS is "00A". Each map in
					// REPORT_FILE_LIST becomes a FileInfo with its id, name, type and size, and
					// setFileRowView renders the whole list into filesLayout.
					if(resInfo.getString("IS_ATTACHS").equals("00A")){
						List<Map<String, String>> ls = resInfo.getList("REPORT_FILE_LIST");
						attachDownloadLL.setVisibility(View.VISIBLE);
						for(int i = 0; i < ls.size(); i++){
							FileInfo fi = new FileInfo();
							fi.setFileId(ls.get(i).get("FILE_ID"));
							fi.setFileName(ls.get(i).get("FILE_NAME"));
							fi.setFileType(ls.get(i).get("FILE_TYPE"));
							fi.setFileSize(ls.get(i).get("FILE_SIZE"));
							fileList.add(fi);
						}
						setFileRowView(filesLayout,TaskReportViewActivity.this, fileList, 1);
					}
				} else {
					// Uses the background exception text first, then a non-empty server message,
					// then the generic text.
					if(msg.equals("")){
						if(resInfo != null && (!resInfo.getMsg().equals(""))){
							msg = resInfo.getMsg();
						}else{
							msg = "获取报告详情失败!";
						}
					}
					showToast(msg,2000);
				}
			}catch(Exception e){
				e.printStackTrace();
				// A failure while filling the views shows this fixed message, not the exception
				// text.
				showToast("获取报告详情失败！",2000);
			}finally{
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

}
