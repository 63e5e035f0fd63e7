/*
 * Shows a help page read from the bundled help.html asset in a WebView, with a progress dialog
 * covering the load. onCreate builds the dialog and posts message 0 so the handler shows it, then
 * init starts loading the page. The WebChromeClient posts message 1 when progress reaches full,
 * and the same handler dismisses the dialog. A first back-key press destroys the WebView before
 * the activity finishes.
 */
package com.bribetor.ydjw.activity.sys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

/**
 * 帮助说明页面
 */
public class HelpActivity extends BaseActivity {

	private WebSettings webSettings;
	private WebView helpWV;
	
	/**
	 * Message 0 shows and message 1 dismisses the inherited progressDialog; any other code does
	 * nothing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.show();
				break;
			case 1:
				progressDialog.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_help);

		initTopBar("帮助");

		helpWV = (WebView) findViewById(R.id.wvhelp);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在载入页面，请稍候...");
		// Queued rather than shown directly. The dialog must already exist from the line above
		// when the handler runs.
		handler.sendEmptyMessage(0);
		init();
	}


	private void init() {

		try {
			webSettings = helpWV.getSettings();
			webSettings.setJavaScriptEnabled(true);
			helpWV.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Only the 100 mark dismisses the dialog; intermediate values leave it
					// showing.
					if (newProgress == 100) {
						handler.sendEmptyMessage(1);
					}
					super.onProgressChanged(view, newProgress);
				}
			});
			String content = getFromAssets("help.html");
			// Empty base and history URLs; a failure reading the asset is only printed by the
			// catch below and never reported to the user.
			helpWV.loadDataWithBaseURL("", content, "text/html", Constants.CHAR_SET, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		// Only the first back event is consumed here; repeats from a held key go to the
		// superclass. The WebView is hidden and destroyed before finish.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			helpWV.setVisibility(View.GONE);
			helpWV.destroy();
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
