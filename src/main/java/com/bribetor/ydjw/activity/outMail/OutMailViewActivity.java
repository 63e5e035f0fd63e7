/*
 * Shows one external mail, fetched by the mailId extra, and offers delete, reply and resend on it.
 * onCreate starts MailDetailTask, whose post step copies subject, body, sender and send time out
 * of the returned detail map, sets loaded and calls updateUI. The action buttons do nothing until
 * loaded is true. Reply and resend forward the detail map to OutMailAddActivity with an opt code
 * of 3 or 2 and close this screen. Delete runs MailDeleteTask after a confirm dialog and closes
 * the screen with RESULT_OK on success.
 */
package com.bribetor.ydjw.activity.outMail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.MailClient;
import com.bribetor.ydjw.client.OutMailClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutMailViewActivity extends BaseActivity {

	private OutMailClient mailClient = new OutMailClient();
	/**
	 * Raw map from the detail response; it is serialized into the intent for reply and resend, and
	 * resend overwrites its MESSAGE_CONTENT.
	 */
	private Map detail;
	private TextView titleTv;
	private TextView senderTv;
	private TextView mainReciverTv;
	private TextView copyReciverTv;
	private LinearLayout replyLine;
	private LinearLayout fileLayout;
	private LinearLayout filesLayout;
	private ScrollView mailLayout;

	private WebView contentWV;

	/**
	 * Error text set on the worker thread and shown as a toast in the matching post step.
	 */
	private String msg = "";
	private String title;
	private String mainRevicer;
	private String copyRevicer;
	private String sender;
	private String sendTime;
	private String mailId;
	private String mailbox;
	private String content;
	/**
	 * Gates every action in forClick until the detail has loaded.
	 */
	private Boolean loaded = false;
	private List<FileInfo> fileList = new ArrayList<FileInfo>();

	private String accountId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_out_view);
		mailId = this.getIntent().getStringExtra("mailId");
		mailbox = this.getIntent().getStringExtra("mailbox");
		accountId = this.getIntent().getStringExtra("MAIL_ACCOUNT_ID");

		// For the BN mailbox the reply control is hidden.
		if ("BN".equals(mailbox)) {
			replyLine = (LinearLayout) findViewById(R.id.mail_view_reply);
			replyLine.setVisibility(View.GONE);
		}
		// Without a mailId nothing can be fetched, so the screen closes right away.
		if (mailId != null) {
			initLayout();
			new MailDetailTask().execute("");
		} else {
			showToast("参数传递错误", 2000);
			this.finish();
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
		if (detail != null) {
			try {
				titleTv.setText(title);
				senderTv.setText(sender);
				mainReciverTv.setText(mainRevicer);
				copyReciverTv.setText(copyRevicer);
				// Each match of getImgUrl(), which replaceAll takes as a regular expression, gets
				// getOaUrl() put in front, so image paths in the body resolve against that base; a
				// null body throws here and the catch skips the remaining steps.
				contentWV.loadDataWithBaseURL(null,
						content.replaceAll(getImgUrl(), getOaUrl() + getImgUrl()), "text/html",
						Constants.CHAR_SET, null);

				// Attachment rows are built and the attachment area is shown only when fileList
				// has entries.
				if (fileList != null && fileList.size() > 0) {
					setFileRowView(filesLayout, this, fileList, 1);
					fileLayout.setVisibility(View.VISIBLE);
				}
				mailLayout.setVisibility(View.VISIBLE);
				titleTv.requestFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.mail_view_resend:
			resend();
			break;
		case R.id.mail_view_reply:
			reply();
			break;
		case R.id.mail_view_delete:
			delete();
			break;
		}
	}

	private void delete() {
		if (loaded) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("你确认要删除吗？")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new MailDeleteTask().execute("");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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

			// Quotes the original mail as HTML lines (main receiver, subject, sender, send time,
			// then the body) for the new message.
			StringBuffer sb = new StringBuffer();
			// 添加原始邮件
			sb.append("----------------原始邮件-------------<br/>")
					.append("主送:" + mainRevicer + "<br/>").append("主题:" + title + " <br/>")
					.append("发件人: " + sender + "<br/>").append("发送时间:" + sendTime + " <br/>")
					.append(content + "<br/>");
			detail.put("MESSAGE_CONTENT", sb.toString());
			// Hands the attachment list to the compose screen through a static field on
			// MailClient.
			MailClient.fileList = fileList;
			optMail(2);
		}
	}

	private void optMail(final int optType) {
		// The new screen is started and this one is finished together, so going back from compose
		// does not return to this view.
		handler.post(new Runnable() {
			public void run() {
				Intent intent = new Intent(OutMailViewActivity.this, OutMailAddActivity.class);
				intent.putExtra("opt", optType);
				Bundle bundle = new Bundle();
				intent.putExtra("MAIL_ACCOUNT_ID", accountId);
				// The raw map must implement Serializable at runtime, or this cast throws
				// ClassCastException.
				bundle.putSerializable("mail", (Serializable) detail);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}

	private class MailDeleteTask extends AsyncTask<String, Integer, Boolean> {

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(OutMailViewActivity.this, "请稍候...", "邮件删除中...",
					true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Cleared first so a response left over from the detail call is never mistaken for
				// the delete result.
				resInfo = null;
				resInfo = mailClient.deleteMail(mailId, "AN");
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

		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast("邮件删除成功", 2000);
					// RESULT_OK tells a caller that used startActivityForResult that the mail is
					// gone.
					OutMailViewActivity.this.setResult(Activity.RESULT_OK);
					OutMailViewActivity.this.finish();
				} else {
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				showToast(e.getMessage(), 2000);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private class MailDetailTask extends AsyncTask<String, Integer, Boolean> {

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(OutMailViewActivity.this, "请稍候...", "邮件详情获取中...",
					true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = mailClient.getMailInView(mailId);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// Stored on the worker thread and read in onPostExecute, which runs after
					// doInBackground returns.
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

		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					title = (String) detail.get("MESSAGE_SUBJECT");
					content = (String) detail.get("MESSAGE_CONTENT");
					sender = (String) detail.get("MESSAGE_FROM");
					sendTime = (String) detail.get("MESSAGE_SEND_TIME");
					// Receivers are not taken from the detail map; both text fields are set empty.
					mainRevicer = "";
					copyRevicer = "";
					List<Map<String, String>> fileData = new ArrayList<Map<String, String>>();
					loaded = true;
					updateUI();
				} else {
					showToast(msg, 2000);
					// A failed load closes the screen after showing the error.
					OutMailViewActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally {
				// Dismissed in finally so the spinner closes on success, on failure or on an
				// exception in this step.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

}
