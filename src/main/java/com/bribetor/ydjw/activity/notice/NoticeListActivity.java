/*
 * Shows a paged, searchable list of notices of one type, given by the NOTICETYPE and TITLENAME
 * extras. Each NoticListAsy task fetches one page through NoticeClient and appends its rows to
 * noticeList, which backs NoticeListAdapter. The footer view stays attached while more pages
 * exist. CUR_PAGE is incremented before each request, so it holds the page being loaded or last
 * loaded, and locked stops scroll-triggered loads from starting while another is running. A new
 * search resets the page, the list and the footer. Scrolling to the last row loads the next page
 * with the same title filter, and tapping an unread row marks it read locally and opens it.
 */
package com.bribetor.ydjw.activity.notice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bribetor.util.Configuration;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.NoticeListAdapter;
import com.bribetor.ydjw.client.NoticeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公告列表
 * 
 */
public class NoticeListActivity extends BaseActivity {
	/**
	 * Public static handle to this screen, set in onCreate and set back to null when the user
	 * leaves by the back button or the back key.
	 */
	public static Activity Notice_List_Activity;

	private ListView listView;
	private LinearLayout list_footer;
	private LinearLayout loading;

	private Button backButton;
	private LinearLayout release;
	private LinearLayout reflesh;

	private LinearLayout searchBar;
	private ImageButton searchBtn;
	private EditText searchEt;
	private ImageView searchClearBtn;
	private ImageView searchImageView;
	/**
	 * True from a task's onPreExecute until its onPostExecute finishes; the scroll listener does
	 * not load while it is set.
	 */
	private Boolean locked = false;
	/**
	 * The most recently started task; starting a first-page load cancels it before replacing it.
	 */
	private NoticListAsy loadTask;
	private String titleName = "公告列表";
	private String noticeType;
	/**
	 * Title filter reused by every page request; it is empty until startSearch sets it, and the
	 * clear button leaves it unchanged.
	 */
	private String searchTitle = "";

	// 分页信息
	private int CUR_PAGE = 0;

	private NoticeListAdapter noticeAdapter;

	private NoticeClient client;

	private List<Map<String, String>> typeList = new ArrayList<Map<String, String>>();
	private int typePosition = 0;
	private List<Map<String, String>> noticeList = new ArrayList<Map<String, String>>();

