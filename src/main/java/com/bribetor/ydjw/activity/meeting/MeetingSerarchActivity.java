/*
 * Runs a keyword search for meetings and shows the results in a list that loads more rows as the
 * user pages. The starting keyword comes from the launching intent. Each search button resets the
 * paging state and starts MeetSearchDataAsy, which fetches one page in the background and then, on
 * the UI thread, appends rows to meetData behind a SimpleAdapter. Three values drive paging:
 * pageNum is the page to request, TOTAL_PAGE counts queries since the last reset, and an empty
 * pageNextNum means there are no more pages. Scrolling to the footer or selecting it loads the
 * next page, and a keyword returned from the detail screen restarts the search at page one.
 */
package com.bribetor.ydjw.activity.meeting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bribetor.util.Configuration;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.MeetingClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingSerarchActivity extends BaseActivity {
	private EditText searchText;
	private String search;	//查询所用的关键字
	private ImageView searchClear;
	private MeetingClient client;
	private ImageView clearImageView;
	private ImageView startImageView;
	private ImageButton searchOk;
	private List<Map<String, String>> meetList;
	private SimpleAdapter adapter;
	public int pageSize = Integer.parseInt(Configuration.getPropertyByStr("list.pagesize")); //每页最多信息条数
	private List<Map<String, Object>> meetData;
	private ListView listView;
	private int CUR_PAGE = 0; //当前已取到的对象集的页数
	/**
	 * A value of 0 makes the next task show the blocking progress dialog. A value of 1 in
	 * onPostExecute marks the first page, which sets up the list and creates the adapter.
	 */
	private int TOTAL_PAGE = 0;   //已执行的查询次数
	/**
	 * This holds the most recently started task, so loadRemnantListItem can refuse to start
	 * another page while this one is still running.
	 */
	private MeetSearchDataAsy loadTask;
	private Boolean bIfFirst = true; //页面是否第一次访问
	/**
	 * The detail screen is opened with this request code, and onActivityResult only reloads when
	 * it gets the same code back.
	 */
	private final int REQUEST_SEARCH = 3234;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_search);
		activity = this;
		search = getIntent().getStringExtra("SEARCH");
		initView();
		//加载列表数据
		new MeetSearchDataAsy().execute("");
	}
	
	private void initView(){	
		initTopBar("会议管理");
		list_footer = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.list_footer, null);
		loading = (LinearLayout) list_footer.findViewById(R.id.loading);
		searchClear = (ImageView)findViewById(R.id.search_clean);
		// This touch listener clears the text on every touch event, not only on a tap. It returns
		// false so the click listener set on the same view further down still runs.
		searchClear.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchText.setText("");
				searchText.setHint("请输入会议主题进行查询");
				return false;
			}
		});
		searchText = (EditText)findViewById(R.id.search_edit);
		searchText.setText(search);
		searchOk = (ImageButton)findViewById(R.id.search_image_btn);
		searchOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchText.getText().toString().equals("")) {
					showToast("请输入查询条件!", Toast.LENGTH_LONG);
				}else{
					//初始化查询参数
					search = searchText.getText().toString().trim();
					// Setting TOTAL_PAGE to 0 makes the next task show the dialog and treat its
					// result as a first page, so a new adapter is built around the fresh meetData.
					pageNum = "1";
					TOTAL_PAGE = 0;
					pageNextNum = "";
					meetData = new ArrayList<Map<String, Object>>();
					//加载数据
					new MeetSearchDataAsy().execute("");
					InputMethodManager im = (InputMethodManager)searchText.getContext().getSystemService(INPUT_METHOD_SERVICE);
					// The soft keyboard is hidden only after the search task has been started.
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		
		startImageView= (ImageView)findViewById(R.id.btn_start_search);
		startImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchText.getText().toString().equals("")) {
					showToast("请输入查询条件!", Toast.LENGTH_LONG);
				}else{
					//初始化查询参数
					search = searchText.getText().toString().trim();
					pageNum = "1";
					TOTAL_PAGE = 0;
					pageNextNum = "";
					meetData = new ArrayList<Map<String, Object>>();
					//加载数据
					new MeetSearchDataAsy().execute("");
				}
			}
		});
		
		clearImageView = (ImageView)findViewById(R.id.search_clean);
		clearImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
	}
	
	//增加加载更多
	private void andFootView() {
		listView.addFooterView(list_footer);      
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with REQUEST_SEARCH and non-null data restarts the search. Clearing
		// meetData and notifying the adapter empties the visible list before the new first-page
		// request. The footer is removed so that updateViews re-adds it only if more pages exist.
		if (resultCode == RESULT_OK) { //跳转回来时需要刷新页面
			switch (requestCode) {  
			case REQUEST_SEARCH:
				if(data!=null){
					this.search = data.getStringExtra("search");
					this.pageNum = "1";
					this.TOTAL_PAGE = 0;
					this.pageNextNum = "";
					meetData.clear();
					adapter.notifyDataSetChanged();
					if (list_footer != null) {
						listView.removeFooterView(list_footer);
					}
					//加载数据
					new MeetSearchDataAsy().execute("");
				}
			}  
		}  
	}
	
	private void loadListItem() {
		if(listView.getFooterViewsCount() == 0||pageNextNum.equals("")){
			return;
		}
		loading.setVisibility(android.view.View.VISIBLE);
		new MeetSearchDataAsy().execute("");
	}
	
	//更新页面内容
	private void updateViews(){
		// This runs only for a first-page result. It replaces meetData with the new list that the
		// first-page adapter will wrap. The footer is added only while NEXT_PAGE is non-empty, and
		// the footer-count check stops it being added twice.
		meetData = new ArrayList<Map<String, Object>>();
		if(!"".equals(pageNextNum)){
			if(list_footer == null){
				list_footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
			}
			loading = (LinearLayout) list_footer.findViewById(R.id.loading);
			if(listView!=null){
				if(listView.getFooterViewsCount() == 0){
					listView.addFooterView(list_footer);
				}
			}
		}else{
			if(list_footer != null){
				listView.removeFooterView(list_footer);
			}
		}
	}
	
	//增加加载更多
	private void loadRemnantListItem() {
		// Guards against paging before the footer exists, after the last page or while a load is
		// still running; an empty pageNextNum is the end-of-list signal.
		if(loading==null||"".equals(pageNextNum)||(loadTask!=null&&loadTask.getStatus()!=AsyncTask.Status.FINISHED)){
			return;
		}
		loading.setVisibility(android.view.View.VISIBLE);
		new MeetSearchDataAsy().execute("");
	}
	
	
	/**
	 * 获取会议列表信息数据异步类
	 *
	 */
	private class MeetSearchDataAsy extends AsyncTask<String,Integer,Boolean>{   
		private String msg ="";   
		protected void onPreExecute() {   
			super.onPreExecute();
			// Only first-page queries cancel the previous task and show the dialog. Later pages
			// rely on the footer's loading view instead.
			if(TOTAL_PAGE==0){
				if (loadTask!=null) loadTask.cancel(true);
				progressDialog = ProgressDialog.show(activity, "", "正在获取会议列表中,请稍候...");   
			}
			// This is set on the UI thread before doInBackground starts, so the paging guard
			// already sees the task as running.
			loadTask = this;
		}  
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b=null;
			try {
				// The count goes up before the request, even if the request then fails. The first
				// query after a reset therefore reaches onPostExecute with TOTAL_PAGE equal to 1.
				++TOTAL_PAGE; //实际查询到的页码
				client = new MeetingClient();
				resInfo = client.getSearchList(pageNum,search); 
				if(resInfo!=null&&resInfo.getSuccess()==0){
					b=true;
				}else{
					b=false;
				}
			} catch (Exception e) {  
				e.printStackTrace();  
				// A null resInfo makes onPostExecute return at once, and the finally block still
				// dismisses the dialog.
				resInfo = null;
				b=false;
			} 
			return b;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			try{
				if(resInfo==null){
					return;
				}
				//获取查询到的会议对象集合
				List<Map<String, String>> resultList = resInfo.getList("MEET_LIST");
				//获取下一页标识
				pageNextNum = resInfo.getString("NEXT_PAGE");
				//动态加载首条查询数据时ListView状态
				if (TOTAL_PAGE == 1) {
					if(listView==null){
						listView = (ListView)findViewById(R.id.listview);
					}
					updateViews();
				}
				// Rows are appended when the page has items, or on a later page whose NEXT_PAGE is
				// not "1". An empty first page has TOTAL_PAGE 1 and no items, so it falls to the
				// "no results" branch. On success pageNum advances, for example from "1" to "2".
				if((!pageNextNum.equals("1") && TOTAL_PAGE!=1)||(resultList!=null&&resultList.size()!=0)){
					//更新页面查询页码内容
					pageNum = String.valueOf(Integer.parseInt(pageNum)+1);
					//更新页面列表尾部视图内容
					if(pageNextNum.equals("")&&list_footer != null){
						listView.removeFooterView(list_footer);
					}
					for(Map<String, String> resMap : resultList){
						String meetingId = resMap.get("MEETING_ID").toString();
						// SimpleAdapter binds an Integer value to an ImageView as a drawable
						// resource. An "ok" value shows the joined icon, and any other value shows
						// the other icon.
						int isJoin = resMap.get("IS_USER_SELF").toString().equals("ok")?R.drawable.meeting_item_join:R.drawable.meeting_item_non;
						String title = resMap.get("MEET_TITLE").toString();
						// Missing map values are concatenated as the text "null".
						String time = "时间:"+resMap.get("MEET_DATE")+"   "+resMap.get("MEET_START_TIME")+" ~ "+resMap.get("MEET_END_TIME");
						String room = "会议室:"+resMap.get("M_ROOM_NAME");
						String proposer = "申请人:"+resMap.get("APPLY_PERSON");
						//编号、状态、标题、时间、会议室、申请人
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("MEETING_ID", meetingId);
						map.put("IS_USER_SELF", isJoin);
						map.put("MEET_TITLE", title);
						map.put("MEET_DATE",time);
						map.put("M_ROOM_NAME",room);
						map.put("APPLY_PERSON", proposer);
						meetData.add(map);
					}
					//初始化ListView内容
					if(TOTAL_PAGE==1){
						// The adapter is built only for the first page. Later pages add to the
						// same meetData and just notify. Each key binds to the view id at the same
						// index.
						adapter = new SimpleAdapter(activity, meetData, R.layout.meeting_search_item,
								new String[]{"IS_USER_SELF","MEET_TITLE","MEET_DATE","M_ROOM_NAME","APPLY_PERSON","MEETING_ID"}, 
								new int[]{R.id.meet_join,R.id.meet_title,R.id.meet_date, R.id.meet_room,R.id.meet_proposer,R.id.meet_id});
						listView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
					//设置点击事件，跳转到相应的会议详细信息查看页
					listView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							//点击列表尾部加载视图时不跳转
							if (arg2 < 0 || arg2 >= meetData.size()) {
								return;
							}
							String meetingId = (String) meetData.get(arg2).get("MEETING_ID");
							intent = new Intent(activity, MeetingViewActivity.class);
							intent.putExtra("meetingId", meetingId);
							intent.putExtra("ifSearch", true);
							intent.putExtra("search", search);
							// Starting for a result lets the detail screen send back a keyword,
							// which onActivityResult uses to rerun the search.
							activity.startActivityForResult(intent, REQUEST_SEARCH);
						}
					});
					listView.setOnScrollListener(new OnScrollListener(){
						@Override
						public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
						@Override
						public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) {
							if (scrollState == SCROLL_STATE_IDLE) {  // 当不滚动时  
								// The last visible position equals count minus one only when the
								// final row, which is the footer while it is attached, is on
								// screen.
								if (paramAbsListView.getLastVisiblePosition() == paramAbsListView.getCount() - 1) {// 判断是否滚到最底部 
									loadRemnantListItem();
								}
							}
						}
					});

					//当选中底部视图时，加载更多会议
					listView.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							// This covers keyboard or trackball focus landing on the footer, where
							// no scroll event fires.
							if (list_footer == arg1){
								loadRemnantListItem();
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {}
					});
				}else{  
					// Removing the footer and setting a null adapter leaves the list empty. The
					// value 2000 is passed straight to showToast as the duration.
					showToast("没有查询结果!", 2000);
					//没有加载到数据就移除footer
					listView.removeFooterView(list_footer);
					listView.setAdapter(null);
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The finally block runs on every path, including the early return, so a
				// first-page dialog is always dismissed.
				if(progressDialog!=null ){
					progressDialog.dismiss();
				}
			}
		}
	}
}
