/*
 * Acts as a settings menu: forClick maps the tapped view's id to the screen it opens and starts
 * that screen. Most menu entries answer to two ids, a regular one and a "last" variant.
 */
package com.bribetor.ydjw.activity.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

public class SettingActivity extends BaseActivity {

	/**
	 * Every case sets this to true and nothing sets it to false, so the check in forClick always
	 * passes.
	 */
	private Boolean bIfSwitch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_setting);

		initTopBar(getResources().getString(R.string.top_title_sys_setting));
	}

	/**
	 * 处理点击事件
	 * @param v
	 */
	public void forClick(View v) {
		// Each pair of ids leads to one screen; switch user has a single id. An unlisted id
		// assigns nothing, so startActivity receives whatever the inherited intent field already
		// holds.
		switch (v.getId()) {
			case R.id.sys_settting_password:
			case R.id.sys_setting_password_last: {
				bIfSwitch = true;
				intent = new Intent(this, ModifyPasswordActivity.class);
				break;
			}
			case R.id.sys_settting_feedback:
			case R.id.sys_setting_feedback_last:
				bIfSwitch = true;
				intent = new Intent(this, FeedbackListActivity.class);
				break;
			case R.id.sys_settting_custom:
			case R.id.sys_setting_custom_last:
				bIfSwitch = true;
				intent = new Intent(this, CustomServiceActivity.class);

				break;
			case R.id.sys_setting_switch:
				bIfSwitch = true;
				intent = new Intent(this, SwitchUserActivity.class);
				break;
			case R.id.sys_settting_skin:
			case R.id.sys_setting_skin_last:
				bIfSwitch = true;
				intent = new Intent(this, SwitchSkinActivity.class);
				break;
			case R.id.sys_settting_about:
			case R.id.sys_setting_about_last:
				bIfSwitch = true;
				intent = new Intent(this, AboutActivity.class);
				break;
			case R.id.sys_settting_help:
			case R.id.sys_setting_help_last:
				bIfSwitch = true;
				intent = new Intent(this, HelpActivity.class);
				break;
		}
		if(bIfSwitch){
			startActivity(intent);				
		}
	}
}
