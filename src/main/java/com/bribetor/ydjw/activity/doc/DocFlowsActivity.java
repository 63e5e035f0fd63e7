/*
 * Shows the flow history of one document. LoadDataTask fetches the flows for the document id, kind
 * and type passed in the intent, and onPostExecute hands each flow map to getFlows. getFlows
 * inflates one item per flow with its name, state and split type, adds one orange HTML text block
 * per handling record in FLOW_VO, recolors the item's labels by flow state, and appends the item
 * to docLayout. Any load or render failure shows a toast and closes the screen.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.DocClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公文流转 详细信息页面
 * 
 *
 */
public class DocFlowsActivity extends BaseActivity {

	private LinearLayout docLayout;
	/**
	 * Starts empty and is replaced by the server's FLOWS list after a successful load.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	private String docId, docKind, docType, title;
	private DocClient client;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);
		docId = getIntent().getStringExtra("docId");
		docKind = getIntent().getStringExtra("docKind");
		docType = getIntent().getStringExtra("docType");
		initLayout();
		new LoadDataTask().execute("");
	}

	private void initLayout() {
		initTopBar(getResources().getString(R.string.top_title_doc_view_flows));
		docLayout = (LinearLayout) findViewById(R.id.layout_doc);
	}

	/**
	 * Renders one flow map; FLOW_VO must be a list whose elements are maps holding USER_NAME,
	 * DEAL_TIME and DEAL_STATE.
	 */
	private void getFlows(Map m) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.doc_flows_item, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.tv_name);
		holder.state = (TextView) view.findViewById(R.id.tv_state);
		holder.branch = (TextView) view.findViewById(R.id.tv_branch);
		holder.dealInfo = (LinearLayout) view.findViewById(R.id.layout_doc);

		holder.name.setText((String) m.get("FLOW_NAME"));
		holder.state.setText((String) m.get("FLOW_STATE"));
		holder.branch.setText((String) m.get("FLOW_SPLIT_TYPE"));

		// 添加环节办理信息
		List vo = (List) m.get("FLOW_VO");
		for (int i = 0; i < vo.size(); i++) {
			Map msg = (Map) vo.get(i);
			StringBuffer sb = new StringBuffer();
			// Each record becomes an HTML fragment with the handler, deal time and deal state on
			// separate lines between horizontal rules, rendered through Html.fromHtml.
			sb.append("<hr/>").append("&nbsp;&nbsp&nbsp;&nbsp;办理人： " + msg.get("USER_NAME") + " <br>").append("办理时间：  " + msg.get("DEAL_TIME") + " <br>").append("办理状态： " + msg.get("DEAL_STATE") + " <br>").append("<hr/>");
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(sb.toString()));
			tv.setTextColor(getResources().getColor(R.color.orange));
			holder.dealInfo.addView(tv, LP_FW);
		}

		// 设置已办理背景
		int bgColor = getBgColor((String) m.get("FLOW_STATE"));
		// Recolors the first TextView of every child layout except the last; a child of another
		// shape throws, and the empty catch skips it.
		for (int i = 0; i < view.getChildCount() - 1; i++) {
			try {
				LinearLayout l = (LinearLayout) view.getChildAt(i);
				TextView tv = (TextView) l.getChildAt(0);
				tv.setTextColor(bgColor);
			} catch (Exception e) {

			}

		}

		docLayout.addView(view, LP_FW);
	}

	/**
	 * 判断背景颜色
	 */
	private int getBgColor(String dealState) {
		return dealState.equals("办理完") ? getResources().getColor(R.color.green) : (dealState.equals("办理中") ? getResources().getColor(R.color.orange) : (dealState.equals("未办理") ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.transparent)));
	}

	/**
	 * 加载数据,处理类
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The client is created here on the UI thread, before doInBackground uses it.
			client = new DocClient();
			progressDialog = ProgressDialog.show(DocFlowsActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getFlowList(docId, docKind, docType);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					list = resInfo.getList("FLOWS");
					return true;
				}
				msg = resInfo.getMsg();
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
				if (result) {
					// Flows are appended in the order the server returns them.
					for (Map m : list) {
						getFlows(m);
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
				// 解除Loading遮罩
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}

	/**
	 * 数据存取对象
	 * 
	 * 
	 */
	private class ViewHolder {
		/**
		 * Used only inside getFlows for a single item and never stored as a tag, so it lives only
		 * as long as that call.
		 */
		public TextView name, state, branch;
		public LinearLayout dealInfo;
	}
}
