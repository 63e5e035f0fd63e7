/*
 * Feedback form where the user picks a type from a spinner, types a message and submits both
 * through SysClient on a background task. typeButton and typeEditText both open the spinner, and
 * its selection updates the hint in typeEditText. On submit, btnOnClickListener validates the
 * text, stores the type code in spinnerText and the trimmed message in adviceText, then starts
 * FeedbackAsync, which reads those fields. On success, or from the top option button, any open
 * FeedbackListActivity is finished, a fresh one is started and this screen closes.
 */
package com.bribetor.ydjw.activity.sys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.SysClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈Activity
 */
public class FeedbackActivity extends BaseActivity {
	private Spinner typeSpinner;
	private EditText adviceEditText;
	private Button submitButton;
	private Button optButton;
	private List<String> list = new ArrayList<String>();
	// 反馈类型下拉框的适配器
	private ArrayAdapter<String> adapter;
	private boolean ifChanged = false;
	private SysClient sysClient = new SysClient();
	private String spinnerText;
	private String adviceText;
	private String msg;
	private String[] types;
	private EditText typeEditText;
	private Button typeButton;
	private Boolean ifFirst = false;
	
	/**
	 * Shared by the button and the text field, so tapping either opens the spinner's dropdown.
	 */
	private OnClickListener typeChooseClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			typeSpinner.performClick();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_feedback);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		typeSpinner = (Spinner) findViewById(R.id.feedback_type_msg);
		adviceEditText = (EditText) findViewById(R.id.feedback_advice_msg);
		submitButton = (Button) findViewById(R.id.feedback_btn);
		initTopBar(this.getResources().getString(R.string.top_title_feedback));
		// 获取反馈类型
		types = getResources().getStringArray(R.array.feedback_type);
		// Spinner entries come straight from the feedback_type array, in its order.
		for (String str : types) {
			list.add(str);
		}
		// 初始化
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		// 设置样式
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		submitButton.setOnClickListener(btnOnClickListener);
		typeButton = (Button)this.findViewById(R.id.feedback_add_type_btn);
		typeEditText = (EditText)this.findViewById(R.id.feedback_advice_ed);
		typeButton.setOnClickListener(typeChooseClickListener);
		typeEditText.setOnClickListener(typeChooseClickListener);
		typeSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
							if(ifFirst){
								typeEditText.setHint("点击选择意见类型");
								ifFirst = false;	
							}else{
								// Hints follow spinner positions 0 to 5, so they match the labels
								// only while the array keeps this order; any other position leaves
								// the hint unchanged.
								if(arg2==0){
									typeEditText.setHint("使用建议");
								}else if(arg2==1){
									typeEditText.setHint("改进建议");
								}else if(arg2==2){
									typeEditText.setHint("使用故障");
								}else if(arg2==3){
									typeEditText.setHint("短信");
								}else if(arg2==4){
									typeEditText.setHint("UI");
								}else if(arg2==5){
									typeEditText.setHint("其他");
								}
							}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		optButton = (Button) findViewById(R.id.top_btn_opt);
		optButton.setBackgroundResource(R.drawable.icon_list);
		optButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the existing list instance first leaves a single list screen on the
				// back stack once the new one starts.
				if (null != FeedbackListActivity.feedback_list_activity) {
					FeedbackListActivity.feedback_list_activity.finish();
				}
				// 列表
				Intent i = new Intent(FeedbackActivity.this,
						FeedbackListActivity.class);
				startActivity(i);
				FeedbackActivity.this.finish();
			}

		});
		
	}

	private OnClickListener btnOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			adviceText = adviceEditText.getText().toString().trim();
			// Emptiness is tested on the trimmed text, so input of only spaces is rejected.
			if (adviceText.equals("")) {
				if(adviceEditText.isFocusable()){
					typeEditText.requestFocus();
					adviceEditText.requestFocus();	
				}else{
					adviceEditText.requestFocus();
				}
				
				adviceEditText.setError("请您输入信息后提交");
			} else {
				// The untrimmed text is checked for '<' before '>', and the first match is
				// selected; for "a<b" the selection covers index 1 to 2.
				if (adviceEditText.getText().toString()
						.indexOf("<") >= 0) {
					adviceEditText.setError("请不要输入非法字符");
					adviceEditText.setSelection(adviceEditText.getText().toString().indexOf("<"), adviceEditText.getText().toString().indexOf("<")+1);
				} else if(adviceEditText.getText().toString()
						.indexOf(">") >= 0){
					adviceEditText.setError("请不要输入非法字符");
					adviceEditText.setSelection(adviceEditText.getText().toString().indexOf(">"), adviceEditText.getText().toString().indexOf(">")+1);
				}else{
					// Maps the selected label to its server code, so choosing "短信" sends "00B"; a
					// label not listed here is sent unchanged.
					spinnerText = typeSpinner.getSelectedItem()
							.toString();
					if(spinnerText.equals("使用建议")){
						spinnerText = "00A";
					}else if(spinnerText.equals("短信")){
						spinnerText = "00B";
					}else if(spinnerText.equals("改进建议")){
						spinnerText = "00C";
					}else if(spinnerText.equals("使用故障")){
						spinnerText = "00D";
					}else if(spinnerText.equals("UI")){
						spinnerText = "00E";
					}else if(spinnerText.equals("其他")){
						spinnerText = "00F";
					}
					// The argument is not read, because the task uses spinnerText and adviceText,
					// which are set just above.
					new FeedbackAsync().execute("");
				}
			}
		}
	};

	private class FeedbackAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(FeedbackActivity.this, "",
					"正在提交意见反馈，请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				resInfo = sysClient.newFeedback(spinnerText,
						adviceText);
				// A success value of 0 means the feedback was accepted; any other value keeps the
				// server message for the toast.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// Runs on the UI thread, so it can start activities and show toasts.
				if (result) {
					showToast("新建反馈成功!", 2000);
					if (null != FeedbackListActivity.feedback_list_activity) {
						FeedbackListActivity.feedback_list_activity.finish();
					}
					// 列表
					Intent i = new Intent(FeedbackActivity.this,
							FeedbackListActivity.class);
					startActivity(i);
					FeedbackActivity.this.finish();
				} else {
					showToast(msg, 2000);
				}

			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
			} finally {
				// Null-checked and dismissed in finally, so the dialog closes whichever path the
				// result took.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
