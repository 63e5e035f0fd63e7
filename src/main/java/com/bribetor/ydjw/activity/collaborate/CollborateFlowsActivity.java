/*
 * Shows the handling steps of one workflow. onCreate reads workflowId and documentState from the
 * launching intent, sets up the top bar and the parent layout, then starts LoadDataTask. The task
 * creates the client and a progress dialog on the UI thread and fetches the flow list in the
 * background. On success it adds one inflated row per flow through getFlows, with one HTML text
 * block per handling record and label colours picked from the flow state. On failure it shows the
 * message and closes the screen.
 */
package com.bribetor.ydjw.activity.collaborate;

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
import com.bribetor.ydjw.client.CollborateClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 办理流程信息查看页面
 * 
 */
public class CollborateFlowsActivity extends BaseActivity{

	private LinearLayout docLayout;
	
	/**
	 * Flow maps from the response's "FLOWS" entry. The task replaces this list on success and
	 * onPostExecute reads it.
	 */
	private List<Map<String,String>> list  = new ArrayList<Map<String,String>>();
	
	private String workflowId;
	private CollborateClient client ;
	private String title;
	private String documentState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);
		workflowId = getIntent().getStringExtra("workflowId");
		documentState =getIntent().getStringExtra("documentState");
		initLayout();
		
		// doInBackground never reads the empty-string argument.
		new LoadDataTask().execute(new String[]{""});
	}
	
	private void initLayout(){
		initTopBar(getResources().getString(R.string.top_title_doc_view_flows));
		
		docLayout = (LinearLayout)findViewById(R.id.layout_doc);//父布局
	}
	
	/**
	 * 获取流程列表
	 * @param flow 流程
	 */
	private void getFlows(Map flow){
		// The row is inflated without a parent, so its layout params come from the addView call
		// with LP_FW at the end of this method.
		LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.doc_flows_item,null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView)layout.findViewById(R.id.tv_name);
		holder.state = (TextView)layout.findViewById(R.id.tv_state);
		holder.branch = (TextView)layout.findViewById(R.id.tv_branch);
		holder.dealInfo = (LinearLayout)layout.findViewById(R.id.layout_doc);
		holder.name.setText((String)flow.get("FLOW_NAME"));
		holder.state.setText((String)flow.get("FLOW_STATE"));
		holder.branch.setText((String)flow.get("FLOW_SPLIT_TYPE"));
		// Each element is a map with USER_NAME, DEAL_TIME and DEAL_STATE. One TextView per record
		// is appended to dealInfo in list order.
		List deals = (List)flow.get("FLOW_VO");//办理信息
		for(int i=0;i<deals.size();i++){
			Map msg = (Map)deals.get(i);
			StringBuffer sb = new StringBuffer();
			// Values are concatenated as they are, so a missing key prints "null". Html.fromHtml
			// turns the <hr/> and <br> markup into styled, multi-line text.
			sb.append("<hr/>")
				.append("&nbsp;&nbsp&nbsp;&nbsp;办理人： "+msg.get("USER_NAME")+" <br>")
				.append("办理时间：  "+msg.get("DEAL_TIME")+" <br>")
				.append("办理状态： "+msg.get("DEAL_STATE")+" <br>")
				.append("<hr/>");
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(sb.toString()));
			tv.setTextColor(getResources().getColor(R.color.orange));
			holder.dealInfo.addView(tv,LP_FW);
		}
		// For example, a FLOW_STATE of "办理中" gives orange for every label coloured below.
		int bgColor = getBgColor(((String)flow.get("FLOW_STATE")));
		
		//设置显示文字的颜色
		for(int i=0;i<layout.getChildCount()-1;i++){
			try{
				LinearLayout dataLayout = (LinearLayout)layout.getChildAt(i);
				TextView tv = (TextView)dataLayout.getChildAt(0);
				tv.setTextColor(bgColor);
			}catch(Exception e){
				
			}
		}
		docLayout.addView(layout,LP_FW);
	}
	
	/**
	 * 获取办理状态对应的颜色
	 * @param dealState 办理状态
	 */
	private int getBgColor(String dealState){
		// Only exact matches on these three states pick a colour. Any other state falls through to
		// the transparent colour.
		if(dealState.equals("办理完")){
			return getResources().getColor(R.color.green);
		}else if(dealState.equals("办理中")){
			return getResources().getColor(R.color.orange);
		}else if(dealState.equals("未办理")){
			return getResources().getColor(R.color.gray);
		}else{
			return getResources().getColor(R.color.transparent);
		}
	}

	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The client is created here on the UI thread, before doInBackground uses it.
			client = new CollborateClient();
			progressDialog = ProgressDialog.show(CollborateFlowsActivity.this, "", "数据加载中,请稍候...",true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {

				resInfo= client.getFlowList(workflowId,documentState);
				// A success code of 0 is the only outcome that keeps the list. Any other code
				// keeps the server's message for the toast.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					list = resInfo.getList("FLOWS");
					return true;
				} else {
					msg = resInfo.getMsg();
				}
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
					for(Map m :list){
						getFlows(m);
					}
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
					// On failure the screen closes, so the user returns to the previous screen
					// after the toast.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				finish();
			}finally{
				// The dialog is dismissed on success, on failure and after an exception.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	/**
	 * 列表框的item对象
	 *
	 */
	private class ViewHolder{
		/**
		 * Holds the views of one row only while getFlows fills it. It is not kept after that
		 * method returns.
		 */
		public TextView name;
		public TextView state;
		public TextView branch;
		public LinearLayout dealInfo;
	}
	
}
