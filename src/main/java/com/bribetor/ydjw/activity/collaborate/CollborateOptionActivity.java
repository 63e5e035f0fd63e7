/*
 * Shows the handling opinions for one document. The document's docId and docType come from the
 * launching Intent, LoadDataTask fetches its sign records, and one inflated row per record is
 * appended to docLayout. The background step stores the records in the shared list field, and
 * onPostExecute walks that list on the UI thread through getOption. A missing or empty list shows
 * a toast and closes the activity. That includes a failed request, because list keeps its initial
 * empty value.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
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
 * 办理意见
 *
 */
public class CollborateOptionActivity extends BaseActivity{
	
	private CollborateClient client;
	/**
	 * Starts empty and is replaced by the server's SIGNS list only on success.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>();
	private String docId;
	private String docType;
	private String title;
	private LinearLayout docLayout;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);
        // Both extras are passed to the client unchecked.
        docId = getIntent().getStringExtra("docId");
        docType = getIntent().getStringExtra("docType");
        initLayout();
        new LoadDataTask().execute("");
	}
	
	private void initLayout(){
		initTopBar(getResources().getString(R.string.top_title_doc_view_options));
		docLayout = (LinearLayout)findViewById(R.id.layout_doc);
	}
	
	private void initTitle(){
		initTopBar("办理意见");
	}

	@SuppressWarnings("rawtypes")
	private void getOption(Map sign){
		// The row is inflated without a parent, so its layout params come from LP_FW at addView.
		LinearLayout ll = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.doc_options_item, null);
		ViewHolder holder  = new ViewHolder();
		holder.name = (TextView)ll.findViewById(R.id.tv_name);
		holder.user = (TextView)ll.findViewById(R.id.tv_user);
		holder.time = (TextView)ll.findViewById(R.id.tv_time);
		holder.type = (TextView)ll.findViewById(R.id.tv_type);
		holder.option = (TextView)ll.findViewById(R.id.tv_option);
		holder.name.setText((String)sign.get("SIGN_TASK_NAME"));
		holder.user.setText((String)sign.get("SIGN_USER_NAME"));
		holder.time.setText((String)sign.get("SIGN_TIME"));
		holder.type.setText((String)sign.get("SIGN_TYPE"));
		holder.option.setText((String)sign.get("SIGN_OPIONION"));
		// Rows are appended in list order, so the screen shows records in the order the server
		// returns them.
		docLayout.addView(ll,LP_FW);
	}
	
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean>{
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The client is created here, on the UI thread, before doInBackground uses it.
			client = new CollborateClient();
			progressDialog = ProgressDialog.show(CollborateOptionActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				resInfo = client.getOpinionList(docId,docType);
				if( resInfo!=null && resInfo.getSuccess()==0 ){
					// The list is stored before returning true; getList may return null, which
					// onPostExecute treats as empty.
					list = resInfo.getList("SIGNS");
					return true;
				}else{
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			try {
				// The branch depends on list contents, not on the success flag, so msg from a
				// failed request is never shown.
				if( list!=null && list.size() > 0 ){
					for( Map sign : list ){
						getOption(sign);
					}
				}else{
					showToast("暂无意见", 2000);
					CollborateOptionActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				CollborateOptionActivity.this.finish();
			}finally{
				// The dialog is dismissed whether rows were added or the screen is closing.
				if( progressDialog!=null ){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	private class ViewHolder{
		public TextView name;
		public TextView type;
		public TextView option;
		public TextView user;
		public TextView time;
	}
}
