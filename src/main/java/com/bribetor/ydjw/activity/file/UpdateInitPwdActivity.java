/*
 * Walks an account holder through replacing an initial password on up to three screens, chosen by
 * the step field: a notice, a verification-code entry and a new-password form. forClick drives the
 * flow by checking input and starting one of three AsyncTasks. Each task calls
 * SysClient.gainValidation with a mode of "1", "2" or "3", and its onPostExecute advances step and
 * calls changeView, which switches the visible layouts. The background and UI halves of each task
 * share msg and the inherited resInfo and progressDialog. After a code is requested, runnable and
 * handler count down the resend button once per second using totalCount.
 */
package com.bribetor.ydjw.activity.file;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.util.Configuration;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.SysClient;

public class UpdateInitPwdActivity extends BaseActivity {

	private TextView titleTextView, firstTipsTextView;
	private LinearLayout secondLL, thirdLL;
	private EditText secondValidateEditText, thirdNewPwdEditText,
			thirdValidatePwdEditText;
	private Button secondRevalidateButton, nextButton;

	/**
	 * step holds the current screen, 0 to 2; totalCount is the number of seconds left before the
	 * resend button is enabled again.
	 */
	private int step=0, totalCount = 60;
	private String account;
	private SysClient client = new SysClient();
	/**
	 * Carries error text from doInBackground to onPostExecute; it stays empty when the call
	 * returned a response rather than throwing.
	 */
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_init_pwd);
		activity = this;
		// account is only read through the pattern checks below; a missing "account" extra leaves
		// it null for those matches calls.
		account = getIntent().getStringExtra("account");
		init();
	}

	private void init() {
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Sizes the window as a centred dialog; for example, a 1080x1920 display gives a window
		// 972 wide and 1152 high.
		params.height = (int) (display.getHeight() * 0.60);
		params.width = (int) (display.getWidth() * 0.90);
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);

		titleTextView = (TextView) findViewById(R.id.update_init_pwd_title);
		firstTipsTextView = (TextView) findViewById(R.id.update_init_pwd_first_txt);
		secondLL = (LinearLayout) findViewById(R.id.update_init_pwd_second_ll);
		secondValidateEditText = (EditText) findViewById(R.id.update_init_pwd_validate_edt);
		secondRevalidateButton = (Button) findViewById(R.id.update_init_pwd_revalidate_btn);
		thirdLL = (LinearLayout) findViewById(R.id.update_init_pwd_third_ll);
		thirdNewPwdEditText = (EditText) findViewById(R.id.update_init_pwd_new_pwd);
		thirdValidatePwdEditText = (EditText) findViewById(R.id.update_init_pwd_validate_pwd);
		nextButton = (Button) findViewById(R.id.update_init_pwd_btn_next);
		msg = "";
		changeView();
	}

	private void changeView() {
		switch (step) {
		case 0:
			titleTextView.setText("请您修改初始密码");
			firstTipsTextView.setVisibility(View.VISIBLE);
			// The pattern accepts one of the listed three-digit prefixes followed by exactly eight
			// digits, such as "18912345678". For such accounts the tip text is left unchanged; for
			// any other account the generic notice replaces it.
			if(!account.matches("(189|133|153|180|181){1}[0-9]{8}"))
				firstTipsTextView.setText("        您的密码是初始密码，为了您的帐号安全，请您修改密码。点击下一步按钮修改密码，点击退出按钮退出系统。");
			break;
		case 1:
			titleTextView.setText("请您输入验证码");
			firstTipsTextView.setVisibility(View.GONE);
			secondLL.setVisibility(View.VISIBLE);
			break;
		case 2:
			titleTextView.setText("请您输入新密码");
			firstTipsTextView.setVisibility(View.GONE);
			secondLL.setVisibility(View.GONE);
			thirdLL.setVisibility(View.VISIBLE);
			// The last screen relabels the next button, so the same click case submits the
			// password.
			nextButton.setText("完成");
			break;
		}
	}

	public void forClick(View v) {
		String newPwd, oldPwd;
		switch (v.getId()) {
		case R.id.update_init_pwd_revalidate_btn:
			// Restarts the countdown from 60 and disables the button until the countdown ends or
			// the request fails.
			totalCount = 60;
			secondRevalidateButton.setEnabled(false);
			new GainValidationAsync().execute("");
			break;
		case R.id.update_init_pwd_btn_next:
			switch (step) {
			case 0:
				// Mobile-number accounts must verify a code before setting a new password
				if(account.matches("(189|133|153|180|181){1}[0-9]{8}"))
					new GainValidationAsync().execute("");
				else{
					// Accounts outside the pattern skip the code screen and go straight to the
					// password form.
					step = 2;
					changeView();
				}
				break;
			case 1:
				// A blank or whitespace-only code is rejected here without a server call.
				if (secondValidateEditText.getText().toString().trim()
						.equals("")) {
					showToast("请输入验证码", 2000);
					return;
				}
				new ValidateValidationAsync().execute("");
				break;
			case 2:
				newPwd = thirdNewPwdEditText.getText().toString();
				oldPwd = thirdValidatePwdEditText.getText().toString();
				if (newPwd.equals("")) {
					// Moving focus to the other field and back makes this field the focused one
					// before setError is shown; the same pairing repeats for each check below.
					if (thirdNewPwdEditText.isFocused())
						thirdValidatePwdEditText.requestFocus();
					thirdNewPwdEditText.requestFocus();
					thirdNewPwdEditText.setError("密码不能为空!");
					return;
				} else if (newPwd.length() < 6 || newPwd.length() > 14) {
					if (thirdNewPwdEditText.isFocused())
						thirdValidatePwdEditText.requestFocus();
					thirdNewPwdEditText.requestFocus();
					thirdNewPwdEditText.setError("密码长度不能小于6，大于14!");
					return;
				} else if (newPwd.indexOf(" ") > -1) {
					if (thirdNewPwdEditText.isFocused())
						thirdValidatePwdEditText.requestFocus();
					thirdNewPwdEditText.requestFocus();
					thirdNewPwdEditText.setError("密码不能包含空格!");
					return;
				} else if (newPwd.equals(Configuration
						.getPropertyByStr("default.pwd"))) {
					if (thirdNewPwdEditText.isFocused())
						thirdValidatePwdEditText.requestFocus();
					thirdNewPwdEditText.requestFocus();
					thirdNewPwdEditText.setError("新密码不能是初始密码!");
					return;
				}
				if (oldPwd.equals("")) {
					if (thirdValidatePwdEditText.isFocused())
						thirdNewPwdEditText.requestFocus();
					thirdValidatePwdEditText.requestFocus();
					thirdValidatePwdEditText.setError("密码不能为空!");
					return;
				} else if (!newPwd.equals(oldPwd)) {
					if (thirdValidatePwdEditText.isFocused())
						thirdNewPwdEditText.requestFocus();
					thirdValidatePwdEditText.requestFocus();
					thirdValidatePwdEditText.setError("两次密码输入不一致");
					return;
				}
				// Only the first field's text is sent, and the background task reads it again from
				// the field.
				new UpdatePasswordAsync().execute("");
				break;
			}
			break;
		case R.id.update_init_pwd_btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private class GainValidationAsync extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", "正在获取验证码,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Mode "1" requests a code; only a response with success 0 counts as sent, while
				// any other value or a null response returns false.
				resInfo = client.gainValidation("1", "", "");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
				if (msg == null || msg.equals("")) {
					msg = "获取验证码失败,请重试!";
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Advances from the notice only on the first request; a resend from step 1
					// just restarts the countdown.
					if (step == 0) {
						step = 1;
						changeView();
					}
					// Starts the countdown with runnable, which decrements totalCount before the
					// first label update.
					handler.post(runnable);
				} else {
					secondRevalidateButton.setEnabled(true);
					// Error text comes from the non-empty server message first, then the exception
					// message, then the default text; the other two tasks follow the same order.
					if (resInfo != null && !resInfo.getMsg().equals(""))
						msg = resInfo.getMsg();
					else if (msg.equals(""))
						msg = "获取验证码失败,请重试!";
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				secondRevalidateButton.setEnabled(true);
				showToast("获取验证码失败,请重试!", 2000);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	private class ValidateValidationAsync extends
			AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", "正在校验验证码,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Clearing msg and resInfo first keeps an earlier task's values from being shown
				// for this attempt.
				msg = "";
				resInfo = null;
				// Mode "2" checks the trimmed code from the input field.
				resInfo = client.gainValidation("2",
						secondValidateEditText.getText().toString().trim(), "");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
				if (msg == null || msg.equals("")) {
					msg = "校验验证码失败,请重试!";
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					step = 2;
					changeView();
				} else {
					// A success value of 1 is treated as a wrong code and marked on the field; any
					// other failure is shown as a toast.
					if (resInfo != null && resInfo.getSuccess() == 1) {
						if (secondValidateEditText.isFocused())
							secondRevalidateButton.requestFocus();
						secondValidateEditText.requestFocus();
						secondValidateEditText.setError("错误的验证码!");
					} else {
						if (resInfo != null && !resInfo.getMsg().equals(""))
							msg = resInfo.getMsg();
						else if (msg.equals(""))
							msg = "校验验证码失败,请重试!";
						showToast(msg, 2000);
					}
				}
			} catch (Exception e) {
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	private class UpdatePasswordAsync extends
			AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(activity, "", "正在修改密码,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				msg = "";
				resInfo = null;
				// Mode "3" submits the new password with an empty code argument.
				resInfo = client.gainValidation("3", "", thirdNewPwdEditText.getText()
						.toString());
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
				if (msg == null || msg.equals("")) {
					msg = "修改密码失败,请重试!";
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// RESULT_OK tells the caller the password was changed; the cancel button
					// returns RESULT_CANCELED instead.
					setResult(RESULT_OK);
					activity.finish();
				} else {
					if (resInfo != null && !resInfo.getMsg().equals(""))
						msg = resInfo.getMsg();
					else if (msg.equals(""))
						msg = "修改密码失败,请重试!";
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("修改密码失败,请重试!", 2000);
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	// Counts down the resend button once per second until it can be used again
	private Handler handler = new Handler() {
		// Each message 1 shows the remaining seconds, then either stops at zero or schedules
		// runnable again one second later. Starting from 60, the label reads 59 down to 0, so the
		// button is enabled again about 60 seconds after the code request.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				secondRevalidateButton.setText("重新获取验证码(" + totalCount + "秒)");
				if (totalCount == 0) {
					totalCount = 60;
					secondRevalidateButton.setEnabled(true);
					secondRevalidateButton.setText("重新获取验证码");
				} else {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							handler.post(runnable);
						}
					}, 1000);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private Runnable runnable = new Runnable() {
		public void run() {
			// Decrementing before sending keeps handleMessage's zero test in step with the label.
			totalCount--;
			Message m = new Message();
			m.what = 1;
			handler.sendMessage(m);
		}
	};

	/**
	 * The empty body ignores the back key, so the screen closes only after a successful change or
	 * through the cancel button.
	 */
	@Override
	public void onBackPressed() {
	}

}
