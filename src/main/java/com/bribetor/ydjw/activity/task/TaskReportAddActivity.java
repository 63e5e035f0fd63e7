/*
 * Collects a progress report for one task (text, a new percentage and optional attachments) and
 * publishes it through TaskClient. onCreate checks the lastProcess, title, taskId and reportType
 * extras and closes with RESULT_CANCELED if any is missing; otherwise init binds the views.
 * Attachments come from FileUploadActivity through a context menu on filesLayout, and each result
 * updates objectId, fileList and a row in filesLayout. A row is removed only after DeleteFileTask
 * reports success. Publishing runs checkWhenSave and then TaskReportAddAsync, which returns
 * RESULT_OK to the caller and adds process 100 when the report reaches 100%.
 */
package com.bribetor.ydjw.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.TaskClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务报告初始化表单
 * 
 */

public class TaskReportAddActivity extends BaseActivity{

	/**
	 * Created in init and used by the publish task's background call.
	 */
	private TaskClient client;
	
	private Button backButton;
	private TextView titleTextView;
	private EditText contentEditText;
	private EditText processEditText;
	private LinearLayout filesLayout;
	
	/**
	 * Request code passed to FileUploadActivity. onActivityResult matches the literal 111, so both
	 * must change together.
	 */
	private int REQUEST_CODE_FILE = 111;
	/**
	 * Counter over the views added to filesLayout. Each divider and each row is tagged with the
	 * current value, which is then incremented, and removeAttach decrements it once per view it
	 * removes.
	 */
	private int pos = 0;
	
	private String title;
	private String taskId;
	/**
	 * Attachment group id returned by FileUploadActivity. It is sent back on every upload and
	 * passed to publishTaskReport, and an empty value means the report has no attachments.
	 */
	private String objectId;
	/**
	 * Holds the exception text from doInBackground. Empty means no exception, so onPostExecute
	 * falls back to the server message.
	 */
	private String msg;
	private String reportType;
	
