/*
 * Shows a near-full-screen list of notification entries passed in the launching intent, with two
 * buttons that both broadcast a cleared event and close the screen. The OK button also opens the
 * app's main or login screen. The isRunning flag, read in onCreate before the callback class is
 * chosen, decides both which screen OK opens and whether OK is shown at all.
 */
package org.elderen.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bribetor.ydjw.activity.LoginActivity;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;

public class NotificationListActivity extends Activity{

	private String callbackActivityPackageName;
	private String callbackActivityClassName;
	private Boolean isRunning;
	private ListView listView;
	private ArrayList nlist;
	private SimpleAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_list);
		// Defaults to true when the extra is absent, which selects MainActivity and hides the OK
		// button.
		isRunning = getIntent().getBooleanExtra("isRunning", true);
		callbackActivityPackageName = getCallBackPackageName();
		// Must run after isRunning is set, since getCallBackClassName reads it.
		callbackActivityClassName = getCallBackClassName();
		nlist = getIntent().getParcelableArrayListExtra("NOTIFICATION_MESSAGE");
		
		initLayout();
	}
	@Override
	public void onBackPressed(){
	}
	private void initLayout(){
		Display d = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Height is 95% of the display, so a 1000-pixel-tall display gives 950; the width stays
		// full.
		p.height = (int) (d.getHeight() * 0.95);
		p.width = d.getWidth();
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.CENTER);

		listView = (ListView)findViewById(R.id.list_view);
		 
        // Keys are bound by position: ICON to iv_icon, TEXT to tv_title and TIME to tv_content.
        adapter = new SimpleAdapter(this, nlist,R.layout.list_item_simple_icon2, new String[] { "ICON", "TEXT","TIME"},
				new int[] {R.id.iv_icon, R.id.tv_title,R.id.tv_content});
        
        listView.setAdapter(adapter);
        
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		Button btnClose = (Button) findViewById(R.id.btn_clear);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearNotification();
				Intent intent = new Intent().setClassName(
						callbackActivityPackageName,
						callbackActivityClassName);
        		// Combined with CLEAR_TOP and SINGLE_TOP, this reuses an existing instance of the
        		// target instead of stacking a new copy.
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearNotification();
			}
		});
		
		// OK is shown only when isRunning is false, which is when it opens LoginActivity.
		btnOk.setVisibility(isRunning ? View.GONE : View.VISIBLE);
	}
	private void clearNotification() {
		sendBroadcast(new Intent(
				"org.elderen.client.NOTIFICATION_CLEARED"));
		finish();
	}
	private String getCallBackPackageName(){
		return getPackageName();
	}
	private String getCallBackClassName(){
		return isRunning ?
				 MainActivity.class.getName(): LoginActivity.class.getName();
	}
}
