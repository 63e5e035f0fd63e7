/*
 * Shows the about screen, appending the value from getVersion to the text already in the layout's
 * content view, under a top bar titled from resources.
 */
package com.bribetor.ydjw.activity.sys;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;

public class AboutActivity extends BaseActivity {

	private TextView versionTextView;   //显示当前版本TextView
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sys_about);
		versionTextView = (TextView) findViewById(R.id.tvAboutContent);
		// Appended rather than set, so the layout's own text stays and the version follows three
		// spaces.
		versionTextView.append("   " + getVersion());
		initTopBar(getResources().getString(R.string.top_title_sys_about));
	}
}
