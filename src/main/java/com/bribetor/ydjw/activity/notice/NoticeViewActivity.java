/*
 * Shows one notice's details: the notice id and top-bar title arrive as intent extras, the views
 * are looked up once, and a background task fetches the notice through NoticeClient while a
 * progress dialog is shown. When the reply reports success (code 0), the task fills the text views
 * and renders the HTML body in a WebView. It reveals the audit row only when an audit state exists
 * and builds attachment rows. Otherwise it toasts the server message or a generic failure text.
 */
package com.bribetor.ydjw.activity.notice;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.NoticeClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公告详情
 */
public class NoticeViewActivity extends BaseActivity {
	/**
	 * Identifier read from the NOTICEID extra and passed to NoticeClient.noticeView in the
	 * background task.
	 */
	private String noticeId;
	private TextView noticeTitle;
	private TextView noticeDate;
	private TextView noticeAuditTit;
	private TextView noticeAuditCon;
	private WebView noticeContent;
	private TextView noticeIssue;
	private TextView noticeRange;
	private LinearLayout fileView;
	private LinearLayout fileContains;
	private TextView clickTimes;
	/**
	 * Attachments parsed from the reply's INFO_FILE_LIST; the file section is made visible only
	 * when this list ends up non-empty.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private NoticeClient client;
	private String titleName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nitice_view);
		activity = this;
		noticeId = getIntent().getStringExtra("NOTICEID");
		titleName = getIntent().getStringExtra("TITLENAME");
		initView();
		// Started after initView so every view the task writes to in onPostExecute is already
		// bound.
		new NoticeViewAsy().execute("");
	}

	private void initView() {
		initTopBar(titleName);
		this.noticeTitle = (TextView) findViewById(R.id.noitce_view_title);
		// Lets a long title scroll inside its TextView instead of being cut off.
		noticeTitle.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.noticeDate = (TextView) findViewById(R.id.notice_view_date_content);
		this.noticeAuditTit = (TextView) findViewById(R.id.notice_view_audit_title);
		this.noticeAuditCon = (TextView) findViewById(R.id.notice_view_audit_content);
		this.noticeContent = (WebView) findViewById(R.id.notice_view_content);
		// Colour value 0 is fully transparent, so the layout's own background shows behind the
		// HTML body.
		this.noticeContent.setBackgroundColor(0);
		this.noticeIssue = (TextView) findViewById(R.id.notice_view_issue_content);
		this.noticeRange = (TextView) findViewById(R.id.notice_view_range_content);
		this.fileView = (LinearLayout) findViewById(R.id.file_view);
		this.fileContains = (LinearLayout) findViewById(R.id.file_contains);
		this.clickTimes = (TextView) findViewById(R.id.notice_view_click_time);
	}

	private class NoticeViewAsy extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 显示进度条
			progressDialog = ProgressDialog.show(activity, "",
					"正在获取公告详情,请稍后...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSuccessed = false;
			client = new NoticeClient();
			try {
				resInfo = client.noticeView(noticeId);

				// Only records that the call returned without throwing; whether the server
				// accepted the request is checked from resInfo in onPostExecute.
				isSuccessed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return isSuccessed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (resInfo != null && resInfo.getSuccess() == 0) {
						noticeTitle.setText(resInfo.getString("BULLETIN_TITLE"));
						noticeDate.setText(resInfo.getString("SEND_TIME"));
						String audit_state=resInfo.getString("AUDIT_STATE");
				
						// The audit title and content are left as the layout defines them unless
						// the reply carries a non-empty AUDIT_STATE.
						if(audit_state!=null&&!audit_state.equals("")){
							noticeAuditTit.setVisibility(View.VISIBLE);
							noticeAuditCon.setVisibility(View.VISIBLE);
							noticeAuditCon.setText(resInfo.getString("AUDIT_STATE"));
						}
						// Image paths in the body such as src="../../upload/a.png" become src="<OA
						// url>/upload/a.png", because the HTML is loaded with a null base URL and
						// relative paths would not resolve.
						String content = resInfo.getString("BULLENIN_CONTENT");
						//将相对路径转为绝对路径
						noticeContent.loadDataWithBaseURL(
							null, content.replaceAll("src=\"\\.\\./\\.\\./", "src=\"" + getOaUrl() + "/"), "text/html",
							 Constants.CHAR_SET, null);
						noticeContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
						noticeIssue.setText(resInfo.getString("SEND_PERSON"));
						noticeRange.setText(resInfo.getString("SCOPE_STATE"));
						clickTimes.setText(resInfo.getString("CLICK_NUM"));
						// 附件
						List<Map<String, String>> ls = resInfo.getList("INFO_FILE_LIST");
						// Each attachment map becomes one FileInfo; both name and type are filled
						// from the same INFO_FILE_TITLE value.
						if (ls != null && ls.size() > 0) {
							for (int i = 0; i < ls.size(); i++) {
								FileInfo fileInfo =  new FileInfo();
								fileInfo.setFileId(ls.get(i).get("INFO_FILE_ID"));
								fileInfo.setFileName(ls.get(i).get("INFO_FILE_TITLE"));
								fileInfo.setFileType(ls.get(i).get("INFO_FILE_TITLE"));
								fileInfo.setFileSize(ls.get(i).get("INFO_FILE_SIZE"));
						    fileList.add(fileInfo);
							}
						}
						if (fileList != null && fileList.size() > 0) {
							fileView.setVisibility(View.VISIBLE);
							setFileRowView(fileView, activity, fileList, 1);
						}

					} else {
						showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("获取公告详情失败！", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including a thrown exception, so the dialog opened in
				// onPreExecute is always closed.
				progressDialog.dismiss();// 关闭进度条
			}
		}
	}
}
