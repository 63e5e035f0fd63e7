/*
 * Shows a swipeable row of banner views tied to a circle page indicator, and holds a background
 * task that fetches a list through RecomClient. onCreate builds five ImageViews into listViews,
 * and initView wraps them in ViewFlowAdapter and gives the adapter and the indicator to the
 * ViewFlow. RecentListAsy shares the activity's progressDialog and resInfo fields: it fills
 * resInfo from the background thread and dismisses the dialog when it finishes.
 */
package com.bribetor.ydjw.activity.recommend;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.RecomClient;

import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class RecomListActivity extends BaseActivity {

	private RecomClient client;
	// viewFlow 所需变量
	private ViewFlow mViewFlow;

	private CircleFlowIndicator mInDic;

	private ListView listView;
	private ViewFlowAdapter adapter;
	private List<View> listViews = new ArrayList<View>();// 广告图片集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, otherwise the platform
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recom_list);
		// This field is set before the loop below because each ImageView is built with it as its
		// context.
		activity = this;// 注意为每个 Activity 设置 activity
		
		// Five views with the same button background make up the pages the ViewFlow swipes
		// through.
		for (int i = 0; i < 5; i++) {
			ImageView iv = new ImageView(activity);
			iv.setBackgroundResource(R.drawable.bg_btn_blue_long);
			this.listViews.add(iv);
		}
		initView();
		client = new RecomClient();
	}
	
	private void initView() {
		mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
		mInDic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		listView = (ListView)this.findViewById(R.id.listview);
		// The adapter keeps a reference to listViews itself, so its page count follows that list's
		// size.
		adapter = new ViewFlowAdapter(this.listViews);
		mViewFlow.setAdapter(adapter);
		mViewFlow.setFlowIndicator(mInDic);
		
	}
	/**
	 * Shows a progress dialog, then calls client.getList off the UI thread into resInfo, and
	 * reports true or false by whether the call threw.
	 */
	private class RecentListAsy extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(RecomListActivity.this.activity, "", "正在获取运用推荐列表,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo=client.getList();
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				result.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissed in finally so the dialog closes even when handling the result throws.
				progressDialog.dismiss();
			}
		}
	}
	private class ViewFlowAdapter extends BaseAdapter{
		private List<View> mList;
		public ViewFlowAdapter(List<View> listViews){
			this.mList = listViews;
		}
		@Override
		public int getCount() {
			return this.mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return this.mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// Returns the stored view itself and ignores the recycled view, so each page is always
			// the same ImageView instance.
			return this.mList.get(arg0);
		}
		
	}
}