	/**
	 * Rows per page, read from the list.pagesize setting; a missing or non-numeric value makes
	 * Integer.parseInt throw while the activity is constructed.
	 */
	public int pageSize = Integer.parseInt(Configuration.getPropertyByStr("list.pagesize"));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notice_list);
		activity = this;
		Notice_List_Activity = this;
		noticeType = getIntent().getStringExtra("NOTICETYPE");
		titleName = getIntent().getStringExtra("TITLENAME");
		initView();
		// CUR_PAGE is 0 here; onPreExecute raises it to 1, which shows the progress dialog and
		// later builds the adapter.
		new NoticListAsy(noticeType, "", CUR_PAGE).execute("");
	}

	private void initView() {
		// 顶部
		initTopBar(titleName);
		backButton = (Button) findViewById(R.id.top_btn_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops the static handle before finishing so it does not point at a closed
				// screen.
				NoticeListActivity.Notice_List_Activity = null;
				finish();
			}
		});
		btnOpt = (Button) findViewById(R.id.top_btn_opt);
		btnOpt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				intent = new Intent(activity, NoticeAddActivity.class);
				intent.putExtra("NOTICETYPE", noticeType);
				intent.putExtra("TITLENAME", titleName);
				activity.startActivity(intent);
			}
		});

		searchBtn = (ImageButton) findViewById(R.id.search_image_btn);
		searchEt = (EditText) findViewById(R.id.search_edit);
		searchEt.setHint("请输入公告标题进行查询");
		searchClearBtn = (ImageView) findViewById(R.id.search_clean);
		searchImageView = (ImageView) findViewById(R.id.btn_start_search);

		searchImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}

		});

		searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});

		searchClearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only empties the box; searchTitle and the loaded rows stay as they are until the
				// next search.
				searchEt.setHint("请输入条件进行查询");
				searchEt.setText("");
			}
		});

		listView = (ListView) findViewById(R.id.listview);

		list_footer = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.list_footer, null);
		loading = (LinearLayout) list_footer.findViewById(R.id.loading);

	}

	private void startSearch() {
		// Whitespace-only input is rejected, but the untrimmed text is what becomes the filter.
		if (searchEt.getText().toString().trim().equals("")) {
			showToast("请输入查询条件!", Toast.LENGTH_LONG);
		} else {
			// Resetting to 0 makes the new task treat its result as page 1: it cancels the
			// previous task, shows the dialog and rebuilds the adapter.
			CUR_PAGE = 0;
			noticeList.clear();
			// Removes the footer so that page-1 handling re-adds it only when the new search has
			// more pages.
			if (listView.getFooterViewsCount() != 0) {
				listView.removeFooterView(list_footer);
			}
			searchTitle = searchEt.getText().toString();
			new NoticListAsy(noticeType, searchTitle, CUR_PAGE).execute("");
			InputMethodManager im = (InputMethodManager) searchEt.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard after the search starts.
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void andFootView() {
		listView.addFooterView(list_footer);
	}

	private class NoticListAsy extends AsyncTask<String, Integer, Boolean> {
		private String typeId;
		private String title;
		private int pageNum;

		public NoticListAsy(String typeId, String title, int pageNum) {
			this.typeId = typeId;
			this.title = title;
			this.pageNum = pageNum;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Advancing here, before doInBackground runs, fixes the page number that the request
			// sends.
			CUR_PAGE++;
			locked = true;
			// Only a first-page load cancels the older task and shows the blocking dialog; later
			// pages show the footer spinner instead.
			if (CUR_PAGE == 1) {
				if (loadTask != null) loadTask.cancel(true);
				progressDialog = ProgressDialog.show(activity, "", "正在获取公告列表,请稍候...");
			}
			loadTask = this;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {
				client = new NoticeClient();
				// Sends CUR_PAGE as text, for example "1" for the first load and "2" for the first
				// scroll load.
				resInfo = client.getNoticeList(typeId, title, String.valueOf(CUR_PAGE));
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
				if (result) {
					if (resInfo != null && resInfo.getSuccess() == 0) {// 成功
						List<Map<String, String>> resultList = resInfo.getList("BULLETIN_LIST");
						// An empty NEXT_PAGE value marks the last page and drives whether the
						// footer is shown.
						pageNextNum = resInfo.getString("NEXT_PAGE");

						// Page 1 creates the adapter over the shared noticeList and adds the
						// footer if more pages exist; later pages only refresh the adapter.
						if (CUR_PAGE == 1) {
							if (!pageNextNum.equals("")) {
								andFootView();
							}
							noticeAdapter = new NoticeListAdapter(activity, noticeList);
							listView.setAdapter(noticeAdapter);
						} else {
							noticeAdapter.notifyDataSetChanged();
						}

						if (resultList != null && resultList.size() > 0) {
							// On the last page the footer is removed, which also stops
							// loadListItem from fetching again.
							if (pageNextNum.equals("")) {
								listView.removeFooterView(list_footer);
							}
							// With pageSize 10, after page 3 arrives CUR_PAGE is 3, so the
							// selection moves to position 20, the first row of that page.
							noticeList.addAll(resultList);
							noticeAdapter.notifyDataSetChanged();

							// 定位到本页第一条
							listView.setSelection((CUR_PAGE - 1) * pageSize);

							// Both listeners are set again after each page; each call replaces the
							// previous one, so only one of each is active.
							listView.setOnItemClickListener(new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
									// A tap on the footer row is ignored.
									if (view != list_footer) {
										Map map = (Map) parent.getItemAtPosition(position);
										// The read state is changed in the row map itself, so the
										// adapter refresh shows it, and -1 is passed to
										// refreshUnread for the menu_personal_infos entry.
										if (map.get("BULLETIN_STATE").equals("未读")) {
											map.put("BULLETIN_STATE", "已读");
											refreshUnread("menu_personal_infos", -1);
										}
										noticeAdapter.notifyDataSetChanged();
										String noticeId = (String) map.get("BULLETIN_ID");
										intent = new Intent(activity, NoticeViewActivity.class);
										intent.putExtra("NOTICEID", noticeId);
										intent.putExtra("TITLENAME", titleName);
										activity.startActivity(intent);
									}
								}
							});

							listView.setOnScrollListener(new AbsListView.OnScrollListener() {
								public void onScrollStateChanged(AbsListView view, int scrollState) {
									if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
										// The last visible position equals count minus one only
										// when the final row, or the footer if attached, is on
										// screen.
										if (view.getLastVisiblePosition() == view.getCount() - 1) {
											if (!locked) {
												loadListItem();
											}
										}
									}
								}

								@Override
								public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
										int totalItemCount) {

								}
							});

						} else {
							// An empty page ends paging: the footer is removed so no more loads
							// are triggered.
							showToast("没有更多的公告数据!", Toast.LENGTH_LONG);
							listView.removeFooterView(list_footer);
						}
					}
				} else {
					showToast("获取公告失败!", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Unlocking in finally lets the next scroll load proceed even after an error or an
				// empty page.
				progressDialog.dismiss();
				locked = false;
			}
		}

	}

	private void loadListItem() {
		// The footer is present only while more pages remain, so its count gates loading. The next
		// page is fetched with the current search text.
		if (listView.getFooterViewsCount() != 0) {
			loading.setVisibility(View.VISIBLE);
			// CUR_PAGE here is the last loaded page; the new task's onPreExecute advances it to
			// the next one.
			new NoticListAsy(noticeType, searchTitle, CUR_PAGE).execute("");
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts to the first back-key event only, not to auto-repeats, then lets the default
		// handling close the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			NoticeListActivity.Notice_List_Activity = null;
		}
		return super.onKeyDown(keyCode, event);
	}
}
