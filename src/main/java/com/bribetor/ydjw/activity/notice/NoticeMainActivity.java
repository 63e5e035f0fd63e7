/*
 * Lists the notice categories fetched from NoticeClient and opens the notice list for the category
 * the user taps. NoticeTypeAsy flattens the response into data: each top-level entry from
 * TALK_LIST is followed directly by its sub-entries from TALK_SUB, looked up by TALK_TYPE_ID, so
 * NoticeMainAdapter receives a single flat list. When no categories come back, the screen shows a
 * message and closes.
 */
package com.bribetor.ydjw.activity.notice;

import android.app.ProgressDialog;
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
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.NoticeMainAdapter;
import com.bribetor.ydjw.client.NoticeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公告主界面
 * 
 */
public class NoticeMainActivity extends BaseActivity {

	private Button optButton;
	private Button backButton;
	private ListView listView;
	private SimpleAdapter adapter;
	private NoticeMainAdapter nmAdapter;
	private NoticeClient client;
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_main);
		activity = this;
		initView();
		new NoticeTypeAsy().execute("");
	}

	private void initView() {
		// 顶部
		initTopBar("信息发布");
		listView = (ListView) findViewById(R.id.listview);

		// 点击类型进入公告列表
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Top-level and sub-entries are rows alike, so any tapped row needs TALK_TYPE_ID
				// and TALK_TYPE_NAME; toString on a missing name throws.
				Map map = (Map) parent.getItemAtPosition(position);
				intent = new Intent(activity, NoticeListActivity.class);
				intent.putExtra("NOTICETYPE", (String) map.get("TALK_TYPE_ID"));
				intent.putExtra("TITLENAME", map.get("TALK_TYPE_NAME").toString());
				activity.startActivity(intent);

			}
		});
		// 新增
		optButton = (Button) findViewById(R.id.top_btn_opt);
		optButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the add screen without type or title extras, unlike the list screen's add
				// button.
				intent = new Intent(activity, NoticeAddActivity.class);
				activity.startActivity(intent);
			}
		});

	}

	private class NoticeTypeAsy extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(NoticeMainActivity.this, "", "正在获取公告类型，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				client = new NoticeClient();
				resInfo = client.getNoticeType();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					if (resInfo != null && resInfo.getSuccess() == 0) {// 成功
						List<Map<String, String>> list = resInfo.getList("TALK_LIST");
						// TALK_SUB maps a type id to that type's sub-entries; the cast is
						// unchecked, so a differently shaped value fails only when used and is
						// caught below.
						Map<String, List<Map<String, String>>> subMap = (Map<String, List<Map<String, String>>>) resInfo
								.getData().get("TALK_SUB");
						if (list != null && list.size() > 0) {
							// For example, a list of A and B with sub-entries a1 and a2 under A
							// produces A, a1, a2, B.
							List<Map<String, String>> ls = new ArrayList<Map<String, String>>();
							for (Map<String, String> map : list) {
								ls.add(map);
								if (subMap != null && subMap.get(map.get("TALK_TYPE_ID")) != null) {
									List<Map<String, String>> ms = subMap.get(map.get("TALK_TYPE_ID"));
									for (Map<String, String> m : ms) {
										ls.add(m);
									}
								}
							}
							// Rows are appended to data rather than replacing it; the task runs
							// once, from onCreate.
							data.addAll(ls);
							nmAdapter = new NoticeMainAdapter(NoticeMainActivity.this, data);
							listView.setAdapter(nmAdapter);
						} else {
							showToast("暂无公告类型，请在PC端添加公告类型后再进行该功能的操作!", 2000);
							// Closes the screen right after the toast, because without categories
							// there is nothing to pick.
							finish();
						}
					} else {
						showToast(resInfo.getMsg(), Toast.LENGTH_LONG);
					}
				} else {
					showToast("获取公共类型出错!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast("获取公告类型出错!", 2000);
			} finally {
				// Checks for null before dismissing, because onPreExecute may not have created the
				// dialog if the task failed early.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}

}
