/*
 * Shows a paged, searchable list of incoming or outgoing documents that can switch between pending
 * and handled, and opens the chosen item. onCreate reads the kind and type from the intent, builds
 * the views and starts a LoadDataTask. Every load goes through that task: the first load, a
 * search, a reload and scrolling to the end. The task fetches one page from DocClient in the
 * background, then merges it into the shared list and calls updateUI on the UI thread. The pageNum
 * and pageNextNum fields carry the paging state between tasks, and the loading flag stops scroll
 * loads from overlapping.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import com.bribetor.ydjw.client.DocClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocListActivity extends BaseActivity {
	
	// 当前Activity
	public static Activity COL_LIST_ACTIVITY = null;
	
	private SimpleAdapter adapter;
	/**
	 * Rows for the adapter, keyed by DOC_ID, TASK_ID, DOC_TITLE, DOC_SENDER and DOC_DATE; the
	 * adapter is bound to this same list object, so it is only ever cleared and extended in place,
	 * never replaced.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private DocClient client;
	/**
	 * Footer row that is present while another page is available and removed once NEXT_PAGE comes
	 * back blank.
	 */
	private LinearLayout listFootLayout;
	private String docKind, docType, title;
	private LinearLayout searchLayout;
	private EditText searchEt;
	private ImageButton searchBtn;
	private Button showSearchBtn;
	private ImageView searchClearBtn;
	/**
	 * True from a task's onPreExecute until its onPostExecute finishes, which blocks
	 * scroll-triggered loads in between.
	 */
	private boolean loading;
	/**
	 * Most recently started task, kept so that a new first-page load can cancel it.
	 */
	private LoadDataTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doc_list);
        // 取得参数
        docKind = getIntent().getStringExtra("DOC_KIND");
        // A blank or absent DOC_TYPE falls back to the pending list.
        docType = StringHelper.isBlank(getIntent().getStringExtra("DOC_TYPE")) ? Constants.DOC_TYPE_PADDING : getIntent().getStringExtra("DOC_TYPE");
    	// Without a kind neither the title nor the list request can be built, so the screen closes
    	// before any view is wired.
    	if ( StringHelper.isBlank(docKind)) {
    		showToast("未传入有效参数！", Toast.LENGTH_SHORT);
    		this.finish();
    		return;
    	}
        // 初始化
        client = new DocClient();
        initLayout();
        new LoadDataTask().execute(0);
    }
    
	/**
	 * 初始化布局
	 */
	private void initLayout() {
		// 初始化top
		initTitle();
		// 初始化搜索栏
		initSearchBar();
		// Any type other than pending is rewritten to the sended constant, so later equals checks
		// only ever see the two known values.
		if (Constants.DOC_TYPE_PADDING.equals(docType)) {
			docType = Constants.DOC_TYPE_PADDING;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_pressed);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_normal);
			 ((Button)findViewById(R.id.btn_padding)).setTextColor(this.getResources().getColor(R.color.white));
			 ((Button)findViewById(R.id.btn_sended)).setTextColor(this.getResources().getColor(R.color.title_after_content));
		} else {
			docType = Constants.DOC_TYPE_SENDED;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_normal);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_pressed);
			 ((Button)findViewById(R.id.btn_padding)).setTextColor(this.getResources().getColor(R.color.title_after_content));
			 ((Button)findViewById(R.id.btn_sended)).setTextColor(this.getResources().getColor(R.color.white));
		}
		listView = (ListView) findViewById(R.id.doc_list);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnScrollListener(onScrollListener);
		// Inflated once and then added or removed as paging changes; onItemClick compares against
		// this same view to tell the footer from a document row.
		listFootLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
		COL_LIST_ACTIVITY = this;
		
		 btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				COL_LIST_ACTIVITY = null;
				finish();
			}
        });
	}

	private void initTitle() {
		// Chooses one of four titles from kind and type; any kind other than DOC_KIND_IN is
		// treated as outgoing.
		if (docKind.equals(Constants.DOC_KIND_IN)) // 收文
			title = docType.equals(Constants.DOC_TYPE_PADDING) ? this.getResources().getString(R.string.top_title_doc_in_padding) : this.getResources().getString(R.string.top_title_doc_in_sended);
		else // 发文
			title = docType.equals(Constants.DOC_TYPE_PADDING) ? this.getResources().getString(R.string.top_title_doc_out_padding) : this.getResources().getString(R.string.top_title_doc_out_sended);
		initTopBar(title);
	}

    private void initSearchBar() { 
    	searchLayout = (LinearLayout) findViewById(R.id.layout_search);
    	searchBtn = (ImageButton) findViewById(R.id.search_image_btn);
        searchEt = (EditText)findViewById(R.id.search_edit);
        searchClearBtn = (ImageView)findViewById(R.id.search_clean);
        
        showSearchBtn = (Button)findViewById(R.id.top_btn_search);
        showSearchBtn.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View view) {
  				if (searchLayout.getVisibility() == View.GONE) {
  					searchLayout.setVisibility(View.VISIBLE);
  				} else {
  					searchLayout.setVisibility(View.GONE);
  				}
  			}
          });
        
        searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty keyword is refused here, even though every LoadDataTask sends whatever
				// the box holds and a reload sends an empty one.
				if (StringHelper.isBlank(searchEt.getText().toString().trim())) {
					searchEt.requestFocus();
					showToast("请输入查询关键字!", Toast.LENGTH_SHORT);
				} else {
					// 隐藏键盘
					InputMethodManager im = (InputMethodManager) searchEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(DocListActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// 执行搜索
					search();
				}
			}
        });
        
        // 删除输入内容
        searchClearBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View view) { 
				searchEt.setText("");// 清空编辑框内容
			}
		});
        
        this.findViewById(R.id.btn_start_search).setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) { 
				// The second search button reuses searchBtn's handler, so it gets the same blank
				// check and keyboard hiding.
				searchBtn.performClick();
			} 
		});
    }
    
    private void search() {
    	// Resetting to page 1 makes the next task show the progress dialog and cancel any running
    	// load, and makes updateUI bind a fresh adapter; the -1 argument tells the task to clear
    	// the list before adding the new rows.
    	pageNum = "1";
		if (listView.getFooterViewsCount() > 0)
			listView.removeFooterView(listFootLayout);
		list.clear();
		// The adapter is only created in updateUI, so it is refreshed only after an earlier
		// successful load.
		if (adapter != null) adapter.notifyDataSetChanged();
		searchLayout.setVisibility(View.GONE);
		
		new LoadDataTask().execute(-1);
    }
    
    /**
     * On page 1 a new adapter is bound to the shared list; on later pages the list has already
     * been extended by the task, so only a refresh is needed.
     */
    private void updateUI() {
    	if (listView.getFooterViewsCount() == 0)
			listView.addFooterView(listFootLayout);
    	// Example: the first load returns 20 rows with NEXT_PAGE "2". The footer is added, a new
    	// adapter is bound, and pageNum becomes "2". The next scroll load then appends page 2 and
    	// only needs notifyDataSetChanged.
    	if (pageNum.equals("1")) { // 第一次加载
    		adapter = new SimpleAdapter(this, list, R.layout.list_item_simple_icon3,
					new String[] { "DOC_TITLE", "DOC_SENDER", "DOC_DATE" },
					new int[] { R.id.tv_title, R.id.tv_content, R.id.tv_desc });
    		listView.setAdapter(adapter);
    	} else // 上拉加载更多
    		adapter.notifyDataSetChanged();
		// A non-blank next page advances pageNum for the next scroll load; a blank one drops the
		// footer, which also stops onScrollStateChanged from starting more loads.
		if (!StringHelper.isBlank(pageNextNum))
			pageNum = pageNextNum;
		else if (listView.getFooterViewsCount() > 0)
			listView.removeFooterView(listFootLayout);
		// Checked after the merge, so a first page with no rows, or a search with no hits, shows
		// the empty notice.
		if (list.size() == 0)
			showToast("暂无数据!", Toast.LENGTH_SHORT);
    }
    
	private void reload() {
		// Clearing the keyword makes the request unfiltered, and initTitle is rerun because
		// docType may just have changed; unlike search, the old rows stay visible until the -1
		// task replaces them.
		searchEt.setText(""); // 清空编辑框内容
		pageNum = "1";
		initTitle();
		if (listView.getFooterViewsCount() > 0)
			listView.removeFooterView(listFootLayout);
		new LoadDataTask().execute(-1);
	}
    
    /**
     * Pending items open DocDealActivity with request code 1, which onActivityResult turns into a
     * reload; handled items open DocViewActivity without expecting a result.
     */
    private void open(String docId, String docTitle, String taskId) {
    	intent = new Intent();
		intent.putExtra("taskId", taskId);
		intent.putExtra("docId", docId);
		intent.putExtra("docTitle", docTitle);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType", docType);
		// 待办文件
		if (docType.equals(Constants.DOC_TYPE_PADDING)) {
			intent.setClass(this, DocDealActivity.class);
        	startActivityForResult(intent, 1);
		} else { // 已办文件
			intent.setClass(this, DocViewActivity.class);
        	startActivity(intent);
		}
    }

	/**
	 * 事件调度
	 * 
	 * @param v
	 */
	public void forClick(View v) {
		// Ids not listed here fall through with no action.
		switch (v.getId()) {
		case R.id.btn_padding:
			switchList(true);
			break;
		case R.id.btn_sended:
			switchList(false);
			break;
		case R.id.btn_reload:
			reload();
			break;
		}
	}
    
	/**
	 * Repeats the button styling from initLayout for the chosen tab, then reloads the list from
	 * page 1 under the new type.
	 */
	private void switchList(boolean isPadding) {
		if (isPadding) {
			docType = Constants.DOC_TYPE_PADDING;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_pressed);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_normal);
			 ((Button)findViewById(R.id.btn_padding)).setTextColor(this.getResources().getColor(R.color.white));
			 ((Button)findViewById(R.id.btn_sended)).setTextColor(this.getResources().getColor(R.color.title_after_content));
		} else {
			docType = Constants.DOC_TYPE_SENDED;
			findViewById(R.id.btn_padding).setBackgroundResource(R.drawable.bg_btn_left_normal);
			findViewById(R.id.btn_sended).setBackgroundResource(R.drawable.bg_btn_right_pressed);
			 ((Button)findViewById(R.id.btn_padding)).setTextColor(this.getResources().getColor(R.color.title_after_content));
			 ((Button)findViewById(R.id.btn_sended)).setTextColor(this.getResources().getColor(R.color.white));
		}
		reload();
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The footer is skipped; for a row, position is used directly as the index into
				// list, since no header views are added here.
				if (view != listFootLayout) {
					Map<String, String> smap = list.get(position);
					String docId = smap.get("DOC_ID");
					String taskId = smap.get("TASK_ID");
					String docTitle = smap.get("DOC_TITLE");
					open(docId, docTitle, taskId);
				}
			} catch (Exception e) {
			}
		}
	};
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Fires only when scrolling stops, no load is running, the last item (the footer
				// while one exists) is visible, and another page remains. For example, with 20
				// rows plus the footer, getCount is 21 and the load starts once position 20 is
				// visible.
				if (!loading && view.getLastVisiblePosition() == view.getCount() - 1 && !StringHelper.isBlank(pageNextNum))
					new LoadDataTask().execute(0); // 加载更多
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
	}; 
	
	/**
	 * An argument of -1 replaces the list and any other value appends to it; rows are gathered off
	 * the UI thread and only merged into the adapter's list in onPostExecute, on the UI thread.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";
		private boolean clear;
		private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
			// Only a first-page load cancels the previous task and blocks the screen with a
			// dialog; load-more runs quietly behind the footer.
			if (pageNum.equals("1")) { // 第一次加载
				if (loadTask != null) loadTask.cancel(true);
				progressDialog = ProgressDialog.show(DocListActivity.this, "", "数据加载中,请稍候...", true);
			}
			loadTask = this;
		}

		@Override
		protected Boolean doInBackground(Integer ... params) {
			try {
				// 获取数据
				resInfo = client.getList(docKind, docType, searchEt.getText().toString(), pageNum);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					clear = params[0] == -1;
					// Written in the background and read by updateUI and the scroll listener
					// afterwards, on the UI thread.
					pageNextNum = resInfo.getString("NEXT_PAGE");
					rows.addAll(resInfo.getList("DOC_LIST"));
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
					// Clearing here rather than earlier keeps the old rows on screen until the new
					// page has actually arrived.
					if (clear) list.clear();
					list.addAll(rows);
					updateUI();
				} else showToast(msg, Toast.LENGTH_SHORT);
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
			} finally {
				// Reset in finally, so that a failure or exception still allows later scroll loads
				// and closes the dialog.
				loading = false;
				if (progressDialog != null) progressDialog.dismiss();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one open() uses for pending items, so the list refreshes after a
		// document is handled.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			reload();
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_BACK){
        	 // Only the first event of a press clears the static reference; the default back
        	 // handling still runs below.
        	 if (event.getRepeatCount() == 0) {
        		 COL_LIST_ACTIVITY = null;
        	 }
         }
		return super.onKeyDown(keyCode, event);
	}
}
