/*
 * Shows the signing opinions recorded on one document as a vertical stack of rows. onCreate reads
 * docId, docKind and docType from the intent, sets the top bar and starts LoadDataTask. That task
 * fetches the SIGNS list from DocClient in the background, then inflates one row per entry through
 * getOption on the UI thread. The screen closes itself when the request fails or returns no
 * entries.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.DocClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocOptionActivity extends BaseActivity {

	private String title;
	private LinearLayout docLayout;
	/**
	 * Replaced wholesale by the task's result, which may be null; onPostExecute checks for that
	 * before reading it.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private DocClient client;
	private String docId, docKind, docType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doc_flows);
        // 取得参数
        docId = this.getIntent().getStringExtra("docId");
        docKind = this.getIntent().getStringExtra("docKind");
        docType = this.getIntent().getStringExtra("docType");
        // 初始化
        initLayout();
        // The string argument is not read by the task.
        new LoadDataTask().execute("");
    }
    
	private void initLayout() {
		// 初始化topbar
		initTopBar(this.getResources().getString(R.string.top_title_doc_view_options));
		docLayout = (LinearLayout) findViewById(R.id.layout_doc);
	}
	
	private void initTitle() {
		if (docKind.equals(Constants.DOC_KIND_IN)) // 收文
			title = docType.equals(Constants.DOC_TYPE_PADDING) ? this.getResources().getString(R.string.top_title_doc_in_padding) : this.getResources().getString(R.string.top_title_doc_in_sended);
		else // 发文
			title = docType.equals(Constants.DOC_TYPE_PADDING) ? this.getResources().getString(R.string.top_title_doc_out_padding) : this.getResources().getString(R.string.top_title_doc_out_sended);
		initTopBar(title);
	}

	/**
	 * Inflates a new row on every call and appends it at full width below the earlier ones, so
	 * rows appear in the order of the SIGNS list; each text comes from a SIGN_ key of the map.
	 */
	private void getOption(Map<String, String> opMap) {
		LinearLayout convertView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.doc_options_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) convertView.findViewById(R.id.tv_name);
		holder.user = (TextView) convertView.findViewById(R.id.tv_user);
		holder.time = (TextView) convertView.findViewById(R.id.tv_time);
		holder.type = (TextView) convertView.findViewById(R.id.tv_type);
		holder.option = (TextView) convertView.findViewById(R.id.tv_option);
		holder.name.setText(opMap.get("SIGN_TASK_NAME"));
		holder.user.setText(opMap.get("SIGN_USER_NAME"));
		holder.time.setText(opMap.get("SIGN_TIME"));
		holder.type.setText(opMap.get("SIGN_TYPE"));
		holder.option.setText(opMap.get("SIGN_OPIONION"));
		docLayout.addView(convertView, LP_FW);
	}

	/**
	 * Used only as a local grouping inside getOption and never attached to the row view.
	 */
	private class ViewHolder {
		public TextView name, option, user, time, type;
	}

	/**
	 * @ClassName LoadDataTask
	 * @Description 数据加载异步任务,并进行业务处理与UI显示
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The client is created on the UI thread before doInBackground uses it.
			client = new DocClient();
			progressDialog = ProgressDialog.show(DocOptionActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String ... params) {
			try {
				// 获取数据
				resInfo = client.getOpinionList(docId, docKind, docType);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					list = resInfo.getList("SIGNS");
					return true;
				} else msg = resInfo.getMsg();
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) { // 刷新LISTVIEW
					// A null or empty list both count as having no opinions, and the screen closes
					// after the notice.
					if (list != null && list.size() > 0) {
						for (Map<String, String> map : list)
							getOption(map);
					} else {
						showToast("暂无意见", 2000);
						finish();
					}
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				finish();
			} finally {
				// The dialog is dismissed in finally, so it also closes on the paths that finish
				// the activity or catch an exception.
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
	}
}
