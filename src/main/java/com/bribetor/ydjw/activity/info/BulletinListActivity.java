/*
 * Loads the bulletin list for the bulletin type passed in the launching intent, in a background
 * task. If the type or the "limitandauthority" extra is empty, it shows a toast and closes.
 * Otherwise the task shows a progress dialog and calls BulletinClient with the type and the title
 * filter. On failure it stores the server or exception message in msg, and it dismisses the dialog
 * when done. progressDialog and resInfo are inherited fields that the outer activity and the task
 * share.
 */
package com.bribetor.ydjw.activity.info;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.BulletinClient;

public class BulletinListActivity extends BaseActivity {

	private String msg;
	private String limitandauthority = "";
	private String bulletinType = "";
	private BulletinClient bulletinClient = new BulletinClient();
	/**
	 * Passed to getBulletinList as the title filter; it is never reassigned in this class, so
	 * every request sends the empty string.
	 */
	private String bulletinTitle = "";
	private String defaultSort = "所有公告";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_bulletin_list);
		bulletinType = getIntent().getStringExtra("bulletinType");
		limitandauthority = getIntent().getStringExtra("limitandauthority");
		// An empty value in either extra counts as a bad launch, and the screen closes before any
		// request is made.
		if (bulletinType.equals("") || limitandauthority.equals("")) {
			showToast("参数传递错误", 2000);
			finish();
		} else {
			new BulletinListAsync().execute("");
		}
	}

	/**
	 * 页面数据加载异步类
	 */
	private class BulletinListAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(BulletinListActivity.this, "",
					"正在获取电子公告列表，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = bulletinClient.getBulletinList(bulletinType,bulletinTitle);
				// A success code of 0 marks a good response; any other code leaves the server's
				// message in msg.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null)
				progressDialog.dismiss();
		}

	}
}
