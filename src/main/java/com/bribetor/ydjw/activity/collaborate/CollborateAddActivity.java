/*
 * Creates a new approval document from the template type passed in the intent. LoadFormTask
 * fetches a blank form and stores the document and workflow identifiers that submission needs, and
 * updateUI builds the field widgets into fieldsLayout. Attachments are uploaded at once through
 * FileUploadActivity and tracked in fileList. Attachments removed on screen wait in deleteFileList
 * and are deleted on the server only when SubmitTask runs. Submitting either starts SubmitTask(0)
 * after a confirmation, or first opens CollborateDealSelectActivity, whose OK result starts
 * SubmitTask(1).
 */
package com.bribetor.ydjw.activity.collaborate;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.CollborateClient;
import com.bribetor.ydjw.client.FileClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 新增审批：按模板取新表单（coll_add，应答同 coll_detail：DOC_DETAIL + DOC_JSON），
 * 填写后与办理页一样直接提交或选择下一环节办理人后提交
 */
public class CollborateAddActivity extends CollborateCommon {

	/**
	 * Request codes that let onActivityResult tell the next-step selection apart from a finished
	 * upload.
	 */
	private final int REQUEST_CODE_SEL_USER = 1002;
	private final int REQUEST_CODE_FILE = 1005;

	private CollborateClient client;
	private ObjectMapper op;
	private String temType;
	private String temName;

	/**
	 * These identifiers are filled only by a successful LoadFormTask and are passed unchanged to
	 * the selection screen and to SubmitTask.
	 */
	private String docId;
	private String taskId;
	private String workflowId;
	private String formId;
	private String isSelect;
	private String splitType;
	private String isBeBack;
	private String isEmptyParti;
	private String docTitle;
	private String docActivity;

