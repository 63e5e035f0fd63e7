/*
 * Asks the user to confirm switching accounts and shows the cached name and account. On confirm it
 * calls switchUser; cancel just closes the screen.
 */
package com.bribetor.ydjw.activity.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.LoginActivity;
import com.bribetor.ydjw.activity.R;

import org.elderen.client.ServiceManager;

/**
 * 切换用户：确认后清除当前用户缓存，回到登录页（不自动登录）
 */
public class SwitchUserActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_switch_user);
		initTopBar("切换用户");

		TextView contentTv = (TextView) findViewById(R.id.tv_content);
		contentTv.setText("当前用户：" + Cache.userName + "（" + Cache.userAccount + "）\n"
				+ "切换用户将关闭所有已打开的窗口，您确定要切换用户吗？");

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switchUser();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 清除缓存并关闭所有窗口，停止旧用户的消息推送（新用户登录时再启动），再打开登录页；ifSwitch=true 让登录页不自动登录
	 */
	private void switchUser() {
		// The order matters: the user cache is cleared first, the push service is stopped next,
		// and only then is the login page opened.
		clearUserCache();
		new ServiceManager(this).stopService();
		intent = new Intent(this, LoginActivity.class);
		intent.putExtra("ifSwitch", true);
		startActivity(intent);
		// Closing this screen means back from the login page does not return to the confirmation.
		finish();
	}
}
