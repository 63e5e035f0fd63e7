/*
 * Runs the login screen. It checks the typed or saved credentials, then calls SysClient.userAuth
 * on a background task. On success, initParam copies the server reply into static Cache fields,
 * and the account, session ids and (optionally) password are stored as init params. onPostExecute
 * then sends the user to the update screen, the initial-password screen, or the guide/main screen.
 * Results from the first two come back through onActivityResult, keyed on result code. Back must
 * be pressed twice within two seconds to quit.
 */
package com.bribetor.ydjw.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.file.SoftwareUpdateActivity;
import com.bribetor.ydjw.activity.file.UpdateInitPwdActivity;
import com.bribetor.ydjw.activity.sys.GuideActivity;
import com.bribetor.ydjw.client.SysClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {
	private EditText userEt, passwordEt;
	private Button loginBtn;
	public static final int UPDATE_CANNEL = 1000;
	public static final int UPDATE_SUCCESS = 1001;
	public static final int UPDATE_ERROR = 1002;
	public static final int UPDATE_PWD = 1003;
	/**
	 * Static, so the double-back state is shared by every LoginActivity instance.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	/**
	 * Filled by initParam on the background thread and read later by onPostExecute, doUpdate and
	 * onActivityResult.
	 */
	private String updVer, updMsg, updUrl;
	private boolean isForceUpd;
	/**
	 * Captured on the UI thread before each UserAuthTask starts, so the background call never
	 * reads the EditTexts.
	 */
	private String account, password;
	private CheckBox remberPwdCb; // 记住密码
	/**
	 * Set from the "ifSwitch" intent extra; when true, saved credentials are filled in but no
	 * automatic login is started.
	 */
	private boolean ifSwitch = false;// 是否退出重进
	private SysClient client = new SysClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ifSwitch = getIntent().getBooleanExtra("ifSwitch", false);
		// Only the platform code "GD" selects the alternate layout; a blank or other code keeps
		// layout_login.
		Cache.userProvince = Configuration.getPropertyByStr("platform.code");
		int layout = R.layout.layout_login;
		if (!StringHelper.isBlank(Cache.userProvince)
				&& Cache.userProvince.equals("GD"))
			layout = R.layout.layout_login_gd;
		this.setContentView(layout);
		this.initMobileInfo();
		initLayout();
	}

	protected void onDestroy() {
		// A UserAuthTask may still be running when the screen goes away, so any dialog it opened
		// is closed here.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initLayout() {
		userEt = (EditText) findViewById(R.id.et_account);
		passwordEt = (EditText) findViewById(R.id.et_password);
		loginBtn = (Button) findViewById(R.id.btn_login);
		remberPwdCb = (CheckBox) findViewById(R.id.cb_rember_pwd);
		// A saved login name fills the account field. The password is restored, the checkbox
		// ticked and an automatic login started only if a password was also saved and ifSwitch is
		// false.
		if (getInitParams().get("login_name") != null) {
			userEt.setText(String.valueOf(getInitParams().get("login_name")));
			if (getInitParams().get("login_pwd") != null) {
				passwordEt
						.setText(String.valueOf(getInitParams().get("login_pwd")));
				remberPwdCb.setChecked(true);
				if (!ifSwitch) {
					account = userEt.getText().toString();
					password = passwordEt.getText().toString();
					new UserAuthTask().execute("");
				}
			}
		}
		passwordEt.setOnEditorActionListener(pswOnEditorActionListener);
		loginBtn.setOnClickListener(btnLoginOnClick);
	}

	private TextView.OnEditorActionListener pswOnEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// actionId 0 is EditorInfo.IME_NULL, which the Enter key produces. The keyboard is
			// hidden first, and the delayed click gives it time to close before the login starts.
			if (actionId == 0) {
				InputMethodManager im = (InputMethodManager) passwordEt
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(
						LoginActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				loginBtn.requestFocus();
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					public void run() {
						loginBtn.performClick();
					}
				}, 500);
			}
			// Returning false leaves the editor's default handling of the action in place.
			return false;
		}
	};

	private OnClickListener btnLoginOnClick = new OnClickListener() {
		public void onClick(View v) {
			account = userEt.getText().toString();
			password = passwordEt.getText().toString();
			// The account is checked after trimming, but the password is not, so a password of
			// only spaces is sent to the server.
			if (account.trim().equals("")) {
				userEt.requestFocus();
				userEt.setError("用户名不能为空");
			} else if (password.equals("")) {
				passwordEt.requestFocus();
				passwordEt.setError("密码不能为空");
			} else {
				new UserAuthTask().execute("");
			}
		}
	};

	private class UserAuthTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button stays disabled until onPostExecute, which stops a second concurrent login
			// from the same screen.
			progressDialog = ProgressDialog.show(LoginActivity.this, "",
					"正在登录,请稍候...", true);
			loginBtn.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				resInfo = client.userAuth(account, password);
				// Success code 0 means the server accepted the credentials. initParam must run
				// first because the map below reads Cache.SID, SESSION_ID and userAccount, which
				// it sets.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					initParam();
					// 保存用户名密码
					Map<String, String> map = new HashMap<String, String>();
					map.put("sid", Cache.SID);
					map.put("sessionId", Cache.SESSION_ID);
					map.put("login_name", Cache.userAccount);
					if (remberPwdCb.isChecked()) {
						map.put("login_pwd", Cache.userPwd);
					} else {
						// Unticking "remember password" deletes any previously stored password, so
						// the next launch fills only the account.
						removeInitParams("login_pwd");
					}
					savaInitParams(map);
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including the exception initParam throws, ends as false with its
				// message shown as a toast in onPostExecute.
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// Order matters. A pending update wins over everything. A password equal to
					// the configured default then forces the change-password screen. Only
					// otherwise does toMain run.
					if (isUpdate(updVer)) {
						doUpdate();
					} else if (password.equals(Configuration.getPropertyByStr("default.pwd"))) {
						intent = new Intent(LoginActivity.this, UpdateInitPwdActivity.class);
						intent.putExtra("account", account);
						startActivityForResult(intent, UPDATE_PWD);
					} else {
						toMain();
					}
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
			} finally {
				// Runs on every path. On the doUpdate and change-password paths this leaves the
				// login screen usable when they return.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				loginBtn.setEnabled(true);
			}
		}
	}

	private void doUpdate() {
		intent = new Intent(LoginActivity.this, SoftwareUpdateActivity.class);
		intent.putExtra("updVer", updVer);
		intent.putExtra("updMsg", updMsg);
		intent.putExtra("updUrl", updUrl);
		// Request code 1 is never read back; onActivityResult branches only on the result code.
		startActivityForResult(intent, 1);
	}

	private void toMain() {
		// NMA stores the version last started. On the first login after install or a version
		// change, the guide is shown and the current version recorded; afterwards, MainActivity
		// opens directly. finish() keeps this screen out of the back stack.
		if (getInitParams().get("NMA") != null
				&& getInitParams().get("NMA").equals(getVersion())) {
			intent = new Intent(LoginActivity.this, MainActivity.class);
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("NMA", getVersion());
			savaInitParams(map);
			intent = new Intent(LoginActivity.this, GuideActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/***
	 * 初始化缓存中的变量
	 * 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void initParam() throws Exception {
		try {
			updVer = resInfo.getString("NEW_VERSION");
			updMsg = resInfo.getString("UPDATE_MSG");
			updUrl = resInfo.getString("DOWNLOAD_ADDRESS");
			// An IS_ENFORCE value of 0 sets isForceUpd, which decides in onActivityResult whether
			// cancelling the update quits the app.
			isForceUpd = resInfo.getByte("IS_ENFORCE") == 0 ? true : false;
			try {
				String size = resInfo.getString("mus");
				// "mus" is in megabytes. For example, "5" gives 5 * 1024 * 1024 = 5242880 bytes. A
				// missing or non-numeric value leaves the current limit unchanged.
				long uploadSize = Integer.parseInt(size) * 1024 * 1024;
				Cache.UPLOAD_FILE_LIMIT_SIZE = String.valueOf(uploadSize);
			} catch (Exception e) {
				// keep the default size.
			}
			List<Map<String, String>> menuMap = resInfo
					.getList("MENUS");
			Cache.menusMap = menuMap;
			Cache.SID = resInfo.getString("SID");
			Cache.userName = resInfo.getString("user_name");
			Cache.userPhone = resInfo.getString("user_phone");
			Cache.userAccount = account;
			Cache.userPwd = password;
			Cache.OA_URL = resInfo.getString("OA_URL");
			Cache.IMG_URL = resInfo.getString("fiu");
			Cache.UNREAD_URL = resInfo.getString("ura");
			Cache.ATTACHMENT_DOWNLOAD_ADDRESS = resInfo.getString("ada");
			Cache.ATTACHMENT_UPLOAD_ADDRESS = resInfo.getString("aua");
			Cache.FILE_DELETE_URL = resInfo.getString("att_da");
			Cache.DOCUMENT_DOWNLOAD_ADDRESS = resInfo.getString("dda");
			Cache.DOCUMENT_UPLOAD_ADDRESS = resInfo.getString("dua");
			Cache.PHOTO_DOWNLOAD_ADDRESS = resInfo.getString("pda");
			Cache.PHOTO_UPLOAD_ADDRESS = resInfo.getString("pua");
			Cache.OFFICE_DOWNLOAD_URL = resInfo.getString("dcda");
			Cache.ORG_ID = resInfo.getString("ORG_ID");
			Cache.ORG_DISPLAY_NAME = resInfo.getString("ORG_FULL_NAME");
			Cache.ORG_DEFAULT_LOGO = resInfo.getString("DEFAULT_ORG_LOGO");
			Cache.ORG_LOGO_URL = resInfo.getString("ORG_LOGO_DOWNLAD");
			Cache.SESSION_ID = resInfo.getString("SESSION_ID");
		} catch (Exception e) {
			e.printStackTrace();
			// Every read failure is rethrown as one generic exception, whose message
			// doInBackground shows to the user.
			throw new Exception("缓存初始化参数出错!");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode only, so results from both SoftwareUpdateActivity and
		// UpdateInitPwdActivity pass through the same switch.
		switch (resultCode) {
		// 0 is RESULT_CANCELED, for example backing out of a child screen, and it quits the app.
		case 0:
			quit(false);
			break;
		case 1000:// 取消更新
			if (isForceUpd) {// 强制更新，退出程序
				quit(false);
			} else {
				// Login already succeeded, so cancelling an optional update continues to the main
				// screen. toMain finishes this activity, and onDestroy then closes the dialog.
				progressDialog = ProgressDialog.show(LoginActivity.this, "",
						"正在登录,请稍候...", true);
				toMain();
			}
			break;
		case 1001:
			finish();
			break;
		case 1002:
			Bundle bundle = data.getExtras();
			String msg = bundle.getString("message");
			showToast(msg, Toast.LENGTH_SHORT);
			finish();
			break;
		// RESULT_OK comes back after the initial password was changed. Clearing the field makes
		// the user type the new password to log in again.
		case RESULT_OK:
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("您已经成功修改了初始密码，请重新登录")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									passwordEt.setText("");
									dialog.dismiss();
								}
							}).show();
			break;
		default:
			break;
		}
	}

	Timer tExit = new Timer();
	/**
	 * Fired two seconds after the first back press to cancel the pending exit. It also sets
	 * hasTask, so it is never scheduled again.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat from a held key. A first press arms isExit and
		// shows a hint, and a second press while it is armed quits. Every key returns false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (!isExit) {
				isExit = true;
				showToast("再按一次后退键退出!", Toast.LENGTH_SHORT);
				if (!hasTask) {
					tExit.schedule(task, 2000);
				}
			} else {
				quit(false);
			}
		}
		return false;
	}
}
