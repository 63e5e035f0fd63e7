/*
 * Creates a task, or edits one when TASK_ID is passed, in which case TaskDetailAsync first fills
 * the form from the server. Dates, report type and people come only from pickers: the people
 * picker exchanges selections through Cache.conUnitSel, and the results are held in excuteSel and
 * shareSel keyed by contact ID. Attachments upload immediately and collect under one objectId.
 * Attachments removed on screen wait in deleteFileList and are deleted on the server when
 * TaskSaveAsync runs. That task sends every field through editTask with the state chosen by the
 * button.
 */
package com.bribetor.ydjw.activity.task;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.FileClient;
import com.bribetor.ydjw.client.TaskClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新建/编辑任务。带 TASK_ID 时为编辑（先取任务详情），taskState 为任务当前状态：
 * 进行中(00B)的任务不能再存为未分配。保存(00A)或发布(00B)成功后返回 RESULT_OK
 */
public class TaskAddActivity extends BaseActivity {

	/**
	 * Request codes that tell onActivityResult which picker or upload returned.
	 */
	private final int REQUEST_CODE_EXCUTE = 1;
	private final int REQUEST_CODE_SHARE = 2;
	private final int REQUEST_CODE_FILE = 111;

	/** 报告类型：日报、周报、月报 */
	private final String[] reportTypeCodes = { "00A", "00B", "00C" };
	private final String[] reportTypeNames = { "日报", "周报", "月报" };

	private TaskClient client;
	private String taskId;
	private String taskState;
	private String reportType;
	/**
	 * Empty until the first upload returns an ID; later uploads and the save both reuse it.
	 */
	private String objectId = "";
	/**
	 * Shared by both tasks to carry an exception message; each onPostExecute resets it, so an old
	 * message never reaches the next failure toast.
	 */
	private String msg = "";

	private EditText titleEt, contentEt, startDateEt, endDateEt, reportTypeEt, excuteEt, shareEt;
	private Spinner reportTypeSp;
	private LinearLayout filesLayout;

