/*
 * Adds or edits one personal contact and saves it both on the server and in the local database.
 * onCreate reads any existing values from the intent extras, and an "id" extra is reused while a
 * missing one is replaced by a fresh id. initView builds the form and its validation, then
 * initGroupType loads groups from ContactDbHelper into the spinner that sets groupId. The OK
 * button validates the fields and only then runs SubmitAsy. SubmitAsy sends the data through
 * ContactClient, writes the same fields locally, and finishes with RESULT_OK when the server
 * reports success.
 */
package com.bribetor.ydjw.activity.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bribetor.util.RegexlUtils;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.db.ContactDbHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 添加/修改个人通讯录
 */
public class ConPersonalEdit extends BaseActivity {

	private EditText	nameView;
	private EditText	mobileView;
	private EditText	officeView;
	private EditText	familyView;
	private EditText	emailView;
	private EditText	typeEditView;
	private Spinner		typeSpinnerView;
	private Button		btnOk;
	/**
	 * Only the spinner listener sets this, so it stays null when the database has no groups and is
	 * then sent as null.
	 */
	private String		groupId;
	/**
	 * These two arrays are filled in parallel from the same cursor rows, so a spinner position
	 * indexes both.
	 */
	private String[]	groupNames;
	private String[]	groupIds;
	/**
	 * The cursor stays open for the activity's lifetime and is closed in onDestroy.
	 */
	private Cursor		cursor;
	private String		name;
	private String		mobile;
	private String		office;
	private String		family;
	private String		email;
	/**
	 * When null or empty, SubmitAsy replaces it with a generated id.
	 */
	private String      id;
	private String		post;
	private ContactDbHelper		dbHelper;
	private ContactClient	client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_personal_add);

		activity = this;
		intent = getIntent();
		id = intent.getStringExtra("id");
		name = intent.getStringExtra("name");
		mobile = intent.getStringExtra("phone");
		office = intent.getStringExtra("office");
		family = intent.getStringExtra("family");
		email = intent.getStringExtra("email");
		// Opens "nma.db" at version 1; the helper is closed in onDestroy.
		dbHelper = new ContactDbHelper(activity, "nma.db", null, 1);
		// initView must run first because initGroupType uses the spinner and type field that it
		// looks up.
		initView();
		initGroupType();
	}

	/**
	 * 初始化显示界面
	 */
	private void initView() {
		initTopBar("联系人");

		nameView = (EditText) findViewById(R.id.name_label);
		typeSpinnerView = (Spinner) findViewById(R.id.con_type_spinner);
		mobileView = (EditText) findViewById(R.id.con_phnoe);
		officeView = (EditText) findViewById(R.id.con_office);
		familyView = (EditText) findViewById(R.id.con_family);
		emailView = (EditText) findViewById(R.id.con_email);
		// Null or empty extras leave each field as the layout defines it.
		if (name != null && !name.equals("")) {
			nameView.setText(name);
		}
		if (mobile != null && !mobile.equals("")) {
			mobileView.setText(mobile);
		}
		if (office != null && !office.equals("")) {
			officeView.setText(office);
		}
		if (family != null && !family.equals("")) {
			familyView.setText(family);
		}
		if (email != null && !email.equals("")) {
			emailView.setText(email);
		}
		typeEditView = (EditText) findViewById(R.id.con_type_text);
		typeEditView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without any group no adapter was set on the spinner, so a toast is shown instead
				// of opening it.
				if (groupId != null && !groupId.equals("")) {
					typeSpinnerView.performClick();
				}else{
					showToast("暂无分组请在PC端添加分组",Toast.LENGTH_LONG);
				}
			}
		});

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Values are read again on every tap so that the submitted data matches the form,
				// not the intent extras.
				name = nameView.getText().toString();
				mobile = mobileView.getText().toString();
				office = officeView.getText().toString();
				family = familyView.getText().toString();
				email = emailView.getText().toString();
				// Checks run in order and stop at the first failure, which gets focus and an
				// error: name and mobile are required, and mobile must pass isMobile; office, home
				// and email may be empty but must otherwise match their pattern.
				if (name.equals("")) {
					nameView.requestFocus();
					nameView.setError("姓名不能为空！");
				} else if (mobile.equals("")) {
					mobileView.requestFocus();
					mobileView.setError("手机号码不能为空！");
				} else if (!RegexlUtils.isMobile(mobile)) {
					mobileView.requestFocus();
					mobileView.setError("手机号码格式不正确！");
				} else if (!(office.equals("") || RegexlUtils.isPhone(office))) {
					officeView.requestFocus();
					officeView.setError("办公电话格式不正确！");
				} else if (!(family.equals("") || RegexlUtils.isPhone(family))) {
					familyView.requestFocus();
					familyView.setError("家宅电话格式不正确");
				} else if (!(email.equals("") || RegexlUtils.isEmail(email))) {
					emailView.requestFocus();
					emailView.setError("E-mail格式不正确");
				} else {
					new SubmitAsy().execute("");
				}
			}
		});
	}

	/**
	 * 加载分组信息
	 */
	private void initGroupType() {
		cursor = dbHelper.getPersonalTree();
		if (cursor != null && cursor.getCount() > 0) {
			groupIds = new String[cursor.getCount()];
			groupNames = new String[cursor.getCount()];
			int i = 0;
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Column 1 is read as the group id and column 2 as its display name.
				groupIds[i] = cursor.getString(1);
				groupNames[i] = cursor.getString(2);
				i++;
			}
			ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, groupNames) {
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinnerView.setAdapter(adapter);
			typeSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					groupId = groupIds[arg2];
					typeEditView.setText(groupNames[arg2]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// Falls back to the first group when the spinner reports no selection.
					groupId = groupIds[0];
					typeEditView.setText(groupNames[0]);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first back event, not to auto-repeats while the
		// key is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * 异步修改个人信息
	 */
	private class SubmitAsy extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progressDialog and resInfo are not declared in this class, so they are inherited
			// from BaseActivity.
			progressDialog = ProgressDialog.show(activity, "", "正在添加添加通讯录,请稍后...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isReturn = false;
			try {
				client = new ContactClient();
                // The UUID minus its hyphens is 32 hex characters and is used only when no id came
                // in; because id is stored back, a retry after a server error reuses the same id.
                String uuid = UUID.randomUUID().toString().replace("-", "");
				id = (id == null || id.equals("")) ? uuid : id;
				resInfo = client.editPersonl(id, groupId, name, mobile, office, family, email);
				Map map = new HashMap();
				map.put("ADDRESS_ID", id);
				map.put("USER_NAME", name);
				map.put("MOBILE", mobile);
				map.put("OFFICE_TEL", office);
				map.put("HOME_TEL", family);
				map.put("EMAIL", email);
				map.put("GROUP_ID", groupId);
				// The local write happens whenever editPersonl returns without throwing, even when
				// the server's reply reports failure.
				dbHelper.editPersonUser(map);
				isReturn = true;
			} catch (Exception e) {
				e.printStackTrace();
				isReturn = false;
			}
			return isReturn;
		}

		@Override
		protected void onPostExecute(Boolean isReturn) {
			super.onPostExecute(isReturn);
			try {
				if (isReturn) {
					// Only a success code of 0 closes the form with RESULT_OK; otherwise the
					// server message is shown and the form stays open for another attempt.
					if (resInfo != null && resInfo.getSuccess() == 0) {
						showToast("添加成功", Toast.LENGTH_LONG);
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
					} else {
						showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("添加失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progressDialog.dismiss();
			}
		}
	}
}
