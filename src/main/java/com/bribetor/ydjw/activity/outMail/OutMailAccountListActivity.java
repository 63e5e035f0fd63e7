/*
 * Loads the mail accounts from OutMailClient on a background task and shows them in a list, with a
 * top-bar button that opens the account-add screen. The adapter and the task share the same data
 * list, so the task appends its results and then notifies the adapter. Tapping a row opens
 * OutMailListActivity with that row's MAIL_ACCOUNT_ID. The load runs only from onCreate, so an
 * account added on the add screen appears here only when this screen is created again.
 */
package com.bribetor.ydjw.activity.outMail;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.OutMailAdapter;
import com.bribetor.ydjw.client.OutMailClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutMailAccountListActivity extends BaseActivity {

	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static Activity account_list_activity;
	private OutMailClient client;
	/**
	 * Backing list shared with the adapter; each row is a map that at least carries
	 * MAIL_ACCOUNT_ID for the click handler.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private OutMailAdapter adapter;
	private ListView listView;
	private Button queryBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_out_account_list);
		// Must be set before initView, which builds the adapter and the row-click intent from
		// activity.
		activity = this;

		initView();
		account_list_activity = this;
		new AccountListAsy().execute("");

	}

	private void initView() {
		initTopBar("邮箱账户列表");
		listView = (ListView) findViewById(R.id.listview);

		adapter = new OutMailAdapter(activity, data);
		listView.setAdapter(adapter);

		// 监听
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);
				intent = new Intent(activity, OutMailListActivity.class);
				intent.putExtra("MAIL_ACCOUNT_ID", map.get("MAIL_ACCOUNT_ID"));
				activity.startActivity(intent);
			}

		});

		queryBtn = (Button) findViewById(R.id.top_btn_opt);
		queryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OutMailAccountListActivity.this,
						OutMailAccountAddActivity.class);
				startActivity(intent);
			}

		});
	}

	private class AccountListAsy extends AsyncTask<String, Integer, Boolean> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = true;

			try {
				// The client is created on the worker thread; any exception makes the result
				// false, and the post step then shows the generic error toast.
				client = new OutMailClient();

				resInfo = client.getAccountList();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			return success;
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				// A success code of 0 means the call worked; any other code, or a null response,
				// shows the server message or the fallback text instead.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					List<Map<String, String>> ls = resInfo
							.getList("MAIL_ACCOUNT_LIST");
					if (ls != null && ls.size() > 0) {
						data.addAll(ls);
						adapter.notifyDataSetChanged();
					} else {
						showToast("无账户列表", Toast.LENGTH_LONG);
					}
				} else {
					showToast(resInfo != null ? resInfo.getMsg() : "外部邮件账户列表获取出错!", Toast.LENGTH_LONG);
				}
			} else {
				showToast("外部邮件账户列表获取出错!", Toast.LENGTH_LONG);
			}

		}
	}
}
