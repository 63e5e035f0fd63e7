/*
 * Loads collaboration templates from the server on a background thread, sorts them into five
 * category lists, then binds each list to its grid. onCreate finds the views through initLayout
 * and then starts CollTemTask. The task fills the lists in doInBackground through initItem, and
 * onPostExecute then calls updateUI on the UI thread, so the lists are written before they are
 * read. If the response is not a success or a call throws, the message is shown as a toast and the
 * screen closes.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.bribetor.components.MyGridView;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.CollborateAdapter;
import com.bribetor.ydjw.client.CollborateClient;
import com.bribetor.ydjw.domain.CollborateModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 模块列表
 *
 */
public class CollborateMainActivity extends BaseActivity {
	/**
	 * Each list holds the CollborateModule entries for one category key: initItem appends to it
	 * and updateUI reads it. Nothing here clears the lists, so entries would pile up across task
	 * runs, but onCreate starts only one run.
	 */
	private List<CollborateModule> kqList = new ArrayList<CollborateModule>();
	private List<CollborateModule> rsList = new ArrayList<CollborateModule>();
	private List<CollborateModule> cwbxList = new ArrayList<CollborateModule>();
	private List<CollborateModule> xzbgList = new ArrayList<CollborateModule>();
	private List<CollborateModule> zdyList = new ArrayList<CollborateModule>();

	private MyGridView kqGridView;
	private MyGridView rsGridView;
	private MyGridView cwbxGridView;
	private MyGridView xzbgGridView;
	private MyGridView zdyGridView;

	/**
	 * Each container row is made visible only after its grid has an adapter.
	 */
	private LinearLayout kqLiner;
	private LinearLayout rsLiner;
	private LinearLayout cwbxLiner;
	private LinearLayout xzbgLiner;
	private LinearLayout zdyLiner;

	/**
	 * One client instance serves the background task for the life of the activity.
	 */
	private CollborateClient collClient = new CollborateClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws once the content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_collborate_main);
		initLayout();
		// doInBackground ignores the string argument.
		new CollTemTask().execute("");
	}

	/**
	 * 布局初始化
	 */
	public void initLayout() {
		initTopBar("审批");
		kqGridView = (MyGridView) findViewById(R.id.kqgridview);
		rsGridView = (MyGridView) findViewById(R.id.rsgridview);
		cwbxGridView = (MyGridView) findViewById(R.id.cwbxgridview);
		xzbgGridView = (MyGridView) findViewById(R.id.xzbggridview);
		zdyGridView = (MyGridView) findViewById(R.id.zdygridview);
		kqLiner = (LinearLayout) findViewById(R.id.kqLiner);
		rsLiner = (LinearLayout) findViewById(R.id.rsLiner);
		cwbxLiner = (LinearLayout) findViewById(R.id.cwbxLiner);
		xzbgLiner = (LinearLayout) findViewById(R.id.xzbgLiner);
		zdyLiner = (LinearLayout) findViewById(R.id.zdyLiner);
		initGrid();
	}

	/**
	 * 初始项
	 * 
	 * @param type
	 * @param data
	 */
	private void initItem(String type, List<Map<String, String>> data) {
		// A null or empty category list leaves the target list unchanged.
		if (data == null || data.size() <= 0)
			return;
		for (Map<String, String> map : data) {
			// Each row map supplies the type, name and icon keys; a missing key gives a null field
			// in the model.
			CollborateModule model = new CollborateModule(map.get("DOCUMENT_TEM_TYPE"), map.get("DOCUMENT_TEM_NAME"),
					map.get("MOA_ICON"));
			// type picks the destination list. For example, "TEM_TYPE_RS" with three rows adds
			// three models to rsList, while an unknown key builds models but adds none of them.
			if (type.equals("TEM_TYPE_KQ")) {
				kqList.add(model);
			} else if (type.equals("TEM_TYPE_RS")) {
				rsList.add(model);
			} else if (type.equals("TEM_TYPE_CWBX")) {
				cwbxList.add(model);
			} else if (type.equals("TEM_TYPE_XZ")) {
				xzbgList.add(model);
			} else if (type.equals("TEM_TYPE_ZDY")) {
				zdyList.add(model);
			}
		}
	}

	/**
	 * UI更新
	 */
	private void updateUI() {
		// The first four categories are always bound and shown, even when their list is empty.
		// height and width are inherited fields passed straight to the adapter.
		CollborateAdapter kqModelsAdapter = new CollborateAdapter(CollborateMainActivity.this, kqList, height, width);
		CollborateAdapter rsModelsAdapter = new CollborateAdapter(CollborateMainActivity.this, rsList, height, width);
		CollborateAdapter cwbxModelsAdapter = new CollborateAdapter(CollborateMainActivity.this, cwbxList, height, width);
		CollborateAdapter xzbgModelsAdapter = new CollborateAdapter(CollborateMainActivity.this, xzbgList, height, width);
		kqGridView.setAdapter(kqModelsAdapter);
		rsGridView.setAdapter(rsModelsAdapter);
		cwbxGridView.setAdapter(cwbxModelsAdapter);
		xzbgGridView.setAdapter(xzbgModelsAdapter);
		kqLiner.setVisibility(View.VISIBLE);
		rsLiner.setVisibility(View.VISIBLE);
		cwbxLiner.setVisibility(View.VISIBLE);
		xzbgLiner.setVisibility(View.VISIBLE);

		// The zdy section is shown only when it has entries; otherwise it keeps the visibility set
		// in the layout.
		if (zdyList.size() > 0) {
			CollborateAdapter zdyModelsAdapter = new CollborateAdapter(CollborateMainActivity.this, zdyList, height,
					width);
			zdyGridView.setAdapter(zdyModelsAdapter);
			zdyLiner.setVisibility(View.VISIBLE);
			zdyGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 协作模板查询
	 *
	 */
	private class CollTemTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			// The indeterminate dialog is kept in an inherited field so onPostExecute can dismiss
			// it.
			progressDialog = ProgressDialog.show(CollborateMainActivity.this, "", "数据获取中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// Runs off the UI thread; a success code of 0 counts as success.
				resInfo = collClient.getCollborateTemList();
				if (null != resInfo && resInfo.getSuccess() == 0) {
					// Each category key is used both to look up the server list and to choose the
					// local list.
					initItem("TEM_TYPE_KQ", resInfo.getList("TEM_TYPE_KQ"));
					initItem("TEM_TYPE_RS", resInfo.getList("TEM_TYPE_RS"));
					initItem("TEM_TYPE_CWBX", resInfo.getList("TEM_TYPE_CWBX"));
					initItem("TEM_TYPE_XZ", resInfo.getList("TEM_TYPE_XZ"));
					initItem("TEM_TYPE_ZDY", resInfo.getList("TEM_TYPE_ZDY"));
					return true;
				} else {
					// msg carries the server's message to onPostExecute for the toast.
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				if (success) {
					updateUI();
				} else {
					showToast(msg, 2000);
					// A failed load leaves nothing to show, so the screen closes after the toast.
					CollborateMainActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally {
				// The finally block dismisses the dialog even when updateUI throws.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