	/**
	 * The task's current progress supplied by the caller. A new report must be strictly greater.
	 */
	private int lastProcess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
   		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		setContentView(R.layout.task_report_add);
		// The -1 default marks a missing extra, so a caller-supplied 0 still passes the check
		// below.
		lastProcess = this.getIntent().getIntExtra("lastProcess", -1);
		title = this.getIntent().getStringExtra("title");
		taskId = this.getIntent().getStringExtra("taskId");
		reportType = this.getIntent().getStringExtra("reportType");
		// A missing or empty extra finishes the screen before init, so no view is bound in that
		// case.
		if(lastProcess == -1 || title == null || taskId == null || reportType == null || taskId.equals("") || title.equals("") || reportType.equals("")){
			this.showToast("参数传递错误", 2000);
			this.setResult(RESULT_CANCELED);
			this.finish();
		}else {
			init();
		}
			
	}
	
	private List<FileInfo>  fileList = new ArrayList<FileInfo>();
	private ImageView fileIconImageView;
	private TextView fileNameTv;
	private ImageView fileDeleteBtn;
	private ScrollView scrollView;
	
	private void init(){
		initTopBar(getResources().getString(R.string.top_title_task_report_add));
		// 设置标题栏返回按钮
		backButton = (Button) findViewById(R.id.top_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// back() returns false only when nothing was entered. Otherwise it has already
				// shown a confirm dialog, and this handler does nothing more.
				if(!back()){
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		titleTextView = (TextView) findViewById(R.id.task_report_add_title);
		titleTextView.setText(title);
		
		contentEditText = (EditText) findViewById(R.id.task_report_add_content);
		processEditText = (EditText) findViewById(R.id.task_report_add_process);
		filesLayout = (LinearLayout) findViewById(R.id.task_report_add_file_contains);
		// With the context menu registered here, any long click on filesLayout, including the one
		// forClick triggers, opens the attachment source menu.
		registerForContextMenu(filesLayout);
		
		// Starts with no attachment group. The first upload result sets it.
		objectId = "";
		client = new TaskClient();
		msg = "";
		
	}

	/**
	 * 点击事件统一访问此方法
	 * */
	public void forClick(View v){
		// Clicking the attach area simulates a long click to open the context menu. Publishing
		// starts the async task only after checkWhenSave returns true.
		switch(v.getId()){
			case R.id.task_report_add_LL:
				filesLayout.performLongClick();
				break;
			case R.id.task_report_add_publish:
				if(checkWhenSave())
					new TaskReportAddAsync().execute("");
				break;
		}
	}
	
	/**
	 * Checks the fields in order and stops at the first failure, marking that field with setError
	 * and returning false. The checks are: empty content, content containing '>' or '<', empty
	 * progress, progress over 100, and progress not above lastProcess. For example, with
	 * lastProcess 40, entering 40 fails with the 40% message and 41 passes.
	 */
	private Boolean checkWhenSave(){
		String content = contentEditText.getText().toString().trim();
		String process = processEditText.getText().toString().trim();
		if(content.equals("")){
			// When this field already has focus, focus moves to the other field first, so the
			// requestFocus below is a real focus change.
			if(contentEditText.isFocused())
				processEditText.requestFocus();
			contentEditText.requestFocus();
			contentEditText.setError("请输入报告内容");
		}else if(content.indexOf(">") > -1){
			if(contentEditText.isFocused())
				processEditText.requestFocus();
			// Selects the first '>' so the rejected character is highlighted.
			contentEditText.setSelection(content.indexOf(">"),content.indexOf(">")+1);
			contentEditText.requestFocus();
			contentEditText.setError("请不要输入特殊字符");
		}else if (content.indexOf("<") > -1){
			if(contentEditText.isFocused())
				processEditText.requestFocus();
			contentEditText.setSelection(content.indexOf("<"),content.indexOf("<")+1);
			contentEditText.requestFocus();
			contentEditText.setError("请不要输入特殊字符");
		}else if (process.equals("")){
			if(processEditText.isFocused())
				contentEditText.requestFocus();
			processEditText.requestFocus();
			processEditText.setError("请输入进度");
		}else if(Integer.parseInt(process) > 100){
			if(processEditText.isFocused())
				contentEditText.requestFocus();
			processEditText.requestFocus();
			processEditText.setError("填报进度不能大于100%");
		}else if(Integer.parseInt(process) > lastProcess){
			return true;
		}else{
			if(processEditText.isFocused())
				contentEditText.requestFocus();
			processEditText.requestFocus();
			processEditText.setError("填报进度不能小于等于已有进度:"+lastProcess+"%");
		}
		return false;
	}
	
	/*******************************************************************************************
	 * 上传附件
	 * 
	 * 
	 *******************************************************************************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are forwarded as operType to FileUploadActivity. Id 4 only closes the
		// menu.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
			case 2:
			case 3:
				// Each choice passes the current objectId, so every upload joins the same group.
				// uploadType 1 is sent for all three choices.
				intent = new Intent(this, FileUploadActivity.class);
				intent.putExtra("operType", item.getItemId());
				intent.putExtra("objectId", objectId);
				intent.putExtra("uploadType", 1);
				startActivityForResult(intent, REQUEST_CODE_FILE);
				break;
			case 4:
				break ;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			// Matches REQUEST_CODE_FILE. Only RESULT_OK adds a file, and the returned objectId
			// replaces the stored one.
			case 111:
				if(resultCode == RESULT_OK){
					objectId = data.getStringExtra("objectId");
					FileInfo fileInfo = (FileInfo)data.getSerializableExtra("fileInfo");
					fileList.add(fileInfo);
					loadAttach(fileInfo);
				}
				break;
		}
	}
	
	/**
	 * Adds a divider only when rows already exist, then inflates a row showing the type icon, the
	 * name and the size. Example: the first file adds row "0" and leaves pos at 1; the second adds
	 * divider "1" and row "2", leaving pos at 3.
	 */
	private void loadAttach(FileInfo fileInfo){
		try {
			if (filesLayout.getChildCount() > 0) {
				View view = new View(this);
				view.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
				LP_FW_1_H.setMargins(0, 10, 0, 10);
				view.setTag(pos++ + "");
				filesLayout.addView(view, LP_FW_1_H);
			}
			LinearLayout fileLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_item_file_edit, null);
			fileIconImageView = (ImageView)fileLayout.findViewById(R.id.iv_icon);
			fileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(fileInfo.getFileType()));
			fileNameTv = (TextView) fileLayout.findViewById(R.id.tv_title);
			fileDeleteBtn = (ImageView) fileLayout.findViewById(R.id.iv_delete);
			String fileTitle = fileInfo.getFileName() + " <font color='green'>(" + fileInfo.getFileSize() + ")</span>";
			fileNameTv.setText(Html.fromHtml(fileTitle));
			// confirmDelete reads this FileInfo back from the tag. The icon's parent is the row
			// that removeAttach removes.
			fileDeleteBtn.setTag(fileInfo);
			fileDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmDelete(view);
				}
			});
			fileLayout.setTag(pos++ + "");
			filesLayout.addView(fileLayout, LP_FW);
			filesLayout.setVisibility(View.VISIBLE);
			int[] location = new int[2];
			fileLayout.getLocationOnScreen(location);
			scrollView.scrollTo(location[0], location[1]);
		} catch (Exception e) {
		}
	}
	
	private void confirmDelete(final View view) {
		// The FileInfo comes from the delete icon's tag set in loadAttach.
		final FileInfo fileInfo =  (FileInfo) view.getTag();
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setIcon(R.drawable.icon_attachment)
				.setMessage("您确定要删除该文件("+ fileInfo.getFileName().toString() +")吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new DeleteFileTask() {
							protected void onPostExecute(Exception error) {
								try{
									if (error != null) {
										// Rethrowing the background error sends it to the catch
										// below, which appends its message to the failure toast.
										throw error;
									}
									// The server-side file is deleted in the background, before the
									// view is removed; the local row is dropped only when success is 0.
									if(resInfo != null && resInfo.getSuccess() == 0){
										removeAttach(fileInfo, view);
										TaskReportAddActivity.this.showToast("删除附件成功!", Toast.LENGTH_SHORT) ;
									}else{
										TaskReportAddActivity.this.showToast(resInfo.getMsg(), Toast.LENGTH_SHORT) ;
									}
								}catch(Exception e){
									e.printStackTrace();
									TaskReportAddActivity.this.showToast("删除附件失败!"+e.getMessage(), Toast.LENGTH_SHORT) ;
								}
							}
						}.execute(fileInfo.getFileId());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}).show();
	}
	
	/**
	 * Removes the divider next to the row, then the row itself, and decrements pos once for each.
	 * For a row at child index p>0 the divider at p-1 is removed; for the first row (p 0) it is the
	 * divider at index 1 after it. When the last attachment goes, objectId is cleared so the next
	 * publish reports no attachments.
	 */
	private void removeAttach(FileInfo fileInfo, View view){
		try {
			if (filesLayout.getChildCount() > 1) {
				int p = filesLayout.indexOfChild((View)view.getParent());
				filesLayout.removeView(filesLayout.getChildAt(p > 0 ? p - 1 : 1));
				pos--;
			}
			if(fileList != null && fileList.size() > 0)
				fileList.remove(fileInfo);
			// Hiding filesLayout once the list is empty also lets back() leave without the discard
			// dialog.
			if(fileList != null && fileList.size() == 0){
				objectId = "";
				filesLayout.setVisibility(View.GONE);
			}
			filesLayout.removeView((View)view.getParent());
			pos--;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		if(!back()){
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private Boolean back(){
		// Returns false with no dialog only when both fields are blank and filesLayout is not
		// visible. Otherwise it shows a discard confirmation and returns true, and confirming
		// finishes without setting a result.
		if (contentEditText.getText().toString().trim().equals("") && processEditText.getText().toString().trim().equals("") && filesLayout.getVisibility() != View.VISIBLE) {
			return false;
		} else {
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("提示");
			alert.setIcon(android.R.drawable.ic_menu_revert);
			alert.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?");
			alert.setButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					TaskReportAddActivity.this.finish();
				}
			});
			alert.setButton2("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					alert.dismiss();
				}
			});
			alert.show();
			return true ;
		}
	}
	
	/**
	 * 异步发布任务报告
	 */
	private class TaskReportAddAsync extends AsyncTask<String, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			// The dialog shown here is dismissed in onPostExecute's finally block.
			progressDialog = ProgressDialog.show(TaskReportAddActivity.this, "","正在发布任务报告,请稍候...");
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The attachment flag is "00A" when an objectId exists and "00B" when it is empty.
				// The first argument is always an empty string.
				resInfo = client.publishTaskReport("",taskId, reportType, contentEditText.getText().toString().trim(),objectId.equals("")?"00B":"00A",objectId,processEditText.getText().toString().trim());
				// Only a success code of 0 counts. A null response or any other code returns false
				// and leaves msg empty.
				if (resInfo != null	&& resInfo.getSuccess() == 0){
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
				if(msg == null || msg.equals(""))	msg = "任务报告发布失败!";
			}
			return false ;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				if (result) {
					// Example: progress "100" returns an Intent carrying process=100, while "60"
					// returns RESULT_OK with no data.
					if(Integer.parseInt(processEditText.getText().toString().trim())== 100){
						intent = new Intent();
						intent.putExtra("process", 100);
						setResult(RESULT_OK,intent);
					}else{
						setResult(RESULT_OK);
					}
					finish();
				} else {
					// Message priority is the background exception text first, then a non-empty
					// server message, then the generic text.
					if(msg.equals("")){
						if(resInfo != null && (!resInfo.getMsg().equals(""))){
							msg = resInfo.getMsg();
						}else{
							msg = "发布报告失败!";
						}
					}
					showToast(msg,2000);
				}
			}catch(Exception e){
				e.printStackTrace();
				msg = e.getMessage();
				if(msg == null || msg.equals("")){
					msg = "发布报告失败!";
				}
				showToast(msg,2000);
			}finally{
				// The dialog is dismissed even when parsing or the toast throws.
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
}
