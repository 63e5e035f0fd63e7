/*
 * Loads one mail by the "mailId" extra in a background task and shows its title, sender with send
 * time, recipients, HTML body and attachments. It also offers reply, forward and delete.
 * MailDetailTask fills detail and the string fields, builds fileList, sets loaded and calls
 * updateUI. Reply, forward and delete do nothing until loaded is true. Reply and forward hand
 * detail to MailAddActivity with opt 3 or 2 and close this screen; forward first rewrites
 * MAIL_CONTENT into a quoted body. MailDeleteTask asks the server to delete the mail and finishes
 * with RESULT_OK on success.
 */
package com.bribetor.ydjw.activity.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.MailClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MailViewActivity extends BaseActivity {
	private WebView contentWV = null;
	private ScrollView mailLayout = null;
	private LinearLayout filesLayout = null;
	private LinearLayout fileLayout = null;
	private TextView titleTv;
	private TextView senderTv;
	private TextView mainReciverTv;
	private TextView copyReciverTv;
	/**
	 * 邮件ID
	 */
	private String mailId;
	/**
	 * 错误信息
	 */
	private String msg = "";
	/**
	 * 加载完成
	 */
	private Boolean loaded = false;
	/**
	 * 邮件明细信息
	 */
	private Map detail;
	private String title;
	private String content;
	private String sender;
	private String sendTime;
	// 邮件主送人员
	private String mainRevicer;
	// 邮件抄送人员
	private String copyRevicer;
	private MailClient mailClient = new MailClient();

	/**
	 * Attachments parsed from MAIL_FILE_LIST on a successful load; when forwarding they are handed
	 * on through MailClient's static fileList.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_view);
		mailId = getIntent().getStringExtra("mailId");
		// Without a mail id the screen closes with a toast and sends no request.
		if (mailId != null) {
			initLayout();
			new MailDetailTask().execute("");
		} else {
			showToast("参数传递错误!", 2000);
			finish();
		}
	}

	private void initLayout() {
		initTopBar(getResources().getString(R.string.top_title_mail_view));
		titleTv = (TextView) findViewById(R.id.tv_title);
		senderTv = (TextView) findViewById(R.id.tv_sender);
		mainReciverTv = (TextView) findViewById(R.id.tv_main_reciver);
		copyReciverTv = (TextView) findViewById(R.id.tv_copy_reciver);
		fileLayout = (LinearLayout) findViewById(R.id.layout_file);
		filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		mailLayout = (ScrollView) findViewById(R.id.layout_mail);
		contentWV = (WebView) findViewById(R.id.wv_content);
		contentWV.setVerticalScrollBarEnabled(false);
	}

	private void updateUI() {
		Map detail = this.detail;
		try {
			if (detail != null) {
				// The send time goes in parentheses after the sender, wrapped in a font tag that
				// Html.fromHtml renders in color.
				String displaySender = sender + " <font color='#009dde'>("
						+ sendTime + ")</span>";
				titleTv.setText(title);
				senderTv.setText(Html.fromHtml(displaySender));
				mainReciverTv.setText(mainRevicer);
				copyReciverTv.setText(copyRevicer);
				// A blank body hides the web view instead of loading empty HTML.
				if (StringHelper.isBlank(content)) {
					contentWV.setVisibility(View.GONE);
				} else {
					// The pattern is greedy and does not cross line breaks, so it removes
					// everything from the first anchor whose href starts with ../meeting through
					// the last </a> on that line.
					content = content.replaceAll("<a href='../meeting.*'>.*</a>", "");
					// Each "../../" becomes the OA base plus "/". For example, "../../files/a.doc"
					// becomes getOaUrl()+"/files/a.doc", so links resolve even though the base URL
					// passed below is null.
					content = content.replaceAll("\\.\\./\\.\\./", getOaUrl() + "/");
					contentWV.loadDataWithBaseURL(null, content, "text/html",
							Constants.CHAR_SET, null);
					// 不在内容页中跳转链接
					contentWV.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							return true;
						}
					});
				}

				// Mails sent by the system account get no reply button.
				if (sender != null && sender.equals("系统"))
					findViewById(R.id.mail_view_reply).setVisibility(
							View.GONE);
				if (fileList != null && fileList.size() > 0) {
					setFileRowView(filesLayout, this, fileList, 1);
					fileLayout.setVisibility(View.VISIBLE);
				}
				mailLayout.setVisibility(View.VISIBLE);
				titleTv.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.mail_view_reply:// 回复
			reply();
			break;
		case R.id.mail_view_resend: // 转发
			resend();
			break;
		case R.id.mail_view_delete:// 删除
			delete();
			break;
		default:
			break;
		}
	}

	/**
	 * 确认后删除邮件。
	 */
	private void delete() {
		// Deletion needs a loaded mail and a confirmation; only the positive button starts
		// MailDeleteTask.
		if (loaded) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("你确认要删除吗？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new MailDeleteTask().execute("");
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void reply() {
		if (loaded) {
			optMail(3);
		}
	}

	private void resend() {
		if (loaded) {
			StringBuffer sb = new StringBuffer();
			// The forwarded body is a header with recipients, title, sender and the first 16
			// characters of sendTime, followed by the original content. sendTime must be at least
			// 16 characters long, or substring throws.
			sb.append("----------------原始邮件-------------<br/>")
					.append("主送:" + mainRevicer + "<br/>")
					.append("抄送:" + copyRevicer + "<br/>")
					.append("主题:" + title + " <br/>")
					.append("发件人: " + sender + "<br/>")
					.append("发送时间:" + sendTime.substring(0, 16) + " <br/>")
					.append(content + "<br/>");
			// Writes the quoted body into detail itself, so the compose screen receives it as
			// MAIL_CONTENT.
			detail.put("MAIL_CONTENT", sb.toString());
			// Attachments travel to the compose screen through a static field rather than through
			// the intent.
			MailClient.fileList = fileList;
			optMail(2);
		}
	}

	/**
	 * 调用新建邮件页面Activity进行操作
	 * 
	 * @param optType
	 *            操作类型
	 */
	private void optMail(final int optType) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MailViewActivity.this,
						MailAddActivity.class);
				intent.putExtra("opt", optType);
				Bundle bundle = new Bundle();
				// The map returned by getData must be Serializable, or this cast throws a
				// ClassCastException.
				bundle.putSerializable("mail", (Serializable) detail);
				intent.putExtras(bundle);
				startActivity(intent);
				MailViewActivity.this.finish();
			}
		});
	}

	// 获取邮件详情
	private class MailDetailTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MailViewActivity.this, "",
					"正在获取邮件详情，请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mailClient.getMailView(mailId);
				// A success code of 0 means the response data is the mail's detail map.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					detail = (Map) resInfo.getData();
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					title = (String) detail.get("MAIL_TITLE");
					content = (String) detail.get("MAIL_CONTENT");
					sender = ((String) detail.get("SEND_USER_NAME"));
					sendTime = ((String) detail.get("SEND_TIME"));
					mainRevicer = (String) detail.get("ADDR_TEXT");
					copyRevicer = (String) detail.get("COPY_TEXT");
					// Each entry in MAIL_FILE_LIST becomes one FileInfo built from the
					// MAIL_FILE_ID, MAIL_FILE_TITLE, MAIL_FILE_TYPE and MAIL_FILE_SIZE values.
					List<Map<String, String>> ls=resInfo.getList("MAIL_FILE_LIST");
					 if(ls!=null && ls.size()>0){
						 for (int i = 0; i < ls.size(); i++) {
							 FileInfo fileInfo = new FileInfo();
							 fileInfo.setFileId(ls.get(i).get("MAIL_FILE_ID"));
							 fileInfo.setFileName(ls.get(i).get("MAIL_FILE_TITLE"));
							 fileInfo.setFileType(ls.get(i).get("MAIL_FILE_TYPE"));
							 fileInfo.setFileSize(ls.get(i).get("MAIL_FILE_SIZE"));
							 fileList.add(fileInfo);
						 }
					 }
					// This is the only place loaded becomes true; reply, forward and delete check
					// it.
					loaded = true;
					updateUI();
				} else {
					// A failed load shows the message and closes the screen, since there is
					// nothing to display.
					showToast(msg, 2000);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	// 删除邮件
	private class MailDeleteTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MailViewActivity.this, "",
					"正在删除邮件，请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// resInfo is shared with the detail task; clearing it first means a deleteMail
				// call that throws leaves null here, not the earlier detail response.
				resInfo = null;
				resInfo = mailClient.deleteMail(mailId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast("邮件删除成功!", 2000);
					// RESULT_OK tells the caller the mail was deleted; on failure the screen stays
					// open with a toast.
					setResult(RESULT_OK);
					finish();
				} else {
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				showToast(e.getMessage(), 2000);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
}
