/*
 * Lists the mail of one external account, chosen by the MAIL_ACCOUNT_ID extra, for one of three
 * boxes picked by the bottom buttons, and opens a tapped mail in a viewer or editor screen. Every
 * load runs through MailListAsync: the caller resets TOTAL_PAGE to 0 and pageNum to "1", the task
 * fetches one page using comeFrom, pageNum and searchTitle, and onPostExecute turns each result
 * row into a MailListInfo appended to mailListInfo. The first page builds the adapter and adds a
 * footer view; scrolling to the end or selecting the footer calls loadRemnantListItem, which
 * requests the next page while NEXT_PAGE is non-empty. Refresh, search, switching box and a
 * RESULT_OK return from a child screen all repeat the same reset before reloading.
 */
package com.bribetor.ydjw.activity.outMail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.MailListAdapter;
import com.bribetor.ydjw.client.OutMailClient;
import com.bribetor.ydjw.domain.MailListInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutMailListActivity extends BaseActivity {
	
	/**
	 * Counts pages loaded since the last reset and is incremented in doInBackground. A value of 0
	 * marks a fresh load, so onPreExecute cancels the previous task and shows the progress dialog;
	 * a value of 1 in onPostExecute marks the first page, which builds the adapter.
	 */
	private int TOTAL_PAGE = 0;
	/**
	 * Most recently started task, kept so a fresh load can cancel it and loadRemnantListItem can
	 * avoid starting a page while one is still running.
	 */
	private MailListAsync loadTask;
	Boolean footFlag = false;
	/**
	 * Search text sent with each page request; empty means no filter, and the empty-result toast
	 * uses it to choose between a no-results message and an empty-box message.
	 */
	private String searchTitle="";
	private OutMailClient mailClient=new OutMailClient();
	private MailListAdapter adapter;
	/**
	 * Rows shown by the list. updateViews replaces it with a new list on the first page and later
	 * pages append to it, so the adapter created on the first page keeps seeing the same list.
	 */
	private ArrayList<MailListInfo> mailListInfo = new ArrayList<MailListInfo>();
	List<Map<String, Object>> contents;
	private String currentDate;
	/**
	 * Current box: "AN", "BN" or "CN". It selects the client call, the keys read from each result
	 * row and the screen opened for a tapped mail.
	 */
	private String comeFrom;
	private String msg;
	private Button cnButton;
	private Button bnButton;
	private Button anButton;
	private LinearLayout rl;
	private LinearLayout ll;
	private Map<String,Integer> mapPos;
	private ListView listView;
	/**
	 * Copied into each new row's show state; when a row's show state is true, tapping it toggles
	 * its check mark instead of opening the mail.
	 */
	private boolean ifShow = false;
	private String ids = "";
	private String delSuccessIds;
	private LinearLayout loading;
	/**
	 * Footer view inflated once and reused; it is removed whenever a load is reset and added back
	 * on the first page only if more pages exist.
	 */
	private LinearLayout list_footer;
	
	private View searchView;
	private Button searchButton;
	private EditText searchEditText;
	private ImageButton searchImageButton;
	private ImageView cleanSearchImageView;
	private ImageView startSearchImageView;
	
	private LinearLayout llNew;
	private LinearLayout llFresh;
	private String accountId="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// May be null if the extra was not set; it is passed unchanged to the client and to every
		// screen started from here.
		accountId = it.getStringExtra("MAIL_ACCOUNT_ID");
		// Must come before setContentView, since window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_out_list);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		init();
		// The first load uses the "AN" box set in init; TOTAL_PAGE starts at 0, so the progress
		// dialog is shown.
		new MailListAsync().execute("");
	}
	private void init() {
		comeFrom="AN";
		// Captured once, so judgeDate measures today, yesterday and the day before against the day
		// this screen was created.
		currentDate=TimeHelper.getCurrentDate();
		
		initTopBar(getResources().getString(R.string.top_title_mail_an_list));
		
		rl=(LinearLayout)findViewById(R.id.mail_list_bottom_rl);
		ll=(LinearLayout)findViewById(R.id.mail_list_bottom_ll);
		
		searchView = findViewById(R.id.mail_list_search);
		llNew = (LinearLayout)findViewById(R.id.mail_list_ll_new);
		llFresh = (LinearLayout)findViewById(R.id.mail_list_ll_fresh);
		llNew.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent it = new Intent(OutMailListActivity.this,OutMailAddActivity.class);
				it.putExtra("MAIL_ACCOUNT_ID", accountId);
				startActivity(it);
			}
		});
		// Reloads the current box from page 1 and drops any search filter; clearing and notifying
		// first keeps the adapter from showing stale rows during the load.
		llFresh.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mailListInfo.size()>0) {
					mailListInfo.clear();
					adapter.notifyDataSetChanged();
				}
				searchTitle="";
				TOTAL_PAGE = 0;
				pageNum = "1";
				// The footer is removed so that updateViews can add it again only if the first
				// page reports a next page.
				if(listView!=null&&listView.getFooterViewsCount()>0){
					listView.removeFooterView(list_footer);
				}
				new MailListAsync().execute("");
			}
		});
		searchButton = (Button) findViewById(R.id.top_btn_search);
		// Only shows or hides the search bar; the search itself is started by the two search
		// buttons below.
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (searchView.getVisibility()==View.VISIBLE) {
					searchView.setVisibility(View.GONE);
				}else{
					searchView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchImageButton = (ImageButton)findViewById(R.id.search_image_btn);
		// Blank or whitespace-only input just shows a toast asking for search text; otherwise the
		// trimmed text becomes the filter and the current box reloads from page 1.
		searchImageButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast("请输入查询内容", 2000);
				}else{
					if (mailListInfo.size()>0) {
						mailListInfo.clear();
			    		adapter.notifyDataSetChanged();
			    	}
					searchTitle = searchEditText.getText().toString().trim();
					TOTAL_PAGE = 0;
					pageNum = "1";
					if(listView!=null&&listView.getFooterViewsCount()>0){
						listView.removeFooterView(list_footer);
					}
					new MailListAsync().execute("");
				}
			}
		});
		searchEditText = (EditText)findViewById(R.id.search_edit);
		cleanSearchImageView = (ImageView)findViewById(R.id.search_clean);
		cleanSearchImageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		startSearchImageView = (ImageView)findViewById(R.id.btn_start_search);
		// Behaves like the image button above: blank input shows a toast, and any other input
		// restarts the load from page 1 with the trimmed text as the filter.
		startSearchImageView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast("请输入查询内容", 2000);
				}else{
					if (mailListInfo.size()>0) {
						mailListInfo.clear();
			    		adapter.notifyDataSetChanged();
			    	}
					searchTitle = searchEditText.getText().toString().trim();
					TOTAL_PAGE = 0;
					pageNum = "1";
					if(listView!=null&&listView.getFooterViewsCount()>0){
						listView.removeFooterView(list_footer);
					}
					new MailListAsync().execute("");
				}
			}
		});
		anButton=(Button)findViewById(R.id.mail_list_btnAN);
		bnButton=(Button)findViewById(R.id.mail_list_btnBN);
		cnButton=(Button)findViewById(R.id.mail_list_btnCN);	
		
		anButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bottomBtnPressed(1);
			}
		});
		bnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bottomBtnPressed(2);
			}
		});
		cnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				bottomBtnPressed(3);
			}
		});
					
	}
	
	/**
	 * Tag 1, 2 or 3 highlights one of the three buttons, sets the matching title and sets comeFrom
	 * to "AN", "BN" or "CN"; any other tag leaves styling and box unchanged but still reloads. The
	 * reset below must finish before execute, since onPreExecute and doInBackground read
	 * TOTAL_PAGE and pageNum.
	 */
	private void bottomBtnPressed(int tag) {
		if(tag==1){
			anButton.setBackgroundResource(R.drawable.bg_top_btn_three_left_pressed);
			bnButton.setBackgroundResource(R.drawable.bg_top_btn_three_middle_normal);
			cnButton.setBackgroundResource(R.drawable.bg_top_btn_three_right_normal);
			
			anButton.setTextColor(this.getResources().getColor(R.color.white));
			bnButton.setTextColor(this.getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(this.getResources().getColor(R.color.option_text_color));
			
			//调用界面加载数据
			initTopBar(getResources().getString(R.string.top_title_mail_an_list));
			comeFrom="AN";
		}else if(tag==2){
			anButton.setBackgroundResource(R.drawable.bg_top_btn_three_left_normal);
			bnButton.setBackgroundResource(R.drawable.bg_top_btn_three_middle_pressed);
			cnButton.setBackgroundResource(R.drawable.bg_top_btn_three_right_normal);
			
			anButton.setTextColor(this.getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(this.getResources().getColor(R.color.white));
			cnButton.setTextColor(this.getResources().getColor(R.color.option_text_color));
			//调用界面加载数据
			initTopBar(getResources().getString(R.string.top_title_mail_bn_list));
			comeFrom="BN";
		}else if(tag==3){
			anButton.setBackgroundResource(R.drawable.bg_top_btn_three_left_normal);
			bnButton.setBackgroundResource(R.drawable.bg_top_btn_three_middle_normal);
			cnButton.setBackgroundResource(R.drawable.bg_top_btn_three_right_pressed);
			
			anButton.setTextColor(this.getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(this.getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(this.getResources().getColor(R.color.white));
			
			//调用界面加载数据
			initTopBar(getResources().getString(R.string.top_title_mail_cn_list));
			comeFrom="CN";
		}
		if(listView!=null&&listView.getFooterViewsCount()>0){
			listView.removeFooterView(list_footer);
		}
		searchTitle="";
		mailListInfo.clear();
		// adapter is still null if no page has produced rows yet.
		if(adapter!=null)adapter.notifyDataSetChanged();
		TOTAL_PAGE = 0;
		pageNum = "1";
		new MailListAsync().execute("");
	}
	
	/**
	 * 返回键监听
	 * */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result=true;
		// Only the first press of back closes the screen, and returning true consumes it; repeats
		// from a held key and all other keys go to the superclass.
		if((keyCode==KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount()==0)){
			back();
		}else{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * 返回
	 */
	private void back(){
		// finish is posted to handler instead of being called inside the key callback.
		handler.post(new Runnable(){
			public void run(){
				OutMailListActivity.this.finish();
			}
		});
	}
	
	/**
	 * 日期判断
	 * 
	 * @return 1,当天；2，昨天；3，前天；4，其他。
	 * */
	private int judgeDate(String strDate){
		// Uses plain string equality, so strDate must be in the same text form TimeHelper gives
		// currentDate; a date equal to currentDate minus one day gives 2, and anything older than
		// two days gives 4.
		String yesterday = TimeHelper.addDay(currentDate, -1);
		String beforeYesterday = TimeHelper.addDay(currentDate, -2);
		int dateType;

		if(currentDate.equals(strDate)){
			dateType = 1;
		}else if (yesterday.equals(strDate)){
			dateType = 2;
		}else if (beforeYesterday.equals(strDate)){
			dateType = 3;
		}else {
			dateType = 4;
		}

		return dateType;
	}
	
	/**
	 * On the first page this starts a new row list and, when the response names a next page,
	 * attaches the footer once and keeps its loading view for loadRemnantListItem; when footFlag
	 * is set it clears the list instead.
	 */
	private void updateViews(){
		mailListInfo = new ArrayList<MailListInfo>();
		if (footFlag) {
			mailListInfo.clear();
			adapter.notifyDataSetChanged();
		}else if(!"".equals(this.pageNextNum)){
			if (list_footer==null) {
				list_footer = (LinearLayout) LayoutInflater.from(OutMailListActivity.this).inflate(
						R.layout.list_footer, null);
			}
			loading = (LinearLayout) list_footer.findViewById(R.id.loading);
			if (listView!=null&&listView.getFooterViewsCount()==0) {
				listView.addFooterView(list_footer);
			}
		}
	}
	
	/**
	 * Does nothing until the first page has inflated the footer and set loading. With no next page
	 * it removes the footer; otherwise it starts the next page only when no task is running, so
	 * repeated scroll events cannot start overlapping loads.
	 */
	private void loadRemnantListItem() {
		if (loading!=null) {
			if("".equals(pageNextNum)){
				if (list_footer!=null) {
					listView.removeFooterView(list_footer);
				}
			}else if (loadTask==null||loadTask.getStatus()==AsyncTask.Status.FINISHED) {
				loading.setVisibility(View.VISIBLE);
				new MailListAsync().execute("");
			}
		}
	}
	
	/**
	 * 根据邮件状态获取显示图标
	 * */
	private int getPic(String readFlag,String mailStep,String attach){
		// readFlag 0 or 1 picks unread or read, attach 0 or 1 picks without or with attachment,
		// and mailStep 1, 2 or 3 picks urgent, important or plain; for example ("1","3","1") gives
		// icon_mail_read_attach. Any other combination keeps the plain unread icon, and
		// non-numeric input makes parseInt throw NumberFormatException.
		int pic =  R.drawable.icon_mail_unread;
		int readValue = Integer.parseInt(readFlag);
		int stepValue = Integer.parseInt(mailStep);
		int attachValue = Integer.parseInt(attach);

		switch(readValue){
			case 0:
				switch (attachValue) {
					case 0:
						switch (stepValue) {
							case 1:
								pic = R.drawable.icon_mail_unread_urgent;
								break;
							case 2:
								pic = R.drawable.icon_mail_unread_important;
								break;
							case 3:
								pic = R.drawable.icon_mail_unread;
								break;
						}
						break;
				case 1:
					switch (stepValue) {
						case 1:
							pic = R.drawable.icon_mail_unread_urgent_attach;
							break;
						case 2:
							pic = R.drawable.icon_mail_unread_important_attach;
							break;
						case 3:
							pic = R.drawable.icon_mail_unread_attach;
							break;
						}
						break; 
				}
				break;
			case 1:
				switch (attachValue) {
					case 0:
						switch (stepValue) {
							case 1:
								pic = R.drawable.icon_mail_read_urgent;
								break;
							case 2:
								pic = R.drawable.icon_mail_read_important;
								break;
							case 3:
								pic = R.drawable.icon_mail_read;
								break;
						}
						break;
					case 1:
						switch (stepValue) {
							case 1:
								pic = R.drawable.icon_mail_read_urgent_attach;
								break;
							case 2:
								pic = R.drawable.icon_mail_read_important_attach;
								break;
							case 3:
								pic = R.drawable.icon_mail_read_attach;
								break;
						}
						break;
				}
				break;
		}
		return pic;
	}
	
	/**
	 * 改变点击项的状态
	 * */
	private void changeStateAndNums(MailListInfo mailListInfo){
		// Swaps a tapped row's unread icon for the read icon of the same kind so the list shows it
		// as opened; read icons and unknown values are left unchanged.
		switch(mailListInfo.getMailIcon()) {
			case R.drawable.icon_mail_unread:{
				mailListInfo.setMailIcon(R.drawable.icon_mail_read);
				break;
			}
			case R.drawable.icon_mail_unread_attach:{
				mailListInfo.setMailIcon(R.drawable.icon_mail_read_attach);
				break;
			}
			case R.drawable.icon_mail_unread_important:{
				mailListInfo.setMailIcon(R.drawable.icon_mail_read_important);
				break;
			}
			case R.drawable.icon_mail_unread_important_attach:{
				mailListInfo.setMailIcon(R.drawable.icon_mail_read_important_attach);
				break;
			}
			case R.drawable.icon_mail_unread_urgent:{
				mailListInfo.setMailIcon(R.drawable.icon_mail_read_urgent);
				break;
			}
			case R.drawable.icon_mail_unread_urgent_attach:{
				mailListInfo.setMailIcon(R.drawable.icon_mail_read_urgent_attach);
				break;
			}
		}
	}
	
	/**
	 * Applies the same unread-to-read mapping to a map row whose "PIC" entry holds the icon id as
	 * a number or numeric text.
	 */
	private void changeStateAndNums(Map<String, Object> map){
		switch(Integer.parseInt(map.get("PIC").toString())) {
			case R.drawable.icon_mail_unread:{
				map.put("PIC",R.drawable.icon_mail_read);
				break;
			}
			case R.drawable.icon_mail_unread_attach:{
				map.put("PIC",R.drawable.icon_mail_read_attach);
				break;
			}
			case R.drawable.icon_mail_unread_important:{
				map.put("PIC",R.drawable.icon_mail_read_important);
				break;
			}
			case R.drawable.icon_mail_unread_important_attach:{
				map.put("PIC",R.drawable.icon_mail_read_important_attach);
				break;
			}
			case R.drawable.icon_mail_unread_urgent:{
				map.put("PIC",R.drawable.icon_mail_read_urgent);
				break;
			}
			case R.drawable.icon_mail_unread_urgent_attach:{
				map.put("PIC",R.drawable.icon_mail_read_urgent_attach);
				break;
			}
		}
	}
	
	/**
	 * "AN" mails open in OutMailViewActivity; "BN" mails open in OutMailAddActivity with opt 4,
	 * and "CN" mails in the same screen without opt. Every branch uses request code 1, which
	 * onActivityResult checks before reloading.
	 */
	private void goToMailView(final String mailId){
		handler.post(new Runnable(){
			public void run(){
				if ("AN".equals(comeFrom)) {
					Intent it = new Intent(OutMailListActivity.this,OutMailViewActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					it.putExtra("MAIL_ACCOUNT_ID", accountId);
					startActivityForResult(it, 1);
				}else if ("BN".equals(comeFrom)) {
					Intent it = new Intent(OutMailListActivity.this,OutMailAddActivity.class);
					it.putExtra("MAIL_ACCOUNT_ID", accountId);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					it.putExtra("opt", 4);
					startActivityForResult(it, 1);
				}else if ("CN".equals(comeFrom)) {
					Intent it = new Intent(OutMailListActivity.this,OutMailAddActivity.class);
					it.putExtra("MAIL_ACCOUNT_ID", accountId);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					startActivityForResult(it, 1);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from a screen opened by goToMailView triggers a reload; other results
		// keep the current list and page.
		if (requestCode==1&&resultCode==RESULT_OK) {
			if (mailListInfo.size()>0) {
				mailListInfo.clear();
				adapter.notifyDataSetChanged();
			}
			searchTitle = "";
			TOTAL_PAGE = 0;
			pageNum = "1";
			if(listView!=null&&listView.getFooterViewsCount()>0){
				listView.removeFooterView(list_footer);
			}
			new MailListAsync().execute("");
		}
	}
	/**
	 * 异步获取邮件列表
	 */
	private class MailListAsync extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected void onPreExecute() {
			// A fresh load cancels the previous task, allowing interruption, and shows a blocking
			// dialog; later pages rely on the footer's loading view instead.
			if(TOTAL_PAGE == 0){
				if (loadTask!=null) loadTask.cancel(true);
				progressDialog = ProgressDialog.show(OutMailListActivity.this, "请稍候...", "外部邮件列表获取中...", true);
			}
			loadTask = this;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs on the worker thread before the request, so onPostExecute sees 1 for the first
			// page after a reset.
			TOTAL_PAGE++;
			try {
				if ("AN".equals(comeFrom)) {
					resInfo = mailClient.getMailInBoxList(accountId, pageNum, searchTitle);
				} else {
					// Both non-"AN" boxes share one client call and differ only by box code: "00A"
					// for "BN", "00B" for "CN".
					String boxCode = "BN".equals(comeFrom) ? "00A" : "00B";
					resInfo = mailClient.getMailOutBoxList(boxCode, accountId, pageNum, searchTitle);
				}
				// Success means a non-null result whose success code is 0; any other code leaves
				// the result's message in msg for the toast.
				if (null != resInfo && resInfo.getSuccess() == 0) {
					return true;
				}
				msg = resInfo.getMsg();
			} catch (Exception e) {
				// Any exception thrown during the request leaves its message in msg, and the task
				// returns false.
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result){
					List<Map<String, String>> listResult = new ArrayList<Map<String, String>>();
					if ("AN".equals(comeFrom)) {
						listResult = resInfo.getList("MAIL_INBOX_LIST");
						// pageNextNum matters only as empty or not: empty means there is no
						// further page, which stops loadRemnantListItem and keeps the footer off.
						pageNextNum = resInfo.getString("NEXT_PAGE");
					} else {
						listResult = resInfo.getList("MAIL_OUTBOX_LIST");
						pageNextNum = resInfo.getString("NEXT_PAGE");
					}
					// First page after a reset: look up the list view once and let updateViews
					// start a new row list and add the footer if more pages follow.
					if (TOTAL_PAGE == 1) {
						if (listView==null) {
							listView = (ListView)findViewById(R.id.new_listview);
						}
						updateViews();
					}
					// An empty page shows a toast chosen by search text and box, and returns
					// before pageNum advances, so a later attempt requests the same page again.
					if(listResult == null || listResult.size() == 0){
						String toast = "";
						if (!searchTitle.equals("")) {
							toast = "无查询结果";
						}else {
							if ("AN".equals(comeFrom)) {
								toast = "收件箱无数据";
							}else if ("BN".equals(comeFrom)) {
								toast = "发件箱无数据";
							}else if ("CN".equals(comeFrom)) {
								toast = "草稿箱无数据";
							}
						}
						showToast(toast, 2000);
						listView.removeFooterView(list_footer);
						return;
					}
					// Advanced only after a non-empty page, so the next loadRemnantListItem call
					// requests the following page; for example "1" becomes "2".
					pageNum = String.valueOf(Integer.parseInt(pageNum)+1);
					String attach = "";
					String mailStep = "00A";
					// The non-inbox branch never sets readFlag, so those rows keep "1" and show
					// read icons.
					String readFlag = "1";
					String title = "";
					String sender = "";
					String sendTime = "";
					String id = "";
					int i = 0;
					for (Map<String, String> resMap : listResult) {
						if ("AN".equals(comeFrom)) {
							title = resMap.get("MESSAGE_SUBJECT");
							sendTime = resMap.get("MESSAGE_SEND_TIME");
							// Keeps the text before the first space, for example "A B" becomes
							// "A", so judgeDate compares only the date part; a value with no space
							// makes substring throw, and the outer catch turns that into a toast.
							sendTime = sendTime.substring(0, sendTime.indexOf(" "));
							readFlag = resMap.get("MESSAGE_IS_SEEN");
							attach = resMap.get("ATTACHMENT_NUM");
							sender = resMap.get("MESSAGE_FROM");
							id = resMap.get("MAIL_INBOX_ID");
						} else {
							title = resMap.get("MESSAGE_SUBJECT");
							sendTime = resMap.get("CREATE_TIME");
							sendTime = sendTime.substring(0, sendTime.indexOf(" "));
							attach = resMap.get("ATTACHMENT_NUM");
							sender = "";
							id = resMap.get("MAIL_OUTBOX_ID");
						}
						// mailStep stays "00A", so every row passes step "3" and gets a plain
						// icon; the attach flag is "1" only when ATTACHMENT_NUM equals "00A".
						int pic = getPic(readFlag, "00A".equals(mailStep) ? "3" : "0","00A".equals(attach) ? "1" : "0");
						int sort = judgeDate(sendTime);
						MailListInfo mli = new MailListInfo();
						mli.setMailIcon(pic);
						mli.setMailTitle(title);
						mli.setMailTime(sendTime);
						mli.setMailSender(sender);
						mli.setMailId(id);
						mli.setMailSort(sort);
						mli.setCheckState(false);
						mli.setShowState(ifShow);
						// i restarts at 0 for each page, so the position is the row's index within
						// its own page.
						mli.setPosition(i++);
						mailListInfo.add(mli);
					}
					
					// The first page creates the adapter over the list from updateViews; later
					// pages only notify, because their rows were appended to that same list.
					if(TOTAL_PAGE == 1){
						adapter = new MailListAdapter(OutMailListActivity.this,mailListInfo);
						listView.setAdapter(adapter);
					}else{
						adapter.notifyDataSetChanged();
					}
		    		
		    		// The listeners are set again after every page, replacing the earlier ones;
		    		// taps on the footer are ignored.
		    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							try{
								if(arg1!=list_footer){
									MailListInfo mli = (MailListInfo)arg0.getItemAtPosition(arg2);
									// In selection mode a tap toggles the row's check state;
									// otherwise the row is marked read locally before the mail
									// screen opens.
									if(mli.isShowState()){
										adapter.changeCheckState(arg2, arg1);
						    			adapter.notifyDataSetChanged();
									}else{
										changeStateAndNums(mli);
										adapter.notifyDataSetChanged();
										goToMailView(mli.getMailId());
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
		    		
		    		listView.setOnScrollListener(new AbsListView.OnScrollListener(){
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount){
						}

						public void onScrollStateChanged(AbsListView view,
								int scrollState){
							if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
								// getCount includes the footer, so this fires when the list comes
								// to rest with its last row or footer visible.
								if(view.getLastVisiblePosition() == view.getCount() - 1){
									loadRemnantListItem();
								}
							}
						}
					});
		    		
		    		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> arg0,
								View arg1, int arg2, long arg3){
							// Selecting the footer with keys or a trackball loads more, just as
							// scrolling to the end does.
							if(list_footer == arg1){
								loadRemnantListItem();
							}
						}

						public void onNothingSelected(AdapterView<?> arg0){

						}
					});
				} else {
					// msg holds the failed result's message or the exception message set in
					// doInBackground.
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally{
				// The dialog is dismissed on every path, including the early return for an empty
				// page.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
}
