/*
 * Loads a collaborative document from the server and renders its fields as a form, with one label
 * per field plus an input box, date button or spinner chosen by the field's TYPE. onCreate checks
 * the required intent extras and then starts DocDetailTask. The task fetches the document through
 * CollborateClient, parsing DOC_JSON into fieldList and DOC_FILE into fileList. onPostExecute
 * hands over to updateUI on success, or shows a toast and finishes. updateUI builds the fields
 * through setDynamicWidget, lists the attachments and hides the roll-back, sign and OK buttons.
 * Date buttons share tmpBtn and the Calendar c with onCreateDialog.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.CollborateClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CollborateViewActivity extends BaseActivity {
	private LinearLayout fieldsLayout;

	private CollborateClient client;
	
	//服务端返回的公文详情
	private String docJson;
	private String docId,workflowId,documentState;
	private String taskId,docTitle,docType,collborateKind,collborateTitle;
	private TextView collTopTitleView;
	private LinearLayout filesLayout,topLayout;

	private Button tmpBtn;
	public final String WIDGET_TYPE_TEXT = "text";
	public final String WIDGET_TYPE_INPUT = "input";
	public final String WIDGET_TYPE_TEXTAREA = "textarea";
	public final String WIDGET_TYPE_DATE = "date";
	public final String WIDGET_TYPE_SELECT = "select";

	/**
	 * Dialog ids for showDialog and onCreateDialog; date buttons request DATE_TYPE_DATE.
	 */
	public final int DATE_TYPE_DATE = 0;
	public final int DATE_TYPE_TIME = 1;

	/**
	 * Created on the first dialog request and reused to seed later pickers.
	 */
	private Calendar c;

	/**
	 * Collects each generated input widget, each tagged with its field ID.
	 */
	private List<View> widgetList = new ArrayList<View>();
	private List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();
	private ObjectMapper op;
	private String isExistDoc;
	private List<FileInfo> fileList = new ArrayList<FileInfo>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collborate_deal);

		taskId = getIntent().getStringExtra("taskId");
		docId = getIntent().getStringExtra("docId");
		collborateTitle = getIntent().getStringExtra("TEM_TYPE_NAME");
		collborateKind = getIntent().getStringExtra("docKind");
		docTitle = getIntent().getStringExtra("docTitle");
		docType = getIntent().getStringExtra("docType");
		if (StringHelper.isBlank(taskId) || StringHelper.isBlank(docId)
				|| StringHelper.isBlank(collborateKind)) {
			showToast("未传入有效参数!", Toast.LENGTH_SHORT);
			CollborateViewActivity.this.finish();
		} else {
			client = new CollborateClient();
			op = new ObjectMapper();
			// Starts as the not-found marker; a successful response replaces it, and updateUI
			// finishes the activity if it is still "-1".
			isExistDoc = "-1";
			initLayout();
			// The layout is set up before the task starts so that onPostExecute has views to fill.
			new DocDetailTask().execute("");
		}
	}

	private void initLayout() {
		initTopBar(collborateTitle);
		fieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		topLayout  = (LinearLayout) findViewById(R.id.layout_colltop);
		collTopTitleView = (TextView) findViewById(R.id.coll_toptitle); 
	}

	private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";


		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(CollborateViewActivity.this, "",
					"数据加载中,请稍候...", true);
		}

		/**
		 * Runs on a worker thread, so it only fills fields; the views are touched afterwards in
		 * onPostExecute.
		 */
		protected Boolean doInBackground(String... arg0) {

			try {
				resInfo = client.getView(taskId, docId, docType);
				// A success code of 0 means the call worked. Any other code leads to the failure
				// branch. With a null response the getMsg call throws, and the catch block
				// supplies the message instead.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					docJson = resInfo.getString("DOC_JSON");
					List<Map<String, String>> ls = op.readValue(docJson,
							List.class);
					fieldList = ls;
					// The document id from the server replaces the one from the intent, and
					// updateUI treats a blank id as an error.
					docId = resInfo.getString("DOC_ID");

					workflowId = resInfo.getString("WORKFLOW_ID");
					documentState = resInfo.getString("DOCUMENT_STATE");
					isExistDoc = resInfo.getString("IS_EXIST_DOC");
					// Each attachment map is copied into a FileInfo, with its id, name, type and
					// size kept as the strings sent.
					List<Map<String, String>> flist = resInfo.getList("DOC_FILE");
					if(flist != null && flist.size() > 0){
						for(int i=0;i<flist.size();i++){
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
							fileInfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
							fileInfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
							fileInfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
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
			return false;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// An exception while building the UI also finishes the activity; the finally block
			// closes the progress dialog on every path.
			try {
				if (result) {
					updateUI();
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
					CollborateViewActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				CollborateViewActivity.this.finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private void updateUI() {
		if (StringHelper.isBlank(docId)) {
			showToast("获取内容出错！", Toast.LENGTH_SHORT);
			CollborateViewActivity.this.finish();
		}else if("-1".equals(isExistDoc)){
			showToast("记录不存在！", Toast.LENGTH_SHORT);
			CollborateViewActivity.this.finish();
		} else {
			// initDocField must run before the title is set, because a field of TYPE "title"
			// overwrites docTitle.
			initDocField();
			collTopTitleView.setText(docTitle);
			topLayout.setVisibility(View.VISIBLE);
			if(fileList != null && fileList.size() > 0){
				 setFileRowView(filesLayout,CollborateViewActivity.this,fileList,1);
				 filesLayout.setVisibility(View.VISIBLE);
			}
		// With these action buttons hidden the screen only displays the document; the toolbar
		// stays visible.
		findViewById(R.id.btn_rollback).setVisibility(View.GONE);
		findViewById(R.id.btn_sign).setVisibility(View.GONE); 
		findViewById(R.id.btn_ok).setVisibility(View.GONE); 
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		}
	}

	private void initDocField() {
		// An exception from one field stops the loop; the fields added before it stay on screen.
		fieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		try {
			for (Map<String, String> m : fieldList) {
				setDynamicWidget(m, this, fieldsLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches by view id; any id other than the flow and option buttons is ignored.
	 */
	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.btn_flows:
			viewFlows();
			break;
		case R.id.btn_option:
			viewOptions();
			break;
		default:
			break;
		}
	}

	
	private void viewOptions() {
		intent = new Intent(this, CollborateOptionActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docType", docType);
		startActivity(intent);
	}

	private void viewFlows() {
		intent = new Intent(this, CollborateFlowsActivity.class);
		intent.putExtra("workflowId", workflowId);
		intent.putExtra("documentState", documentState);
		startActivity(intent);
		

	}

	@SuppressWarnings("deprecation")
	void setDynamicWidget(final Map<String, String> m, Context context,
			LinearLayout docLayout) {
		// Each field map carries ID, NAME, VALUE, RIGHT and TYPE; RIGHT and TYPE must be present
		// because they are compared without null checks.
		String id = m.get("ID");
		String name = m.get("NAME");
		String value = m.get("VALUE");
		String right = m.get("RIGHT");
		String type = m.get("TYPE");

		// RIGHT "READONLY" disables the widget, while RIGHT "HIDDEN" sets the flag that hides both
		// the label and the widget.
		boolean readonly = right.equals("READONLY");
		boolean visible = right.equals("HIDDEN");

		TextView nameTv = new TextView(context);
		nameTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		nameTv.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);
		nameTv.setTextColor(context.getResources().getColor(R.color.edit_label));
		nameTv.setText(name);

		// A "title" field adds only a hidden label and no widget; its NAME becomes docTitle, which
		// updateUI shows in the top title view.
		if (type.equals("title")) {
			nameTv.setGravity(Gravity.CENTER);
			nameTv.setTextSize(20);
			docTitle=name;
			nameTv.setVisibility(View.GONE);
		}
		if (visible) {
			nameTv.setVisibility(View.GONE);
		}

		docLayout.addView(nameTv, LP_FW);

		// TYPE "text" shows only the label, and any type not matched below behaves the same way.
		if (!type.equals("text")) {
			if (type.equals("input") || type.equals("textarea")) {
				final EditText inputET = new EditText(context);
				// The field ID is stored as the view tag so each widget in widgetList can be tied
				// back to its field.
				inputET.setTag(id);
				inputET.setEnabled(!readonly);
				if (!StringHelper.isBlank(value))
					inputET.setText(value);

				// A textarea differs from an input only by its minimum of three lines.
				if (type.equals("textarea")) {
					inputET.setMinLines(3);
				}
				if (visible) {
					inputET.setVisibility(View.GONE);
				}
				docLayout.addView(inputET, LP_FW);
				widgetList.add(inputET);
			} else if (type.equals("date")) {
				final Button btn = new Button(context);
				btn.setTag(id);
				btn.setEnabled(!readonly);
				btn.setBackgroundResource(R.drawable.bg_calendar_date);
				if (!StringHelper.isBlank(value))
					btn.setText(value);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// All date buttons share tmpBtn, which marks the button the picker writes
						// its result to.
						tmpBtn = btn;
						showDialog(DATE_TYPE_DATE);
					}
				});
				if (visible)
					btn.setVisibility(View.GONE);
				docLayout.addView(btn, LP_FW);
				widgetList.add(btn);
			} else if (type.equals("select")) {
				Spinner sel = new Spinner(context);
				sel.setTag(id);
				sel.setEnabled(!readonly);
				// VALUE is the comma-separated option list, so "A,B,C" gives three entries; the
				// spinner starts on the first one.
				ArrayAdapter adapter = new ArrayAdapter(this,
						android.R.layout.simple_spinner_item, value.split(",")) {

				};
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sel.setAdapter(adapter);
				if (visible)
					sel.setVisibility(View.GONE);
				docLayout.addView(sel, LP_FW);
				widgetList.add(sel);
			}
		}

	}

	/**
	 * With the showDialog API the activity caches each dialog by id, so this method runs once per
	 * id. On that first call c is null and the picker starts at the current date. Only a later
	 * call with non-blank button text parses that text as the start date.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (c != null && !StringHelper.isBlank(tmpBtn.getText().toString()))
			c.setTime(TimeHelper.parseDate(tmpBtn.getText().toString()));
		else
			c = Calendar.getInstance();
		switch (id) {
		case DATE_TYPE_DATE:
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear is zero-based, so 8 becomes "09" and 11 becomes "12".
							// Days below 10 also get a leading zero, so the button reads
							// year-MM-dd.
							String month = (monthOfYear < 9) ? "0"
									+ (monthOfYear + 1) : String
									.valueOf(monthOfYear + 1);
							String day = (dayOfMonth < 10 ? "0" + dayOfMonth
									: String.valueOf(dayOfMonth));
							tmpBtn.setText(new StringBuilder().append(year)
									.append("-").append(month).append("-")
									.append(day));
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
							.get(Calendar.DAY_OF_MONTH));
			break;
		case DATE_TYPE_TIME:
			dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// Hours and minutes are zero-padded, so 9 and 5 give "09:05".
							String hour = hourOfDay < 10 ? "0" + hourOfDay
									: String.valueOf(hourOfDay);
							String min = minute < 10 ? "0" + minute : String
									.valueOf(minute);
							tmpBtn.setText(new StringBuilder().append(hour)
									.append(":").append(min));

							c.setTime(TimeHelper.convertToTime2(tmpBtn
									.getText() + " " + hour + ":" + min));
						}
					}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					false);
			break;
		default:
			break;
		}
		return dialog;
	}

}