	/** 执行人、共享人 */
	private Map<String, Contact> excuteSel = new HashMap<String, Contact>();
	private Map<String, Contact> shareSel = new HashMap<String, Contact>();
	/** 当前附件；界面上删除的附件提交时再从服务端删除 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private List<FileInfo> deleteFileList = new ArrayList<FileInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.task_add);
		taskId = getIntent().getStringExtra("TASK_ID");
		taskState = getIntent().getStringExtra("taskState");
		// A missing ID becomes an empty string, so the later equals checks never see null; empty
		// means a new task.
		if (taskId == null) {
			taskId = "";
		}
		client = new TaskClient();
		init();
		if (!taskId.equals("")) {
			new TaskDetailAsync().execute("");
		}
	}

	private void init() {
		initTopBar(taskId.equals("") ? "新建任务" : "编辑任务");
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!back()) {
					finish();
				}
			}
		});

		titleEt = (EditText) findViewById(R.id.task_add_title);
		contentEt = (EditText) findViewById(R.id.task_new_contains);
		startDateEt = (EditText) findViewById(R.id.task_date_start_text);
		endDateEt = (EditText) findViewById(R.id.task_date_end_text);
		reportTypeEt = (EditText) findViewById(R.id.task_reprort_type_edittext);
		reportTypeSp = (Spinner) findViewById(R.id.task_reporttype_choose);
		excuteEt = (EditText) findViewById(R.id.task_text_excute_people);
		shareEt = (EditText) findViewById(R.id.task_text_share_people);
		filesLayout = (LinearLayout) findViewById(R.id.task_file_names);
		registerForContextMenu(filesLayout);

		// These fields are read-only, so their values come only from pickers; tapping them opens
		// the matching picker through clickListener.
		AndroidHelper.setEditTextReadOnly(startDateEt);
		AndroidHelper.setEditTextReadOnly(endDateEt);
		AndroidHelper.setEditTextReadOnly(reportTypeEt);
		AndroidHelper.setEditTextReadOnly(excuteEt);
		AndroidHelper.setEditTextReadOnly(shareEt);

		// 报告类型下拉框，输入框只显示所选名称
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, reportTypeNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reportTypeSp.setAdapter(adapter);
		reportTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				reportType = reportTypeCodes[position];
				reportTypeEt.setText(reportTypeNames[position]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The report type starts at the first code, so a value exists before the spinner reports a
		// selection.
		reportType = reportTypeCodes[0];
		reportTypeEt.setText(reportTypeNames[0]);
		// A new task starts today; the end date is left empty.
		startDateEt.setText(TimeHelper.getCurrentDate());

		findViewById(R.id.task_add_btn_save).setOnClickListener(clickListener);
		findViewById(R.id.task_add_btn_new).setOnClickListener(clickListener);
		findViewById(R.id.task_date_start_btn).setOnClickListener(clickListener);
		findViewById(R.id.task_date_end_btn).setOnClickListener(clickListener);
		findViewById(R.id.task_reprort_type_imagebutton).setOnClickListener(clickListener);
		findViewById(R.id.task_image_excute_people).setOnClickListener(clickListener);
		findViewById(R.id.task_image_share_people).setOnClickListener(clickListener);
		findViewById(R.id.task_add_img).setOnClickListener(clickListener);
		findViewById(R.id.task_add_txt).setOnClickListener(clickListener);
		startDateEt.setOnClickListener(clickListener);
		endDateEt.setOnClickListener(clickListener);
		reportTypeEt.setOnClickListener(clickListener);
		excuteEt.setOnClickListener(clickListener);
		shareEt.setOnClickListener(clickListener);

		// 进行中的任务只能发布，不能再存为未分配
		if ("00B".equals(taskState)) {
			// Only the save button is hidden; publishing stays available.
			findViewById(R.id.task_add_btn_save).setVisibility(View.GONE);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.task_date_start_text:
			case R.id.task_date_start_btn:
				pickDate(startDateEt);
				break;
			case R.id.task_date_end_text:
			case R.id.task_date_end_btn:
				pickDate(endDateEt);
				break;
			case R.id.task_reprort_type_edittext:
			case R.id.task_reprort_type_imagebutton:
				// The spinner opens its dropdown, and reportTypeEt only displays the choice.
				reportTypeSp.performClick();
				break;
			case R.id.task_text_excute_people:
			case R.id.task_image_excute_people:
				pickPeople(excuteSel, REQUEST_CODE_EXCUTE);
				break;
			case R.id.task_text_share_people:
			case R.id.task_image_share_people:
				pickPeople(shareSel, REQUEST_CODE_SHARE);
				break;
			case R.id.task_add_img:
			case R.id.task_add_txt:
				filesLayout.performLongClick();
				break;
			case R.id.task_add_btn_save:
				// Both buttons run the same check and save; the state string decides whether
				// executors are required.
				if (check("00A")) {
					new TaskSaveAsync().execute("00A");
				}
				break;
			case R.id.task_add_btn_new:
				if (check("00B")) {
					new TaskSaveAsync().execute("00B");
				}
				break;
			}
		}
	};

	/**
	 * 日期选择，打开时定位到输入框中已有的日期
	 */
	private void pickDate(final EditText et) {
		final Calendar cal = Calendar.getInstance();
		// An empty field opens the picker on today's date; otherwise it opens on the date already
		// entered.
		if (!StringHelper.isBlank(et.getText().toString())) {
			cal.setTime(TimeHelper.parseDate(et.getText().toString()));
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				// DatePicker months are zero-based, like Calendar's, so the month is passed
				// through unchanged.
				cal.set(year, month, dayOfMonth);
				et.setText(TimeHelper.getDateFormatForString(cal.getTimeInMillis(), "yyyy-MM-dd"));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * 单位通讯录选人：选择器读写 Cache.conUnitSel，返回后取回结果并清空
	 */
	private void pickPeople(Map<String, Contact> sel, int requestCode) {
		// The shared map is filled with the current selection, so the picker opens with these
		// people already chosen; onActivityResult copies the result back and clears the map.
		Cache.conUnitSel.clear();
		Cache.conUnitSel.putAll(sel);
		intent = new Intent(this, ConUnitSelActivity.class);
		startActivityForResult(intent, requestCode);
	}

	private String joinNames(Map<String, Contact> sel) {
		StringBuffer sb = new StringBuffer();
		for (Contact c : sel.values()) {
			// Names are comma-joined in map iteration order, so two contacts give "A,B" with no
			// trailing comma.
			sb.append(sb.length() > 0 ? "," : "").append(c.getUserName());
		}
		return sb.toString();
	}

	/**
	 * 由详情中逗号分隔的编号和姓名（可带结尾逗号）还原已选人员
	 */
	private void loadSel(Map<String, Contact> sel, String ids, String names) {
		if (StringHelper.isBlank(ids) || StringHelper.isBlank(names)) {
			return;
		}
		// split drops trailing empty strings, so "1,2," gives two entries. IDs and names are
		// paired by index up to the shorter array. A repeated ID keeps the last name paired with
		// it.
		String[] idArr = ids.split(",");
		String[] nameArr = names.split(",");
		for (int i = 0; i < idArr.length && i < nameArr.length; i++) {
			Contact contact = new Contact();
			contact.setId(idArr[i]);
			contact.setUserName(nameArr[i]);
			sel.put(contact.getId(), contact);
		}
	}

	/**
	 * 保存前校验；发布(00B)时必须有执行人，存为未分配(00A)时可以没有
	 */
	private boolean check(String state) {
		// Checks run in order and stop at the first failure, which is reported either on the field
		// or in a toast.
		String title = titleEt.getText().toString().trim();
		String content = contentEt.getText().toString().trim();
		String start = startDateEt.getText().toString();
		String end = endDateEt.getText().toString();
		if (title.equals("")) {
			titleEt.requestFocus();
			titleEt.setError("任务标题不能为空!");
		} else if (title.indexOf("<") > -1 || title.indexOf(">") > -1) {
			titleEt.requestFocus();
			titleEt.setError("请不要输入特殊字符!");
		} else if (start.equals("")) {
			showToast("开始日期不能为空!", Toast.LENGTH_SHORT);
		} else if (end.equals("")) {
			showToast("结束日期不能为空!", Toast.LENGTH_SHORT);
		} else if (end.compareTo(start) < 0) {
			showToast("结束日期不能早于开始日期!", Toast.LENGTH_SHORT);
		} else if (state.equals("00B") && excuteSel.isEmpty()) {
			showToast("请选择执行人!", Toast.LENGTH_SHORT);
		} else if (content.indexOf("<") > -1 || content.indexOf(">") > -1) {
			contentEt.requestFocus();
			contentEt.setError("请不要输入特殊字符!");
		} else {
			return true;
		}
		return false;
	}

	/*******************************************************************************************
	 * 附件
	 *******************************************************************************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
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
			intent = new Intent(this, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			// The first upload sends an empty objectId; after that, the ID returned by the upload
			// is sent.
			intent.putExtra("objectId", objectId);
			intent.putExtra("uploadType", 1);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 添加一行附件，删除图标的 tag 为对应的 FileInfo
	 */
	private void loadAttach(FileInfo file) {
		View view = LayoutInflater.from(this).inflate(R.layout.list_item_file_edit, null);
		ImageView iconIv = (ImageView) view.findViewById(R.id.iv_icon);
		iconIv.setBackgroundResource(AndroidHelper.getTypePic(file.getFileType()));
		TextView nameTv = (TextView) view.findViewById(R.id.tv_title);
		nameTv.setText(Html.fromHtml(file.getFileName() + " <font color='green'>(" + file.getFileSize() + ")</font>"));
		ImageView deleteIv = (ImageView) view.findViewById(R.id.iv_delete);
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
						fileList.remove(file);
						deleteFileList.add(file);
						filesLayout.removeView((View) v.getParent());
						// The attachment list is hidden again once its last row is removed.
						if (fileList.isEmpty()) {
							filesLayout.setVisibility(View.GONE);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_EXCUTE:
		case REQUEST_CODE_SHARE:
			if (resultCode == RESULT_OK) {
				// One branch serves both pickers: the request code selects the matching map and
				// text field.
				Map<String, Contact> sel = requestCode == REQUEST_CODE_EXCUTE ? excuteSel : shareSel;
				sel.clear();
				sel.putAll(Cache.conUnitSel);
				(requestCode == REQUEST_CODE_EXCUTE ? excuteEt : shareEt).setText(joinNames(sel));
			}
			// The shared map is cleared even on cancel, so one picker's selection never carries
			// into the next.
			Cache.conUnitSel.clear();
			break;
		case REQUEST_CODE_FILE:
			if (resultCode == RESULT_OK) {
				// 后续上传沿用返回的 objectId，保存时一并提交
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				fileList.add(file);
				loadAttach(file);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!back()) {
			finish();
		}
	}

	/**
	 * 有已填内容时先确认再离开，返回 true 表示已弹出确认框
	 */
	private boolean back() {
		// Only the title, the content and the attachments count as entered data; dates, report
		// type and people do not.
		if (titleEt.getText().toString().trim().equals("")
				&& contentEt.getText().toString().trim().equals("")
				&& fileList.isEmpty()) {
			return false;
		}
		new AlertDialog.Builder(this).setTitle("提示").setIcon(android.R.drawable.ic_menu_revert)
				.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton("取消", null).show();
		// true tells callers a dialog is showing, so they must not finish themselves.
		return true;
	}

	/**
	 * 失败提示：服务端返回的信息，其次是异常信息，都没有时为 defaultMsg
	 */
	private void showFailure(String defaultMsg) {
		if (resInfo != null && !StringHelper.isBlank(resInfo.getMsg())) {
			msg = resInfo.getMsg();
		} else if (StringHelper.isBlank(msg)) {
			msg = defaultMsg;
		}
		showToast(msg, Toast.LENGTH_SHORT);
	}

	/**
	 * 编辑时加载任务详情
	 */
	private class TaskDetailAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskAddActivity.this, "", "正在获取任务详情,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared so that showFailure cannot show the message of an earlier response.
			resInfo = null;
			try {
				// 可编辑的任务都在"监控指挥"(00B)列表中
				resInfo = client.getTaskViewDetail(taskId, "00B");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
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
					titleEt.setText(resInfo.getString("TASK_TITLE"));
					contentEt.setText(resInfo.getString("TASK_CONTENT"));
					startDateEt.setText(resInfo.getString("ARRANGE_TIME"));
					endDateEt.setText(resInfo.getString("END_TIME"));
					// The server's report type code selects the matching spinner entry; an unknown
					// code keeps the default.
					for (int i = 0; i < reportTypeCodes.length; i++) {
						if (reportTypeCodes[i].equals(resInfo.getString("REPORT_TYPE"))) {
							reportTypeSp.setSelection(i);
							reportType = reportTypeCodes[i];
							reportTypeEt.setText(reportTypeNames[i]);
						}
					}
					loadSel(excuteSel, resInfo.getString("EXECUTE_USER_IDS"), resInfo.getString("EXECUTE_USERS_NAME"));
					loadSel(shareSel, resInfo.getString("SHARE_USERS_IDS"), resInfo.getString("SHARE_USERS_NAME"));
					excuteEt.setText(joinNames(excuteSel));
					shareEt.setText(joinNames(shareSel));
					// Existing attachments become FileInfo rows in fileList, so deleting one
					// queues a server deletion just like a new upload.
					List<Map<String, String>> ls = resInfo.getList("TASK_FILE_LIST");
					if (ls != null) {
						for (Map<String, String> m : ls) {
							FileInfo file = new FileInfo();
							file.setFileId(m.get("FILE_ID"));
							file.setFileName(m.get("FILE_NAME"));
							file.setFileSize(m.get("FILE_SIZE"));
							file.setFileType(m.get("FILE_TYPE"));
							fileList.add(file);
							loadAttach(file);
						}
					}
				} else {
					showFailure("获取任务详情失败!");
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("获取任务详情失败!", Toast.LENGTH_SHORT);
				finish();
			} finally {
				// msg is reset whether loading succeeded or not.
				msg = "";
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * 保存任务，参数为任务状态：00A 存为未分配，00B 发布
	 */
	private class TaskSaveAsync extends AsyncTask<String, Integer, Boolean> {
		private String state;
		private String title, content, start, end, excuteIds, shareIds;

		@Override
		protected void onPreExecute() {
			// All inputs are read here on the UI thread before doInBackground runs.
			title = titleEt.getText().toString().trim();
			content = contentEt.getText().toString().trim();
			start = startDateEt.getText().toString();
			end = endDateEt.getText().toString();
			// Contact IDs are comma-joined from the map keys, for example "3,8".
			excuteIds = TextUtils.join(",", excuteSel.keySet());
			shareIds = TextUtils.join(",", shareSel.keySet());
			progressDialog = ProgressDialog.show(TaskAddActivity.this, "", "正在保存任务,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// state is set in doInBackground and read later in onPostExecute, which always runs
			// after it.
			state = params[0];
			resInfo = null;
			try {
				// 界面上删除的附件在提交时从服务端删除
				FileClient fileClient = new FileClient();
				// Deletions happen before editTask and are not undone if the save fails; the list
				// is cleared so a retry does not repeat them.
				for (FileInfo file : deleteFileList) {
					fileClient.deleteFile(file.getFileId(), "1");
				}
				deleteFileList.clear();
				resInfo = client.editTask(taskId, title, start, end, excuteIds, shareIds, content,
						fileList.isEmpty() ? "00B" : "00A", objectId, state, reportType, "");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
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
					showToast(state.equals("00A") ? "保存任务成功!" : "发布任务成功!", Toast.LENGTH_SHORT);
					// The caller receives RESULT_OK only after the server accepts the save.
					setResult(RESULT_OK);
					finish();
				} else {
					showFailure("保存任务失败!");
				}
			} finally {
				msg = "";
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