	/**
	 * Field definitions parsed from DOC_JSON; this class reads their TYPE, NAME and VALUE keys.
	 */
	private List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();
	private LinearLayout fieldsLayout;
	private LinearLayout filesLayout;
	/** 当前附件；界面上删除的附件提交时再从服务端删除 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private List<FileInfo> deleteFileList = new ArrayList<FileInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collborate_add);

		temType = getIntent().getStringExtra("DOCUMENT_TEM_TYPE");
		temName = getIntent().getStringExtra("TEM_TYPE_NAME");
		// Without a template type there is nothing to request, so the activity closes before any
		// view is wired or any load starts.
		if (StringHelper.isBlank(temType)) {
			showToast("未传入有效参数!", Toast.LENGTH_SHORT);
			finish();
			return;
		}
		activity = this;
		client = new CollborateClient();
		op = new ObjectMapper();
		// The template name is the default document title; a field of type title replaces it in
		// updateUI.
		docTitle = temName;

		initTopBar(temName);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				leave();
			}
		});
		fieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		// Registering filesLayout gives it the attachment context menu; the attach button opens
		// that menu by simulating a long click on the layout.
		registerForContextMenu(filesLayout);
		findViewById(R.id.btn_attach).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filesLayout.performLongClick();
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		new LoadFormTask().execute("");
	}

	@Override
	public void onBackPressed() {
		leave();
	}

	/**
	 * 表单有输入内容或附件时先确认再离开
	 */
	private void leave() {
		// Attachments count as entered data, as do enabled EditText children of fieldsLayout that
		// hold text; disabled fields are skipped, and only direct children are checked.
		boolean canLeave = fileList.isEmpty();
		for (int i = 0; canLeave && i < fieldsLayout.getChildCount(); i++) {
			View v = fieldsLayout.getChildAt(i);
			if (v instanceof EditText && ((EditText) v).isEnabled()
					&& !"".equals(((EditText) v).getText().toString())) {
				canLeave = false;
			}
		}
		if (canLeave) {
			finish();
			return;
		}
		new AlertDialog.Builder(this).setTitle("提示").setIcon(android.R.drawable.ic_menu_revert)
				.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 生成表单：title 字段作为审批标题，file 字段值为 "1" 时显示附件按钮，其余交给 setDynamicWidget
	 */
	private void updateUI() {
		for (Map<String, String> field : fieldList) {
			String type = field.get("TYPE");
			// The title field sets docTitle and gets no widget of its own.
			if ("title".equals(type)) {
				docTitle = field.get("NAME");
				continue;
			}
			// This is the only place the attach button is made visible: a file field whose VALUE
			// is "1".
			if ("file".equals(type) && "1".equals(field.get("VALUE"))) {
				findViewById(R.id.btn_attach).setVisibility(View.VISIBLE);
			}
			setDynamicWidget(field, this, fieldsLayout);
		}
	}

	/**
	 * 与办理页相同：IS_SELECT 为 "true" 时先选择下一环节及办理人，否则确认后直接提交
	 */
	private void submit() {
		// docId is set only when the form loads successfully, so this blocks submitting while
		// loading is still in progress.
		if (StringHelper.isBlank(docId)) {
			showToast("表单未加载完成!", Toast.LENGTH_SHORT);
		} else if ("true".equals(isSelect)) {
			intent = new Intent(this, CollborateDealSelectActivity.class);
			intent.putExtra("docId", docId);
			intent.putExtra("taskId", taskId);
			intent.putExtra("workflowId", workflowId);
			intent.putExtra("isBack", isBeBack);
			intent.putExtra("splitType", splitType);
			// chooseState receives the same IS_BEBACK value as isBack.
			intent.putExtra("chooseState", isBeBack);
			startActivityForResult(intent, REQUEST_CODE_SEL_USER);
		} else {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要提交到下一环节吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							new SubmitTask().execute(0);
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * 收集表单控件的值（控件 tag 为字段 ID），格式同办理页：[{ID, VALUE}]，去掉尖括号
	 */
	private List<Map<String, String>> getFieldValues() {
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();
		for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
			View v = fieldsLayout.getChildAt(i);
			// Only children that carry a tag, which is the field ID, are collected; views without
			// a tag are skipped.
			if (v.getTag() == null) {
				continue;
			}
			String value = "";
			// Spinners report their selected item; EditText and other TextView subclasses report
			// their text; any other tagged view reports an empty value.
			if (v instanceof Spinner) {
				value = ((Spinner) v).getSelectedItem().toString();
			} else if (v instanceof TextView) {
				value = ((TextView) v).getText().toString();
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("ID", v.getTag().toString());
			// Angle brackets are removed from the value, so "a<b>c" is sent as "abc".
			map.put("VALUE", value.replace("<", "").replace(">", ""));
			values.add(map);
		}
		return values;
	}

	/*******************************************************************************************
	 * 附件（附件按钮只在模板允许时显示，附件列表只在有附件后显示）
	 *******************************************************************************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item IDs 1 to 3 are passed on as operType to FileUploadActivity; item 4 only closes the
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
			// 附件归属于本审批文档
			intent = new Intent(this, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			// Uploads are linked to the document ID loaded with the form.
			intent.putExtra("objectId", docId);
			intent.putExtra("uploadType", 1);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void loadAttach(FileInfo file) {
		View view = LayoutInflater.from(this).inflate(R.layout.list_item_file_edit, null);
		ImageView iconIv = (ImageView) view.findViewById(R.id.iv_icon);
		iconIv.setBackgroundResource(AndroidHelper.getTypePic(file.getFileType()));
		TextView nameTv = (TextView) view.findViewById(R.id.tv_title);
		// Shows the file name followed by its size in green, rendered through Html.fromHtml.
		nameTv.setText(Html.fromHtml(file.getFileName() + " <font color='green'>(" + file.getFileSize() + ")</font>"));
		ImageView deleteIv = (ImageView) view.findViewById(R.id.iv_delete);
		// The tag carries the FileInfo, so confirmDelete knows which attachment the row stands
		// for.
		deleteIv.setTag(file);
		deleteIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		filesLayout.addView(view, LP_FW);
		filesLayout.setVisibility(View.VISIBLE);
	}

	private void confirmDelete(final View v) {
		final FileInfo file = (FileInfo) v.getTag();
		new AlertDialog.Builder(this).setTitle("提示").setIcon(R.drawable.icon_attachment)
				.setMessage("您确定要删除该文件(" + file.getFileName() + ")吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The file leaves fileList at once, but the server copy is deleted only
						// later, in SubmitTask.
						fileList.remove(file);
						deleteFileList.add(file);
						// Removes the delete icon's parent view from filesLayout; this is the
						// inflated row when the icon sits directly in the row's root.
						filesLayout.removeView((View) v.getParent());
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SEL_USER:
			if (resultCode == RESULT_OK) {
				// The next step and handlers chosen on the selection screen are sent with the
				// type-1 submit.
				docActivity = data.getStringExtra("docActivity");
				new SubmitTask().execute(1);
			}
			break;
		case REQUEST_CODE_FILE:
			if (resultCode == RESULT_OK) {
				// FileUploadActivity returns the uploaded file's description under the fileInfo
				// extra.
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				fileList.add(file);
				loadAttach(file);
			}
			break;
		}
	}

	/**
	 * 取新表单
	 */
	private class LoadFormTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			// progressDialog is a field shared by both tasks; it is dismissed in their
			// onPostExecute.
			progressDialog = ProgressDialog.show(CollborateAddActivity.this, "", "数据加载中,请稍候...", true);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.newAdd(temType);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					Map<String, String> docDetail = resInfo.getMap("DOC_DETAIL");
					// DOC_JSON is a JSON array string, parsed into a list of maps; the raw
					// List.class target is why unchecked warnings are suppressed.
					fieldList = op.readValue(resInfo.getString("DOC_JSON"), List.class);
					// These assignments happen on the background thread; updateUI reads the
					// results only in onPostExecute, after doInBackground returns.
					docId = docDetail.get("DOC_ID");
					taskId = docDetail.get("TASK_ID");
					workflowId = docDetail.get("WORKFLOW_ID");
					formId = docDetail.get("FORM_ID");
					isSelect = docDetail.get("IS_SELECT");
					splitType = docDetail.get("SPLIT_TYPE");
					isBeBack = docDetail.get("IS_BEBACK");
					isEmptyParti = docDetail.get("IS_EMPTY_PARTI");
					return true;
				} else if (resInfo != null) {
					// A response with a non-zero success code keeps the server message; a null
					// response or an exception leaves the default text.
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Any failure closes the activity, because there is no form to fill in.
				if (result) {
					updateUI();
				} else {
					showToast(StringHelper.isBlank(msg) ? "获取表单出错!" : msg, Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("获取表单出错!", Toast.LENGTH_SHORT);
				finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * 提交：0 直接提交(coll_transaction)，1 带所选环节及办理人提交(coll_select_sbumit)
	 */
	private class SubmitTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";
		private List<Map<String, String>> values;

		@Override
		protected void onPreExecute() {
			// Field values are read here on the UI thread, because doInBackground must not touch
			// the views.
			values = getFieldValues();
			progressDialog = ProgressDialog.show(CollborateAddActivity.this, "", "提交中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(Integer... type) {
			try {
				FileClient fileClient = new FileClient();
				// Queued deletions run before the submit, and the list is cleared once they
				// complete, so a second submit attempt does not repeat them.
				for (FileInfo file : deleteFileList) {
					fileClient.deleteFile(file.getFileId(), "1");
				}
				deleteFileList.clear();
				String json = op.writeValueAsString(values);
				// 0 submits directly; any other value submits with the docActivity chosen on the
				// selection screen.
				if (type[0] == 0) {
					resInfo = client.submitDirect(docId, workflowId, taskId, isBeBack, isEmptyParti, "",
							json, null, null, temType, formId, docTitle, "");
				} else {
					resInfo = client.submitSelect(docId, workflowId, taskId, isBeBack, isEmptyParti, "",
							docActivity, json, null, null, temType, formId, docTitle, "");
				}
				if (resInfo != null) {
					msg = resInfo.getMsg();
					// The server message is kept for both outcomes and is shown instead of the
					// default toast text when it is not blank.
					return resInfo.getSuccess() == 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					showToast(StringHelper.isBlank(msg) ? "提交成功" : msg, Toast.LENGTH_SHORT);
					// 与办理页相同：关闭原列表，重新打开该模板的已办列表
					if (CollborateListActivity.COL_LIST_ACTIVITY != null) {
						CollborateListActivity.COL_LIST_ACTIVITY.finish();
						CollborateListActivity.COL_LIST_ACTIVITY = null;
					}
					Intent in = new Intent(CollborateAddActivity.this, CollborateListActivity.class);
					in.putExtra("DOCUMENT_TEM_TYPE", temType);
					in.putExtra("TEM_TYPE_NAME", temName);
					in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
					startActivity(in);
					finish();
				} else {
					showToast(StringHelper.isBlank(msg) ? "提交失败" : msg, Toast.LENGTH_SHORT);
				}
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
