/*
 * Shows one task, either as a detail page with attachments or as a paged, searchable list of its
 * progress reports, and offers the actions allowed for the task's type and state. onCreate checks
 * the intent extras, turns the state label into a code, builds the views, and then starts the
 * detail request. switchLayout picks the visible bottom bar and, for types other than 00C,
 * switches between detail and report modes; report mode restarts paging at page 1. Background
 * tasks call TaskClient and store the reply in the inherited resInfo field, and msg holds their
 * error text. Screens opened for a result can refresh this page or close it.
 */
package com.bribetor.ydjw.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.TaskClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskViewActivity extends BaseActivity {
	/**
	 * Request code that marks a return from TaskAddActivity, so that onActivityResult can tell it
	 * apart from a report submission.
	 */
	private final int REQ_TASK_UPDATE = 232412;
	/**
	 * Request code that marks a return from TaskReportAddActivity.
	 */
	private final int REQ_TASK_PUBLISH_REPORT = 123523;
	private TextView titleTextView, contentTextView;
	private LinearLayout attachOuterLL, attachInnerLL, loading,deleteBottomLL;
	/**
	 * Attachments rebuilt from TASK_FILE_LIST on each successful detail load.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	/**
	 * title and reportType are filled by the detail load and passed on to the report screens.
	 */
	private String taskId, title, taskType, reportType;
	private ListView listView;
	private Button detailButton, reportButton,searchButton,backButton;
	private LinearLayout reverseBottomLL,publishBottomLL,updateBottomLL,searchShowLL,bottom1LL,bottom2LL;
	/**
	 * bIfDetail selects detail mode (true) or report-list mode (false). bIfClicked is set after a
	 * successful urge request, and later taps then only show a toast.
	 */
	private Boolean bIfDetail,bIfClicked;
	private ScrollView scrollView;
	private TaskClient client;
	private String msg;
	private TextView publisherTextView,startTimeTextView,endTimeTextView,stateTextView,doPersonTextView,sharePersonTextView,reportTypeTextView;
	private View seperateView;
	private String taskState;
	/**
	 * Backing list of the SimpleAdapter. Each report page is appended here, and it is cleared
	 * whenever paging restarts.
	 */
	private List<Map<String, String>> reportList = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * Static, so its value outlives this instance. init sets it to true and it becomes false once
	 * a report page with rows arrives.
	 */
	public static Boolean bIfFresh;
	private EditText searchEditText;
	private ImageView searchStartImageView,searchClearImageView;
	private ImageButton searchStartImageButton;
	private LinearLayout list_footer;
	/**
	 * Number of the last report page requested. The report task increments it before sending, so a
	 * value of 0 means the next request asks for page 1.
	 */
	private int TOTAL_PAGE;
	private String searchTitle;
	/**
	 * NEXT_PAGE from the last report reply. A non-empty value means more pages exist and keeps the
	 * loading footer attached.
	 */
	protected String pageNextNum;
	/**
	 * Highest progress percentage taken from MAX_PERCENTAGE, handed to the report-add screen.
	 */
	private int lastProcess;
	/**
	 * Set after a report submission returns data, so that leaving by back or the top back button
	 * reports RESULT_OK to the caller.
	 */
	private boolean bIfComplete=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Keeps the keyboard hidden on entry, even though the layout contains a search field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.task_view);
		taskId=this.getIntent().getStringExtra("TASK_ID");			
		taskType=this.getIntent().getStringExtra("taskType");
		taskState=this.getIntent().getStringExtra("TASK_STATE");
		// All three extras are required, and a blank value finishes the activity. Otherwise the
		// state label from the caller is converted to a code from 00A to 00D, and a value that
		// matches no label is kept as it was passed.
		if(taskId==null||taskType==null||taskState==null||taskId.trim().equals("")||taskType.equals("")||taskState.equals("")){
			showToast("参数传递错误", 2000);
			this.finish();
		}
		else{
			//TASK_STATE是status字段
			if(taskState.equals("状态:未分配")){
				taskState="00A";
			}
			else if(taskState.equals("状态:进行中")){
				taskState="00B";
			}
			else if(taskState.equals("状态:已撤销")){
				taskState="00C";
			}
			else if(taskState.equals("状态:已完成")){
				taskState="00D";
			}
			// init must run first because switchLayout and the detail task use the views it looks
			// up.
			init();
			switchLayout();
			new TaskViewDetailAsync().execute("");
		}		
	}
	/**
	 * Looks up every view, wires the click listeners, creates the client and resets the paging and
	 * search state before any request runs.
	 */
	private void init() {
		initTopBar(getResources().getString(R.string.top_title_task_view));
		
		titleTextView=(TextView)this.findViewById(R.id.task_view_title);
		contentTextView=(TextView)this.findViewById(R.id.task_view_content);
		attachOuterLL=(LinearLayout)this.findViewById(R.id.task_view_attach_ll);
		attachInnerLL=(LinearLayout)this.findViewById(R.id.task_view_file);
		listView=(ListView)this.findViewById(R.id.task_view_list);
		detailButton=(Button)this.findViewById(R.id.task_view_detail_btn);
		reportButton=(Button)this.findViewById(R.id.task_view_report_btn);
		// The page opens in detail mode.
		bIfDetail=true;
		scrollView=(ScrollView)this.findViewById(R.id.task_view_sv);
		this.client=new TaskClient();
		msg="";
		publisherTextView=(TextView)this.findViewById(R.id.task_view_publisher);
		startTimeTextView=(TextView)this.findViewById(R.id.task_view_start_time);
		endTimeTextView=(TextView)this.findViewById(R.id.task_view_end_time);
		stateTextView=(TextView)this.findViewById(R.id.task_view_state);
		doPersonTextView=(TextView)this.findViewById(R.id.task_view_do_persion);
		sharePersonTextView=(TextView)this.findViewById(R.id.task_view_share_persion);
		seperateView=this.findViewById(R.id.task_view_seperate_last);
		TaskViewActivity.bIfFresh=true;
		TOTAL_PAGE=0;
		searchTitle="";
		searchStartImageView=(ImageView)findViewById(R.id.btn_start_search);
		searchStartImageView.setOnClickListener(clickListener);
		searchEditText=(EditText)findViewById(R.id.search_edit);
		searchClearImageView=(ImageView)findViewById(R.id.search_clean);
		searchClearImageView.setOnClickListener(clickListener);
		searchButton=(Button)this.findViewById(R.id.top_btn_search);
		searchEditText.setHint("请输入报告内容/进度/时间查询");
		// The top search button stays hidden until report mode shows it.
		searchButton.setVisibility(View.INVISIBLE);
		searchButton.setOnClickListener(this.clickListener);
		searchStartImageButton=(ImageButton)findViewById(R.id.search_image_btn);
		searchStartImageButton.setOnClickListener(clickListener);
		
		updateBottomLL=(LinearLayout)this.findViewById(R.id.task_view_update);
		deleteBottomLL=(LinearLayout)this.findViewById(R.id.task_view_delete_task);
		reverseBottomLL=(LinearLayout)this.findViewById(R.id.task_view_reverse_task);
		publishBottomLL=(LinearLayout)this.findViewById(R.id.task_view_publish);
		searchShowLL=(LinearLayout)this.findViewById(R.id.layout_search);
		bottom1LL=(LinearLayout)this.findViewById(R.id.task_view_bottom1);
		bottom2LL=(LinearLayout)this.findViewById(R.id.task_view_bottom2);
		bIfClicked=false;
		// Empty until a report reply supplies NEXT_PAGE.
		pageNextNum="";
		reportTypeTextView=(TextView)this.findViewById(R.id.task_view_report_type);
		backButton=(Button)this.findViewById(R.id.top_btn_back);
		backButton.setOnClickListener(clickListener);
	}
	/**
	 * When a report submission has marked the task complete, this sets RESULT_OK before finishing,
	 * so that the caller can refresh.
	 */
	@Override
	public void onBackPressed(){
		if(bIfComplete){
			intent=new Intent();
			setResult(RESULT_OK, intent);
		}
		this.finish();
		super.onBackPressed();
	}
	/**
	 * Shared listener for the search controls and the top back button, dispatched by view id.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.search_clean:
				searchEditText.setText("");
				break;
			case R.id.top_btn_search:
				// Opens the search panel when it is gone.
				if(searchShowLL.getVisibility()==View.GONE)
				{
					searchShowLL.setVisibility(View.VISIBLE);
				}else if(searchShowLL.getVisibility()==View.INVISIBLE)
				{
					searchShowLL.setVisibility(View.GONE);
				}
				break;
			// The text button and the image button both run the same search.
			case R.id.btn_start_search:
			case R.id.search_image_btn:
				startSearch();
				break;
			case R.id.top_btn_back:
				// Does the same as back: it returns RESULT_OK only if a report submission
				// completed the task.
				if(bIfComplete){
					intent=new Intent();
					setResult(RESULT_OK, intent);
				}
				TaskViewActivity.this.finish();
				break;
			default:
				break;
			}
		}
	
	};
	/**
	 * Runs a filtered report search from the first page, using the trimmed text of the search
	 * field.
	 */
	private void startSearch(){
		searchTitle=searchEditText.getText().toString().trim();
		// An empty query only shows a toast and sends no request.
		if(searchTitle.equals("")){
			showToast("请输入查询内容", 2000);
		}
		else{
			// Hides the keyboard through the window token of the focused view before the progress
			// dialog appears.
			InputMethodManager im =(InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			//隐藏虚拟键盘
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		// Resets paging and drops the earlier rows, so that the filtered results replace the list
		// instead of being appended to it.
		TOTAL_PAGE = 0;
		reportList.clear();
		new TaskViewReportAsync().execute("");}
	}
	/**
	 * Chooses the bottom bars from taskType and taskState, then for types other than 00C shows
	 * either the detail scroll view or the report list. Entering report mode always clears the
	 * list and fetches page 1 without a filter.
	 */
	private void switchLayout(){
		// Type 00A with state 00B shows only the publish bar. Type 00B with state 00B shows update
		// and revoke. Type 00B with state 00A shows update and delete and hides both tab buttons.
		// Type 00C shows bottom2 while in progress and no bar when revoked or done.
		if(taskType.equals("00A")&&taskState.equals("00B")){
			//01:我发布的进行中的任务
			bottom1LL.setVisibility(View.VISIBLE);
			bottom2LL.setVisibility(View.GONE);
			updateBottomLL.setVisibility(View.GONE);
			reverseBottomLL.setVisibility(View.GONE);
			deleteBottomLL.setVisibility(View.GONE);
			publishBottomLL.setVisibility(View.VISIBLE);		
		}
		else if(taskType.equals("00B")&&taskState.equals("00B")){
			//02：自己的执行任务
			bottom1LL.setVisibility(View.VISIBLE);
			bottom2LL.setVisibility(View.GONE);
			updateBottomLL.setVisibility(View.VISIBLE);
			reverseBottomLL.setVisibility(View.VISIBLE);
			publishBottomLL.setVisibility(View.GONE);
			deleteBottomLL.setVisibility(View.GONE);
		}
		else if(taskType.equals("00B")&&taskState.equals("00A")){
			//02：自己的未分配任务
			bottom1LL.setVisibility(View.VISIBLE);
			bottom2LL.setVisibility(View.GONE);
			updateBottomLL.setVisibility(View.VISIBLE);
			deleteBottomLL.setVisibility(View.VISIBLE);
			reverseBottomLL.setVisibility(View.GONE);
			publishBottomLL.setVisibility(View.GONE);
			detailButton.setVisibility(View.GONE);
			reportButton.setVisibility(View.GONE);
		}
		else if(taskType.equals("00C")&&taskState.equals("00B")){
			//分理处执行任务
			bottom1LL.setVisibility(View.GONE);
			bottom2LL.setVisibility(View.VISIBLE);
		}
		else if(taskType.equals("00C")&&(taskState.equals("00C")||taskState.equals("00D"))){
			//分理处任务已撤销或已完成
			bottom1LL.setVisibility(View.GONE);
			bottom2LL.setVisibility(View.GONE);
		}
		// Type 00C has no tab switching, so its layout stays as the XML defines it.
		if(!taskType.equals("00C")){
			// The tab styles are swapped so that the active mode's button looks pressed.
			if(bIfDetail){
				scrollView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				detailButton.setBackgroundResource(R.drawable.bg_btn_left_pressed);
				detailButton.setTextColor(getResources().getColor(R.color.white));
				reportButton.setBackgroundResource(R.drawable.bg_btn_right_normal);
				reportButton.setTextColor(getResources().getColor(R.color.title_after_content));
				searchButton.setVisibility(View.INVISIBLE);
				searchShowLL.setVisibility(View.GONE);
			}
			else{
				// Report mode shows the list and the search button.
				scrollView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				detailButton.setBackgroundResource(R.drawable.bg_btn_left_normal);
				detailButton.setTextColor(getResources().getColor(R.color.title_after_content));
				reportButton.setBackgroundResource(R.drawable.bg_btn_right_pressed);
				reportButton.setTextColor(getResources().getColor(R.color.white));
				searchButton.setVisibility(View.VISIBLE);
				// The adapter is notified right after clearing, so the list never shows stale rows
				// while page 1 loads.
				if(reportList!=null){
					reportList.clear();
				}
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				TOTAL_PAGE=0;
				searchTitle="";
				// Fetches page 1 with the search text that was just cleared.
				new TaskViewReportAsync().execute("");	
			}
		}
		
	}
	
	/**
	 * Handles the tab buttons and the action rows by view id.
	 */
	public void forClick(View view) {
		switch (view.getId()) {
			case R.id.task_view_detail_btn:
				bIfDetail=true;
				initTopBar(getResources().getString(R.string.top_title_task_view));
				switchLayout();
				break;
			case R.id.task_view_report_btn:
				// switchLayout starts the page-1 report fetch for this tab.
				bIfDetail=false;
				switchLayout();
				initTopBar(getResources().getString(R.string.top_title_task_report_list));
				TOTAL_PAGE = 0;
				searchTitle="";
				break;
			case R.id.task_view_update_task_ll:
				{
					// Opens the edit screen with the id and state code. A RESULT_OK from it
					// finishes this page.
					intent=new Intent(this,TaskAddActivity.class);	
					intent.putExtra("TASK_ID", taskId);
					intent.putExtra("taskState", taskState);
					startActivityForResult(intent, REQ_TASK_UPDATE);
				}
				break;
			case R.id.task_view_add_report_ll:
				{
					// Opens the report form with the progress, title and report type from the
					// detail load, so the form can start from lastProcess.
					intent=new Intent(this,TaskReportAddActivity.class);	
					intent.putExtra("taskId", taskId);
					intent.putExtra("lastProcess", lastProcess);
					intent.putExtra("title", title);
					intent.putExtra("reportType", reportType);
					startActivityForResult(intent, REQ_TASK_PUBLISH_REPORT);
				}
				break;
			case R.id.task_view_reverse_task_ll:
				// Asks for confirmation first. Only the positive button starts ReverseTaskAsync.
				new AlertDialog.Builder(this).setTitle("撤销确认").setMessage("您确定要撤销该任务吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ReverseTaskAsync().execute("");
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			break;
			case R.id.task_view_delete_task_ll:
				new AlertDialog.Builder(this).setTitle("删除确认").setMessage("您确定要删除该任务吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteTaskAsync().execute("");
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			break;
			case R.id.task_view_hurry_to_do_ll:
				// After one successful urge, further taps on this page only show the toast.
				if(bIfClicked){
					showToast("12个小时内只能催办一次!", 2000);
				}
				else{
					new TaskViewHurryToDoAsync().execute("");
				}
		
			default:
				break;
		}
	}
	/**
	 * Acts only on RESULT_OK. Other result codes fall through to the superclass call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
				// After an edit the caller is told to refresh and this page closes instead of
				// reloading.
				case REQ_TASK_UPDATE:
					setResult(RESULT_OK);
					finish();
					break;
				case REQ_TASK_PUBLISH_REPORT:
					//有返回数据时重新加载详情，并在返回时通知上级页面刷新
					if(data==null){
						// A report was saved without data, so the report list is reloaded from
						// page 1.
						bIfDetail=false;
						switchLayout();
					}
					else{
						// With data returned, the page goes back to detail mode and reloads it.
						// The publish bar is hidden and bIfComplete is set so that the caller is
						// told on exit.
						bIfDetail=true;
						switchLayout();
						publishBottomLL.setVisibility(View.GONE);
						new TaskViewDetailAsync().execute("");	
						bIfComplete=true;
					}				
					break;
				default:
					break;
				}
				
				break;
	
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Loads the task detail, fills the text views and rebuilds the attachment rows. On any failure
	 * it shows a toast and finishes the activity.
	 */
	private class TaskViewDetailAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskViewActivity.this, "","正在获取任务详情,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				// The reply is kept in the inherited resInfo field. A success code of 0 is the
				// only one treated as success.
				resInfo=client.getTaskViewDetail(taskId,taskType);
				if(resInfo!=null&&resInfo.getSuccess()==0)
					return true;
			}catch (Exception e) {
				// The exception text is saved for onPostExecute, with a fixed message when the
				// text is empty.
				msg=e.getMessage();
				if(msg==null||msg.equals(""))
					msg="获取任务详情失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				if (result) {
					// The title is kept because both report screens receive it.
					title=resInfo.getString("TASK_TITLE");
					titleTextView.setText(title);
					contentTextView.setText(resInfo.getString("TASK_CONTENT"));
					publisherTextView.setText(resInfo.getString("CREATE_USER_NAME"));
					startTimeTextView.setText(resInfo.getString("ARRANGE_TIME"));
					endTimeTextView.setText(resInfo.getString("END_TIME"));
					// taskState is replaced by the server's code, so later layout choices use the
					// current state.
					taskState=resInfo.getString("TASK_STATE");
					// Codes other than 00A, 00B and 00C all display as completed.
					stateTextView.setText(taskState.equals("00A")?"未分配":(taskState.equals("00B")?"进行中":(taskState.equals("00C")?"已撤销":"已完成")));
					reportType=resInfo.getString("REPORT_TYPE");
					// 00A is shown as daily and 00B as weekly, and any other code is shown as
					// monthly.
					reportTypeTextView.setText(reportType.equals("00A")?"日报":(reportType.equals("00B")?"周报":"月报"));
					String PerformUser=resInfo.getString("EXECUTE_USERS_NAME");
					if(!PerformUser.equals("")){
						// Expects a comma-terminated list and drops the last comma, so "a,b," is
						// shown as "a,b".
						doPersonTextView.setText(PerformUser.substring(0,PerformUser.lastIndexOf(",")));
					}
					else{
						doPersonTextView.setText(PerformUser);
					}	
					String Sharedusers=resInfo.getString("SHARE_USERS_NAME");
					if(!Sharedusers.equals("")){
						sharePersonTextView.setText(Sharedusers.substring(0, Sharedusers.lastIndexOf(",")));
					}
					else{
						sharePersonTextView.setText(Sharedusers);
					}
					// MAX_PERCENTAGE is only parsed for type 00A in state 00B.
					if(taskState.equals("00B")&&taskType.equals("00A")){
						lastProcess=Integer.parseInt(resInfo.getString("MAX_PERCENTAGE"));
					}
					List<Map<String, String>> ls=resInfo.getList("TASK_FILE_LIST");						
					// The old attachments are cleared before rebuilding, so a reload never
					// duplicates rows.
					fileList.clear();
					attachInnerLL.removeAllViews();
					if(ls!=null&&ls.size()>0){
						attachOuterLL.setVisibility(View.VISIBLE);
						seperateView.setVisibility(View.VISIBLE);
						for(int i=0;i<ls.size();i++){
							FileInfo fi=new FileInfo();
							fi.setFileId(ls.get(i).get("FILE_ID"));
							fi.setFileName(ls.get(i).get("FILE_NAME"));
							fi.setFileSize(ls.get(i).get("FILE_SIZE"));
							fi.setFileType(ls.get(i).get("FILE_TYPE"));
							fileList.add(fi);
						}
					}
					// setFileRowView runs only when at least one file arrived. An empty list
					// leaves the attachment area as it is.
					if(fileList!=null&&fileList.size()>0){
						setFileRowView(attachInnerLL,TaskViewActivity.this,fileList,1);
					}
				}
				else {
					// A non-empty server message takes priority over the exception text.
					if(resInfo!=null&&!resInfo.getMsg().equals("")){
						msg=resInfo.getMsg();
					}
					else if(msg.trim().equals("")) {
						msg="获取任务详情失败!";	
					}
					showToast(msg, 2000);
					TaskViewActivity.this.finish();
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg=e.getMessage();
				showToast(msg==null||msg.equals("")?"获取任务详情失败!":msg, 2000);
				TaskViewActivity.this.finish();
			}finally{
				// msg is reset so that the next task does not reuse an old error.
				msg="";
				if (progressDialog != null) 
					progressDialog.dismiss();
			}
		}
	}
	/**
	 * Fetches one report page, formats each row for display, appends the rows to reportList and
	 * wires the list's item-click and paging listeners.
	 */
	private class TaskViewReportAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskViewActivity.this, "","正在获取报告列表,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Incremented before the request. Starting from 0, the first call requests "1" and the
			// next scroll requests "2".
			TOTAL_PAGE++;
			try{
				// Cleared first so that a thrown exception leaves no reply from an earlier call.
				resInfo=null;
				resInfo=client.getTaskViewReportList(taskId,TOTAL_PAGE+"",searchTitle,taskType);
				if(resInfo!=null&&resInfo.getSuccess()==0)
					return true;
			}catch (Exception e) {
				msg=e.getMessage();
				if(msg==null||msg.equals(""))
					msg="获取报告列表失败!";
			}
			return false;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				if (result) {
					List<Map<String, String>> listTmp=resInfo.getList("REPORT_LIST");
					// A non-empty NEXT_PAGE attaches the loading footer, and an empty value
					// removes it.
					pageNextNum=resInfo.getString("NEXT_PAGE");	
					if(taskState.equals("00B")&&taskType.equals("00A")){
						lastProcess=Integer.parseInt(resInfo.getString("MAX_PERCENTAGE"));
					}	
					if (!pageNextNum.equals("")) {updateViews();
					} 
					else {	if (listView.getFooterViewsCount() > 0) {listView.removeFooterView(list_footer);}
					}
					if(listTmp!=null&&listTmp.size()>0){
						for (Map<String, String> map : listTmp) {
							// Keeps only the part of CREATE_TIME before the first space and adds a
							// label to it. A value with no space makes substring throw, and the
							// catch shows the failure toast.
							map.put("CREATE_TIME", "报告时间："+map.get("CREATE_TIME").substring(0, map.get("CREATE_TIME").indexOf(" ")));
							if(map.get("REPORT_TYPE").equals("00A"))
							{
								map.put("REPORT_TYPE", "报告类型：日报");
							}
							else if(map.get("REPORT_TYPE").equals("00B"))
							{
								map.put("REPORT_TYPE", "报告类型：周报");
							}
							else if(map.get("REPORT_TYPE").equals("00C"))
							{
								map.put("REPORT_TYPE", "报告类型：月报");
							}
							// A percentage of "40" is displayed as "40%".
							map.put("PERCENTAGE", map.get("PERCENTAGE").toString()+"%");
							map.put("CREATE_USER_NAME", "报告人："+map.get("CREATE_USER_NAME").toString());
						}
						for (Map<String, String> map : listTmp) {
							reportList.add(map);
						}
						// bIfFresh becomes false only when rows actually arrived.
						bIfFresh=false;
					}
					else{
						if(searchTitle.equals("")){
							showToast("没有报告!", 2000);
						}
						else{
							showToast("无查询结果!", 2000);
						}						
					}
					// The adapter is created once over reportList. Later pages only notify it,
					// because the rows are appended to the same list.
					if(adapter==null){
						adapter=new SimpleAdapter(TaskViewActivity.this, reportList, R.layout.task_view_report_list_item, new String[]{"CREATE_TIME","REPORT_TYPE","PERCENTAGE","REPORT_ID","CREATE_USER_NAME"}, new int[]{R.id.task_view_report_time,R.id.task_view_report_type,R.id.task_view_report_process,R.id.task_view_report_id,R.id.task_view_report_person});
						listView.setAdapter(adapter);
					}
					else{
						adapter.notifyDataSetChanged();
					}
					// Clicks on the footer are ignored. Any other position indexes reportList to
					// find the report id.
					listView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
							if(arg1!=list_footer){
								intent=new Intent(TaskViewActivity.this,TaskReportViewActivity.class);
								intent.putExtra("title", title);
								intent.putExtra("reportId", reportList.get(arg2).get("REPORT_ID"));
								intent.putExtra("taskType", taskType);
								TaskViewActivity.this.startActivity(intent);
							}
						}
					});
					listView.setOnScrollListener(new OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView arg0, int arg1) {
							// Loads the next page when scrolling stops with the last item visible,
							// which is the footer whenever one is attached.
							if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& arg0.getLastVisiblePosition() == arg0.getCount() - 1) 
							{loadRemnantListItem();}
						}
						@Override
						public void onScroll(AbsListView arg0, int arg1,
								int arg2, int arg3) {}
					});
					listView.setOnItemSelectedListener(new OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							// Selecting the footer, for example with a keypad, also loads the next
							// page.
							if(list_footer == arg1)
							{loadRemnantListItem();}
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
				}
				else {
					// With a reply present, its message is shown even if it is empty.
					if(resInfo!=null){
						msg=resInfo.getMsg();
					}
					else if(msg.equals("")) {
						msg="获取报告列表失败!";	
					}
					showToast(msg, 2000);
					
				}
			}catch (Exception e) {
				e.printStackTrace();
				// The exception message is used, or the fixed text when it is null or empty.
				msg=e.getMessage()==null?"获取报告列表失败!":e.getMessage();
				showToast(msg.equals("")?"获取报告列表失败!":msg, 2000);
				return;
			}finally{
				msg="";
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
		}
	}
	/**
	 * Sends an urge request for the task. On success it shows the server message and disables
	 * further urges on this page.
	 */
	private class TaskViewHurryToDoAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskViewActivity.this, "","正在提交催办请求，请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				resInfo=null;
				resInfo=client.hurryToDo(taskId);
				if(resInfo!=null&&resInfo.getSuccess()==0)
					return true;
			}catch (Exception e) {
				msg=e.getMessage();
				if(msg==null||msg.equals(""))
					msg="任务催办失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				if (result) {
					showToast(resInfo.getMsg(), 2000);
					// Urging becomes blocked only after the server reports success.
					bIfClicked=true;
				}
				else
				{
					// A message set in doInBackground takes priority, then a non-empty server
					// message, then the fixed text.
					if(msg.equals("")){
						if(resInfo!=null&&!resInfo.getMsg().equals("")){
							msg=resInfo.getMsg();
						}
						else{
							msg="任务催办失败!";	
						}
					}
					
					
					showToast(msg, 2000);
				}
			}catch (Exception e) {
				e.printStackTrace();
				msg=e.getMessage();
				if(msg==null||msg.equals(""))
					msg="任务催办失败!";
				showToast(msg, 2000);
				return;
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
		}
	}	
	/**
	 * Deletes the task after confirmation. On success it returns RESULT_OK and closes the page.
	 */
	private class DeleteTaskAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskViewActivity.this, "","正在删除任务,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				resInfo=null;
				resInfo=client.deleteTask(taskId);
				if(resInfo!=null&&resInfo.getSuccess()==0)
					return true;
			}catch (Exception e) {
				msg=e.getMessage();
				if(msg==null||msg.equals(""))
					msg="删除任务失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				if (result) {
					showToast("删除任务成功!", 2000);
					// RESULT_OK tells the caller to refresh its list.
					setResult(RESULT_OK);
					finish();
				}
				else 
				{
					if(resInfo!=null&&!resInfo.getMsg().equals("")){
						msg=resInfo.getMsg();
					}
					else if(msg==null||msg.equals("")){
						msg="删除任务失败!";	
					}
					showToast(msg, 2000);
				}
			}catch (Exception e) {
				e.printStackTrace();
				showToast("删除任务失败!", 2000);
				return;
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
		}
	}
	/**
	 * Revokes the task after confirmation. On success it returns RESULT_OK and closes the page.
	 */
	private class ReverseTaskAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TaskViewActivity.this, "","正在撤销任务,请稍候...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
				resInfo=null;
				resInfo=client.reverseTask(taskId);
				if(resInfo!=null&&resInfo.getSuccess()==0)
					return true;
			}catch (Exception e) {
				msg=e.getMessage();
				if(msg==null||msg.equals(""))
					msg="撤销任务失败!";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				if (result) {
					showToast("撤销任务成功!", 2000);
					setResult(RESULT_OK);
					finish();
					
				}
				else
				{
					if(resInfo!=null&&!resInfo.getMsg().equals("")){
						msg=resInfo.getMsg();
					}
					else if(msg==null||msg.equals("")){
						msg="撤销任务失败!";	
					}
					showToast(msg, 2000);
				}
			}catch (Exception e) {
				return;
			}finally{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
		}
	}
	/**
	 * Inflates the loading footer once and adds it only if none is attached, so repeated pages
	 * never stack footers.
	 */
	private void updateViews() {
		if (list_footer == null)
			list_footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		// loading is set here, and loadRemnantListItem acts only once it exists.
		loading = (LinearLayout) list_footer.findViewById(R.id.loading);
		if (listView.getFooterViewsCount() == 0)
			listView.addFooterView(list_footer);
	}

	/**
	 * Called from the scroll and selection listeners to load the next page or remove the footer
	 * when no pages remain.
	 */
	private void loadRemnantListItem() {
		// A null value means no page has reported a next page yet, so there is nothing to load.
		if (loading != null) {
			// A non-empty pageNextNum shows the spinner and fetches TOTAL_PAGE plus 1.
			if (!"".equals(pageNextNum)) {
				loading.setVisibility(View.VISIBLE);
				new TaskViewReportAsync().execute("");
			} else {
				if (list_footer != null) {
					listView.removeFooterView(list_footer);
				}
			}
		}
	}
}
