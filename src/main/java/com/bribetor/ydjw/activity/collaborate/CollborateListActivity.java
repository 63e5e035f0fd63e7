/*
 * Paged list of collaboration documents of one kind, with a pending tab and a handled tab.
 * onCreate reads DOCUMENT_TEM_TYPE and DOC_TYPE (pending when blank), builds the title, search bar
 * and tab buttons, then starts the first load. LoadDataTask fetches one page using docKind,
 * docType, the search text and pageNum. It then appends to or replaces list, and updateUI either
 * builds the adapter (page "1") or refreshes it, then moves pageNum to NEXT_PAGE. Scrolling to the
 * bottom loads the next page. Search, reload, a tab switch and RESULT_OK from the deal screen all
 * restart at page "1" with argument -1, which clears old rows. Tapping a "frm" item opens the deal
 * screen for pending items or the view screen for handled ones.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.CollborateClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公文换笺列表
 * 
 * 
 */
public class CollborateListActivity extends BaseActivity{

	private LinearLayout listFootLayout; // 列表项脚布局对象
	private Button backButton;
	
	private List<Map<String,String>> list  = new ArrayList<Map<String,String>>();
	private CollborateClient client;
	private ImageButton searchBtn; // 搜索按钮对象
	private ImageView searchClearBtn; // 搜索输入框清除按钮对象
	private EditText searchEt; // 搜索输入框对象
	private LinearLayout searchLayout; // 搜索布局对象
	private Button showSearchBtn; // 搜索布局显示按钮对象
	private String  docKind; //文件类型
	private String  docType; //待办/已办列表类型
	/**
	 * Set from the response's DOC_TYPE on every load and null before the first response. add()
	 * opens the add screen only when it equals "frm".
	 */
	private String isAddCollborate;
	private String title;
	private List tmp ;
	/**
	 * Static pointer to the live instance. initLayout sets it, and both the back button and the
	 * back key clear it.
	 */
	public static Activity COL_LIST_ACTIVITY ; 
	//列表项数据对象
	private SimpleAdapter adapter;  
	/**
	 * True from a task's onPreExecute until its onPostExecute finally block. The scroll listener
	 * checks it so no second page load starts meanwhile.
	 */
	private boolean loading;
	/**
	 * The most recently started task, kept so a new page-1 load can cancel it.
	 */
	private LoadDataTask loadTask;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collaborate_list);
		docKind = getIntent().getStringExtra("DOCUMENT_TEM_TYPE");//文件类型
		//待已办表示
		docType = StringHelper.isBlank(getIntent().getStringExtra("DOC_TYPE")) ? Constants.DOC_TYPE_PADDING : getIntent().getStringExtra("DOC_TYPE") ;
		// finish() does not return from onCreate, so initLayout and the first load still run after
		// this toast.
		if (StringHelper.isBlank(docKind)) {
			showToast("未传入有效参数！", Toast.LENGTH_SHORT);
			finish();
		}
		client = new CollborateClient();	//公文换笺
		initLayout();
		// An argument of 0 tells the task to append to the list, while -1 tells it to clear the
		// list first.
		new LoadDataTask().execute(new Integer[] { 0 });
	}
	
	private void initLayout(){
		//顶部栏
		initTitle();
		//查询栏
		initSearchBar();
		
		//待办 已办
		if(Constants.DOC_TYPE_PADDING.equals(docType)){
			docType = Constants.DOC_TYPE_PADDING;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_pressed);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_normal);
			((Button) findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.white));
			((Button) findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.title_after_content));
		}else{
			docType = Constants.DOC_TYPE_SENDED;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_normal);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_pressed);
			((Button) findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.title_after_content));
			((Button) findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
		}
		
		listView = (ListView) findViewById(R.id.doc_list);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
		
		// Inflated once and reused. updateUI adds it, search and reload remove it, and onItemClick
		// compares taps against this same instance.
		listFootLayout = (LinearLayout)LayoutInflater.from(this).inflate(
				R.layout.list_footer,null);
		
		COL_LIST_ACTIVITY = this ;
		
		backButton = (Button) findViewById(R.id.top_btn_back);
		backButton.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				COL_LIST_ACTIVITY = null ; 
				finish() ;
			}
		});
	}

	/**
	 * 顶部栏
	 */
	private void initTitle(){
		String temp = getIntent().getStringExtra("TEM_TYPE_NAME");
		// The title is TEM_TYPE_NAME followed by the pending or handled suffix. If the extra is
		// missing, the text starts with "null".
		title = temp+( docType.equals(Constants.DOC_TYPE_PADDING) ? 
				getResources().getString(R.string.top_title_collborate_padding) : 
					getResources().getString(R.string.top_title_collborate_sended) );
		initTopBar(title);
		
	}
	
	/**
	 * 搜索栏
	 */
	private void initSearchBar(){
		//搜索栏
		searchLayout = (LinearLayout) findViewById(R.id.layout_search);
		
		searchBtn = (ImageButton) findViewById(R.id.search_image_btn); // 查询按钮对象
		searchEt = (EditText) findViewById(R.id.search_edit); // 查询输入框对象
		searchClearBtn = (ImageView) findViewById(R.id.search_clean); // 输入框清除按钮对象
		
		showSearchBtn = (Button) findViewById(R.id.top_btn_search);
		showSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each tap flips the search bar between shown and hidden.
				if (searchLayout.getVisibility() == View.GONE) {
					searchLayout.setVisibility(View.VISIBLE);
				} else {
					searchLayout.setVisibility(View.GONE);
				}
			}
		});

		// 查询按钮点击事件
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				search();
			}
		});
		//清除按钮点击事件
		searchClearBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchEt.setText("");
			}
		});
	}
	
	/**
	 * 查询
	 */
	private void search(){
		//输入框中获取数据
		String course = searchEt.getText().toString().trim();
		// A blank keyword sends no request and only refocuses the input.
		if (StringHelper.isBlank(course)) {
			searchEt.requestFocus();
			showToast("请输入查询关键字!", Toast.LENGTH_SHORT);
			return;
		}
		// 清除以前的脚布局，为了更新数据后显示始终是在最下边
		pageNum = "1";
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(listFootLayout);
		}
		list.clear();
		// adapter is only created in updateUI, so it is still null before the first successful
		// load.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		searchLayout.setVisibility(View.GONE);
		// The keyword is not passed in. doInBackground reads it from searchEt, which still holds
		// it here.
		new LoadDataTask().execute(new Integer[] { -1 });
	}
	
	/**
	 * 列表框的监听事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			try {
				// The footer sits at position list.size(), so without this check list.get would go
				// out of range.
				if(view == listFootLayout){
					return;
				}
				Map map = list.get(position);
				String DOC_EXT = (String)map.get("DOC_EXT");
				// Only items whose DOC_EXT is "frm" can be opened on the device. Any other
				// extension gets a toast.
				if("frm".equals(DOC_EXT)){
					String docId = (String)map.get("DOC_ID");
					String taskId =  (String)map.get("TASK_ID") ;
					String docTitle = (String)map.get("DOC_TITLE");
					open(docId,taskId,docTitle);
				}
				else{
					showToast("该审批不是表单格式,请从PC端办理", Toast.LENGTH_SHORT);
				}
				
			} catch (Exception e) {
				
			}

		}
	};
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page once scrolling stops on the last row, the server gave a next page
			// and no load is still running, so a second idle event starts no duplicate request.
			if (!loading && scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
					&& !StringHelper.isBlank(pageNextNum)) {
					// 滚动到底部时
				new LoadDataTask().execute(new Integer[] { 0 });
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
		
	};
	
	/**
	 * 更新UI
	 */
	private void updateUI(){
		// The footer is added back here because search and reload remove it before page 1 loads.
		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(listFootLayout);// 加载更多
		}
		if (pageNum.equals("1")) { // 第一页数据
			// The adapter wraps the same list object, so later pages only need
			// notifyDataSetChanged after the task adds rows.
			adapter = new SimpleAdapter(this, list, R.layout.list_item_simple_icon3,
					new String[] {"DOC_TITLE","DOC_USER","CREATE_TIME" }, new int[] { R.id.tv_title, R.id.tv_content,R.id.tv_desc});
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// For example, NEXT_PAGE "3" makes the next load request page "3". A blank value marks the
		// last page, so the footer goes and the scroll listener stops loading.
		if (!StringHelper.isBlank(pageNextNum)) {// 有下一页
			pageNum = pageNextNum;
		} else {// 无下一页移除脚布局
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(listFootLayout);
			}
		}
		if (list.size() == 0) {
			showToast("暂无数据!", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 重新加载
	 */
	private void reload(){
		// The search text is cleared because doInBackground reads searchEt, so a reload fetches
		// the unfiltered list.
		searchEt.setText("");
		pageNum = "1";
		// The title is rebuilt because switchList may have changed docType just before.
		initTitle();
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(listFootLayout);
		}
		new LoadDataTask().execute(new Integer[] { -1 });
		
	}
	
	/**
	 * 新增换笺
	 */
	private void add(){
		// Relies on the DOC_TYPE value from the most recent response.
		if("frm".equals(isAddCollborate)){
			intent = new Intent();
			intent.putExtra("DOCUMENT_TEM_TYPE", docKind);
			intent.putExtra("TEM_TYPE_NAME", getIntent().getStringExtra("TEM_TYPE_NAME"));
			intent.setClass(this, CollborateAddActivity.class);
			startActivity(intent);
		}else{
			showToast("该审批不是表单格式,请从PC端新增", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * 打开列表项
	 * 
	 * @param docId
	 *            公文Id
	 * @param taskId
	 *            待办，已办事件taskId
	 */
	private void open(String docId,String taskId,String docTitle) {
		intent = new Intent();
		intent.putExtra("taskId", taskId);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		intent.putExtra("docTitle", docTitle);
		intent.putExtra("TEM_TYPE_NAME", getIntent().getStringExtra("TEM_TYPE_NAME"));
		//待办, 去办理
		if(docType.equals(Constants.DOC_TYPE_PADDING)){
			intent.setClass(this, CollborateDealActivity.class);
			startActivityForResult(intent, 1);
			
		}else{//已办 查看
			intent.setClass(this, CollborateViewActivity.class);
			startActivity(intent);
		}
	}
	
	public void forClick(View view){
		// Ids other than these four are ignored.
		switch (view.getId()){
				case R.id.btn_add://新增
					add();
					break;
				case R.id.btn_padding://待办换笺
					switchList(true);
					break;
				case R.id.btn_sended://已办换笺 
					switchList(false);
					break;
				case R.id.btn_reload://刷新
					reload();
					break;
		}
		
	}
	
	/**
	 * 动态切换公文列表
	 * @param isPadding true-待办列表，false-已办列表
	 */
	private void switchList(boolean isPadding){
		if(isPadding){
			docType = Constants.DOC_TYPE_PADDING;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_pressed);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_normal);
			((Button) findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.white));
			((Button) findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.title_after_content));
		}else{
			docType = Constants.DOC_TYPE_SENDED;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_normal);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_pressed);
			((Button) findViewById(R.id.btn_padding)).setTextColor(getResources().getColor(R.color.title_after_content));
			((Button) findViewById(R.id.btn_sended)).setTextColor(getResources().getColor(R.color.white));
		}

		// Reloads even when the tapped tab was already active.
		reload();
	}
	
	/**
	 * 异步加载公文列表数据异步任务类
	 *
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
		
		private String msg = "";
		/**
		 * Decided in the background from the -1 argument and applied on the UI thread.
		 */
		private boolean clearList;
		/**
		 * Rows of the fetched page, held until onPostExecute adds them to list.
		 */
		private List pageData;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
			// Only page-1 loads cancel the previous task and show the dialog. Next-page loads from
			// scrolling run without a dialog.
			if (pageNum.equals("1")) {// 第一页数据
				// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
				// cancelled task's rows never reach the list.
				if (loadTask != null) loadTask.cancel(true);
				progressDialog = ProgressDialog.show(CollborateListActivity.this, "", "数据加载中,请稍候...",true);
			}
			loadTask = this;
		}

		@Override
		protected Boolean doInBackground(Integer... values) {
			try {
				resInfo= client.getList(docKind,docType,searchEt.getText().toString(),pageNum);
				// Stored before the success check, so a failed response still updates
				// isAddCollborate.
				isAddCollborate = resInfo.getString("DOC_TYPE");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					//重新加载时清除以前的数据
					clearList = values[0] == -1;
					pageNextNum = resInfo.getString("NEXT_PAGE");
					pageData = resInfo.getList("DOC_LIST");
					return true;
				} else {
					this.msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// The list is changed only here on the UI thread, never in doInBackground.
					if (clearList)
						list.clear();
					list.addAll(pageData);
					updateUI();
				} else {
					showToast(this.msg, Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
			}finally{
				// Reset whatever the outcome, so scrolling can start the next page afterwards.
				loading = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one used in open() for the deal screen.
		if(requestCode == 1 &&resultCode ==RESULT_OK ){
			reload();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first event of a held back key clears the pointer. The default handling
			// then runs for every back press.
			if (event.getRepeatCount() == 0) {
				COL_LIST_ACTIVITY = null ;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
