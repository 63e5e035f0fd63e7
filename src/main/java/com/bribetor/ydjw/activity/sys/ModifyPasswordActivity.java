/*
 * Lets the signed-in user change their password. savePassword checks the three form fields, and
 * only when every check passes does MyAsyntask send the old and new password through SysClient off
 * the main thread. On success the new password goes into Cache and the saved init params before
 * the activity finishes; on failure the server or exception message is toasted and the form
 * cleared. A second task can instead fetch a CHOOSE_STATE value that either shows the form or is
 * loaded as a URL in a WebView. The flag it sets also decides whether leaving shows a re-login
 * reminder.
 */
package com.bribetor.ydjw.activity.sys;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.SysClient;

import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordActivity extends BaseActivity{

	private EditText password_oldET;
	private EditText password_newET;
	private EditText password_confirmET;
	private String password_old;
	private String password_new;
	private String password_confirm;
	private LinearLayout tableLayout;
	private String preUsername;
	private String prePwd;
	private String msg;
	private String flag="";
	private ProgressDialog progress;
	private WebView webView;
	private Button topOptButton;
	private SysClient sysClient;
	
	/**
	 * Message 0 shows and message 1 hides progress. progress is only assigned in
	 * ModifyPasswordAsync's WebView branch, which is also the only sender of message 1.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progress.show();
				break;
			case 1:
				progress.hide();
				break;
			default:
				break;
			}
			super.handleMessage(msg);			
		}
	};
	
	/**
	 * One client per activity instance, shared by both background tasks.
	 */
	public ModifyPasswordActivity(){
		this.sysClient = new SysClient();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.sys_modify_password);
		webView = (WebView)findViewById(R.id.wv_modify_psw);
		tableLayout = (LinearLayout)findViewById(R.id.password_tl);
		((TextView)findViewById(R.id.top_title)).setText("修改密码");
		
		password_oldET = (EditText)findViewById(R.id.password_old);
		password_newET = (EditText)findViewById(R.id.password_new);
		password_confirmET = (EditText)findViewById(R.id.password_confirm);
		initTopBar(getResources().getString(R.string.top_title_sys_password));
		init();
	}

	private void init(){
		
		// Snapshots of the cached credentials; preUsername is what gets written back after a
		// successful change.
		prePwd = Cache.userPwd;
		preUsername = Cache.userName;
		tableLayout.setVisibility(View.VISIBLE);
		topOptButton = (Button)findViewById(R.id.password_btn);
		topOptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					savePassword();
				}
		});
		
	}
	
	/**
	 * 修改密码界面重置
	 */
	public void resetPassword(){
		
		password_oldET.setText("");
		password_newET.setText("");
		password_confirmET.setText("");
		
		password_oldET.requestFocus();
	}
	
	/**
	 * 保存密码修改
	 */
	public void savePassword(){
		
		password_old = password_oldET.getText().toString();
		password_new = password_newET.getText().toString();
		password_confirm = password_confirmET.getText().toString();
		
		// Checks run in a fixed order and only the first failing one reports. For example, old
		// blank, new "abc" and confirm "abc" stop at the old-password error and never reach the
		// length check.
		if(password_old.equals("") && password_new.equals("") && password_confirm.equals("")){
			if(password_oldET.isFocusable()){
				password_newET.requestFocus();
			}
			password_oldET.requestFocus();
			password_oldET.setError("原密码不能为空");
		}else if(password_old.trim().equals("")){
			if(password_oldET.isFocusable()){
				password_newET.requestFocus();
			}
			password_oldET.requestFocus();
			password_oldET.setError("原密码不能为空");
		}else if (password_new.equals("")) {
			if(password_newET.isFocusable()){
				password_oldET.requestFocus();
			}
			password_newET.requestFocus();
			password_newET.setError("新密码不能为空");
		}else if(password_confirm.equals("")){
			
			if(password_confirmET.isFocusable()){
				password_newET.requestFocus();
			}
			password_confirmET.requestFocus();
			password_confirmET.setError("确认密码不能为空！");
		}
		else if(password_new.trim().equals("")){
			
			if(password_newET.isFocusable()){
				password_confirmET.requestFocus();
			}
			password_newET.requestFocus();
			password_newET.setError("新密码不能为空格！");
		}
		else if(password_new.trim().equals(Configuration.getPropertyByStr("default.pwd"))){
			if(password_newET.isFocusable()){
				password_confirmET.requestFocus();
			}
			password_newET.requestFocus();
			password_newET.setError("新密码不能为123456！");
		}
		else if(!(password_new.length()>=6&&password_new.length()<=14)){
			if(password_newET.isFocusable()){
				password_confirmET.requestFocus();
			}
			password_newET.requestFocus();
			password_newET.setError("密码长度不能小于6，大于14！");
		}
		else if(!password_confirm.equals(password_new)){
			if(password_newET.isFocusable()){
				password_confirmET.requestFocus();
			}
			password_newET.requestFocus();
			password_newET.setError("新密码和确认密码不一致！");
			password_confirmET.setText("");
			password_newET.setText("");
			
		} else{
			
			// The task reads password_old and password_new from the fields set above, not from
			// this argument.
			new MyAsyntask().execute("");
		}
	}
	
	/**
	 * The password-change request. The pre and post steps run on the main thread, while
	 * doInBackground calls the server.
	 */
	private class MyAsyntask extends AsyncTask<String, Integer , Boolean>{

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ModifyPasswordActivity.this, "", "正在修改登录密码，请稍候...",
			        true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			try {
				// Success means a non-null response with success code 0. Any other code copies the
				// response message into msg for the toast. A null response lands in the catch, so
				// msg then holds that exception's message.
				resInfo = sysClient.modifyPassword(password_old,password_new);
				if(resInfo != null && resInfo.getSuccess()== 0){
					return true;
				}else{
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
				if(result){
					// Login name and new password are stored again only if the saved params
					// already hold an entry keyed by the cached user name's value.
					if(getInitParams().get(Cache.userName) != null){
						Map<String, String> userNameMap = new HashMap<String, String>();
						userNameMap.put("login_name", preUsername);
						userNameMap.put("login_pwd", password_newET.getText().toString());
						savaInitParams(userNameMap);
					}		
					Cache.userName = preUsername;
					// The field still holds the new password here, because the form is cleared
					// only further down.
					Cache.userPwd = password_newET.getText().toString();
					showToast("密码修改成功!", 2000);
					// Session id and new password are saved whether or not the block above ran.
					Map<String, String> map = new HashMap<String, String>();
					map.put("sessionId", Cache.SESSION_ID);
					map.put("login_pwd", Cache.userPwd);
					savaInitParams(map);
					password_oldET.setText("");
					password_newET.setText("");
					password_confirmET.setText("");
					
					ModifyPasswordActivity.this.finish();
				}else{
					showToast(msg, 2000);
					password_oldET.setText("");
					password_newET.setText("");
					password_confirmET.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			}finally{
				// In finally, so the dialog closes on success, on failure and on any exception in
				// the branches above.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Decides how the page is shown from the server's CHOOSE_STATE. The value "nma" wires the form
	 * the same way init does; any other value is treated as a URL and loaded in the WebView.
	 */
	private class ModifyPasswordAsync extends AsyncTask<String, Integer, Boolean>{
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ModifyPasswordActivity.this, "", "正在加载页面，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			try {
				resInfo = sysClient.getModifyPasswordResponse();
				if(resInfo != null && resInfo.getSuccess()== 0){
					return true;
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result){
					// Kept in the field because back and forClick test it to decide on the
					// re-login reminder.
					flag = resInfo.getString("CHOOSE_STATE");
					if(flag.equals("nma")){
						prePwd = Cache.userPwd;
						preUsername = Cache.userName;
						tableLayout.setVisibility(View.VISIBLE);
				        topOptButton = (Button)findViewById(R.id.password_btn);
						topOptButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
									savePassword();
								}
						});
						
					} else{
						webView.setVisibility(View.VISIBLE);
						progress = new ProgressDialog(ModifyPasswordActivity.this);
						progress.setMessage("页面载入中，请稍候...");
						progress.show();
						WebSettings webSettings = webView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						webView.setWebChromeClient(new WebChromeClient(){
							@Override
							public void onProgressChanged(WebView view,
									int newProgress) {
								if(newProgress==100){
									handler.sendEmptyMessage(1);
								}
								super.onProgressChanged(view, newProgress);
							}
						});
						// Followed links load inside this same WebView rather than being handed
						// off elsewhere.
						webView.setWebViewClient(new WebViewClient(){
							
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        		view.loadUrl(url);
								return true;
							}
						});			 			
			 			webView.loadUrl(flag);
					}
				}
				else{
					// Without a usable response the screen closes after the toast.
					showToast("获取用户信息失败!", 2000);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
				finish();
			} finally{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
		
	}
	
	public  boolean onKeyDown(int keyCode,KeyEvent event){
		
		boolean handled = false;
		// Only the first back event is consumed; held-key repeats go to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			
			back();
			handled = true;
		}
		else{
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	private void back() {
		// The reminder appears only when flag holds a URL set by ModifyPasswordAsync. While flag
		// is empty or "nma", the activity just finishes.
		if(!flag.equals("nma") && !flag.equals("")){
			showToast("温馨提示：如果您成功修改了密码，在您下次登录时，需要重新输入新密码!",4000);
		}
		finish();
	}

	/**
	 * 返回点击事件
	 * @param v
	 */
	public void forClick(View v) {
		if (v.getId() == R.id.top_btn_back) {
			// Posted to the handler, so the toast and finish run after the click callback returns.
			handler.post(new Runnable() {
				public void run() {
					if(!flag.equals("nma") && !flag.equals("")){
						showToast("温馨提示：如果您成功修改了密码，在您下次登录时，需要重新输入新密码!",4000);
					}
					finish();
				}
			});
		}
	}
	
}
