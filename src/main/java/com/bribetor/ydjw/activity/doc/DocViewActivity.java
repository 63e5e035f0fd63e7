/*
 * Shows a read-only view of one incoming or outgoing document. onCreate requires taskId, docId,
 * docKind and docType in the intent extras and finishes at once if any is blank; otherwise it
 * starts DocDetailTask. That task calls DocClient.getDetail off the UI thread and fills docDetail,
 * fieldList and fileList. onPostExecute then passes them to updateUI, which draws the fields and
 * attachments and leaves only the flows, options and content buttons in the toolbar. forClick
 * opens the matching screen for each of those buttons, passing on the same document identifiers.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.DocClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocViewActivity extends BaseActivity {
	private DocClient client;
	private String taskId, docId;
	private Map docDetail;
	private String docKind, docType;
	private String docTitle;
	private List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private LinearLayout fieldsLayout, filesLayout;
	private boolean hasContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.doc_deal);
		taskId = getIntent().getStringExtra("taskId");
		docId = getIntent().getStringExtra("docId");
		docTitle = getIntent().getStringExtra("docTitle");
		docKind = getIntent().getStringExtra("docKind");
		docType = getIntent().getStringExtra("docType");

		// docTitle is not part of this check, so a missing title only affects the title later
		// passed to the content screen.
		if (StringHelper.isBlank(taskId) || StringHelper.isBlank(docId)
				|| StringHelper.isBlank(docKind)
				|| StringHelper.isBlank(docType)) {
			showToast("未传入有效参数!", Toast.LENGTH_SHORT);
			this.finish();
		} else {
			client = new DocClient();
			initLayout();
			new DocDetailTask().execute("");
		}
	}

	private void initLayout() {
		// The top-bar title depends on docKind: Constants.DOC_KIND_IN gets the incoming-document
		// title and every other kind gets the outgoing one.
		initTopBar(docKind.equals(Constants.DOC_KIND_IN) ? "收文查看" : "发文查看");
		fieldsLayout = (LinearLayout) this.findViewById(R.id.layout_doc);
		filesLayout = (LinearLayout) this.findViewById(R.id.layout_file_list);
	}

	private void updateUI() {
		// An empty detail map is treated as a failed load, even though the request itself reported
		// success.
		if (docDetail.isEmpty()) {
			showToast("获取公文内容出错！", Toast.LENGTH_SHORT);
			finish();
		} else {
			initDocField();
			if (fileList != null && fileList.size() > 0) {
				// The trailing 1 is passed straight to the inherited setFileRowView; the
				// attachment section stays hidden when there are no files.
				setFileRowView(filesLayout, this, fileList, 1);
				filesLayout.setVisibility(View.VISIBLE);
			}
			// hasContent is read later by viewContent to decide whether a body exists to open.
			hasContent = docDetail.get("IS_CONTENT").equals("1");

			// The doc_deal layout also holds the rollback, sign and OK action buttons; hiding them
			// keeps this screen view-only before the toolbar is shown.
			findViewById(R.id.btn_rollback).setVisibility(View.GONE);
			findViewById(R.id.btn_sign).setVisibility(View.GONE);
			findViewById(R.id.btn_ok).setVisibility(View.GONE);
			findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		}
	}

	private void initDocField() {
		// Divider rows are full width and 2 px high, with a 2 px margin on every side.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 2);
		lp.setMargins(2, 2, 2, 2);
		for (int i = 0; i < fieldList.size(); i++) {
			Map<String, String> field = fieldList.get(i);
			String label = field.get("DOC_FIELD_NAME");
			if (StringHelper.isBlank(label)) {
				continue;
			}
			// For incoming documents the signer and document-kind fields are left out of the view.
			if (docKind.equals(Constants.DOC_KIND_IN)
					&& (label.equals("签收人") || label.equals("公文种类"))) {
				continue;
			}
			String text = field.get("DOC_FIELD_VALUE");
			LinearLayout view = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.doc_fields, null);
			((TextView) view.findViewById(R.id.tv_label)).setText(label);
			((TextView) view.findViewById(R.id.tv_title)).setText(text);

			fieldsLayout.addView(view, LP_FW);
			// A divider is added after every field except the one at the last index, so no line
			// trails the list.
			if (i < fieldList.size() - 1) {
				View line = new View(this);
				line.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
				line.setLayoutParams(lp);
				fieldsLayout.addView(line);
			}
		}
		fieldsLayout.setVisibility(View.VISIBLE);
	}

	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.btn_flows:
			viewFlows();
			break;
		case R.id.btn_option:
			viewOptions();
			break;
		case R.id.btn_content:
			viewContent();
			break;
		}
	}

	private void viewContent() {
		if (!hasContent) {
			showToast("暂无正文", 2000);
		} else {
			intent = new Intent(this, DocContentActivity.class);
			intent.putExtra("docId", docId);
			// The title passed on is the document title with CONTENT_TYPE appended directly, with
			// no separator.
			intent.putExtra("docTitle", docTitle + (String)docDetail.get("CONTENT_TYPE"));
			intent.putExtra("docType", (String)docDetail.get("CONTENT_TYPE"));
			intent.putExtra("contentId", (String)docDetail.get("CONTENT_ID"));
			intent.putExtra("contentUrl", (String)docDetail.get("CONTENT_URL"));
			startActivity(intent);
		}
	}

	private void viewOptions() {
		intent = new Intent(this, DocOptionActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		startActivity(intent);
	}

	private void viewFlows() {
		intent = new Intent(this, DocFlowsActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		startActivity(intent);
	}

	/**
	 * Loads the document detail in the background and reports a Boolean result back to the UI
	 * thread.
	 */
	private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(DocViewActivity.this, "",
					"数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getDetail(taskId, docId, docKind, docType);
				// A success code of 0 counts as a good response; any other code makes the server's
				// message the toast text.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					docDetail = resInfo.getMap("DOC_DETAIL");
					fieldList = resInfo.getList("DOC_FIELD");
					List<Map<String, String>> flist = resInfo
							.getList("DOC_FILE");
					if (flist != null && flist.size() > 0) {
						// Each DOC_FILE entry becomes one FileInfo built from its id, name, type
						// and size keys, appended to fileList in server order.
						for (int i = 0; i < flist.size(); i++) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
							fileInfo.setFileName(flist.get(i).get(
									"DOC_FILE_NAME"));
							fileInfo.setFileType(flist.get(i).get(
									"DOC_FILE_TYPE"));
							fileInfo.setFileSize(flist.get(i).get(
									"DOC_FILE_SIZE"));
							fileList.add(fileInfo);
						}
					}
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			// Exceptions and failed responses both end here, leaving msg to explain the failure.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Whether the load fails or updateUI throws, the user sees a toast and the screen
				// closes; the finally block dismisses the progress dialog in all cases.
				if (result) {
					updateUI();
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				finish();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}
}
