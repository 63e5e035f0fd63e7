/*
 * Shows a paged list of tasks fetched through TaskClient in three categories, chosen by the
 * taskType codes "00A", "00B" and "00C", with an optional title search. Each fetch runs in
 * taskAsync: onPreExecute raises TOTAL_PAGE and snapshots listGeneration, doInBackground requests
 * that page, and onPostExecute formats the rows and appends them to the shared taskList.
 * switchLayout and startSearch reset the list by clearing taskList, zeroing TOTAL_PAGE and raising
 * listGeneration, so a reply from an earlier query is dropped. More pages load when the list stops
 * scrolling at its last row or when the footer is selected, and isLoading keeps these loads from
 * overlapping. Tapping a row opens TaskViewActivity for a result, and onActivityResult picks a
 * category and reloads.
 */
package com.bribetor.ydjw.activity.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.TaskClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskListActivity extends BaseActivity {
	// 搜索的LinearLayout
	private LinearLayout linearSearchLayout;
	private ImageView cleanSearchImageView;
	private ImageView startSearchImageView;
	private LinearLayout topLayout;
	private LinearLayout bottomLayout;
	private Button topSearchButton;
	private ImageButton searchButton;
	private EditText searchText;
	// 标题
	TextView title;
	// 我的任务
	private Button taskButton;
	// 监控指挥
	private Button monitorCenterButton;
	// 监控
	private Button monitor;
	// 共享
	private Button shareButton;
	// listView相关
	private ListView listView;
	private SimpleAdapter adapter;
	private LinearLayout list_footer;
	private LinearLayout loading;
	// 是否有权限
	private Boolean isPurview;
	// 已查询的页数
	private int TOTAL_PAGE = 0;
	// 列表重置次数
	private int listGeneration = 0;
	// 是否正在加载列表
	private boolean isLoading = false;
	/**
	 * Created once in init and reused for every page request.
	 */
	private TaskClient taskClient;
	// 任务类型
	private String taskType;
	// 查询内容
	private String searchTitle;
	/**
	 * Error text for the toast. doInBackground fills it from an exception and onPostExecute from
	 * the response; only init sets it back to "", so once filled it keeps its text until a later
	 * error overwrites it.
	 */
	private String msg;
	/**
	 * Backing list of the SimpleAdapter, so every change to it must be followed by
	 * notifyDataSetChanged once the adapter exists. Rows are appended page by page and cleared on
	 * each reset.
	 */
	List<Map<String, String>> taskList = new ArrayList<Map<String, String>>();
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int REQ_TASK_EDIT = 2342523;
	private final int REQ_TASK_VIEW = 2342522;
	private final int REQ_TASK_OTHER = 2342522;
	private final int REQ_TASK_ADD = 2324543;
	private final int REQ_TASK_SAVE = 2324541;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested after the
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the keyboard closed when the screen opens, even though the layout holds the search
		// EditText.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.task_list);
		// Must run before switchLayout, which reads the title, buttons, layouts and searchText
		// that init looks up.
		init();
		// 切换按钮
		switchLayout();
		// 查询 开始
		new taskAsync().execute("");
	}

	/**
	 * 初始化
	 */
	private void init() {
		this.linearSearchLayout = (LinearLayout) findViewById(R.id.layout_search);
		this.topLayout = (LinearLayout) findViewById(R.id.task_btn_ll);
		this.bottomLayout = (LinearLayout) this
				.findViewById(R.id.task_list_bottom_ll);
		this.title = (TextView) this.findViewById(R.id.task_title_txt);

		this.taskButton = (Button) this.findViewById(R.id.task_list_my);
		this.monitorCenterButton = (Button) this
				.findViewById(R.id.task_list_center);
		this.topSearchButton = (Button) this.findViewById(R.id.top_btn_search);
		this.searchButton = (ImageButton) this
				.findViewById(R.id.search_image_btn);
		this.shareButton = (Button) this.findViewById(R.id.task_share);
		this.monitor = (Button) this.findViewById(R.id.task_monitor);

		// The list starts on "00A"; switchLayout, the fetch and the empty-result toast all branch
		// on this code.
		taskType = "00A";
		searchTitle = "";
		searchText = (EditText) this.findViewById(R.id.search_edit);
		searchText.setHint("请输入任务标题进行查询");
		this.msg = "";
		// 初始化搜索按钮
		this.initSearchBar();
		taskClient=new TaskClient();
		listView = (ListView) this.findViewById(R.id.task_list);
		// Stays false until a response reports IS_PURVIEW, so the first switchLayout shows the
		// plain title rather than the tab bar.
		isPurview = false;
	}

	/**
	 * Each category button sets taskType, then calls switchLayout, which resets the paging, then
	 * starts a fetch. If the fetch started before the reset, it would request the next page of the
	 * old list.
	 */
	public void forClick(View view) {
		switch (view.getId()) {
		// 返回
		case R.id.top_btn_back:
			finish();
			break;
		// 监控
		case R.id.task_monitor:
		// Both the monitor button and the monitor-center tab select category "00B".
		case R.id.task_list_center: {
			taskType = "00B";
			this.switchLayout();
			// 查询 开始
			new taskAsync().execute("");
		}
			break;
		// 共享
		case R.id.task_share: {
			taskType = "00C";
			this.switchLayout();
			// 查询 开始
			new taskAsync().execute("");
		}
			break;
		// 添加任务
		case R.id.task_add: {
			// On RESULT_OK, onActivityResult switches to "00B" and reloads.
			intent = new Intent(this, TaskAddActivity.class);
			this.startActivityForResult(intent, REQ_TASK_ADD);
		}
			break;
		// 我的任务
		case R.id.task_list_my: {
			taskType = "00A";
			this.switchLayout();
			// 查询 开始
			new taskAsync().execute("");
		}
			break;
		}
	}

	/**
	 * 初始化搜索
	 */
	private void initSearchBar() {
		this.topSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (linearSearchLayout.getVisibility() == View.VISIBLE) {
					linearSearchLayout.setVisibility(View.GONE);
				} else {
					linearSearchLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		this.searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		this.cleanSearchImageView = (ImageView) this
				.findViewById(R.id.search_clean);
		this.cleanSearchImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
			}
		});
		this.startSearchImageView = (ImageView) this
				.findViewById(R.id.btn_start_search);
		this.startSearchImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

	}

	private void startSearch() {
		// 判断是否输入查询内容
		if (searchText.getText().toString().trim().equals("")) {
			showToast("请输入查询内容!", 2000);
		} else {
			// Hides the keyboard before the list is reloaded.
			InputMethodManager im = (InputMethodManager) searchText
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Rows reach taskList only in the same step that builds or notifies the adapter, so
			// checking the size keeps notifyDataSetChanged from touching an adapter that has not
			// been built yet.
			if (taskList.size() > 0) {
				taskList.clear();
				adapter.notifyDataSetChanged();
			}
			this.searchTitle = searchText.getText().toString().trim();
			// Together with the generation bump, this makes the new query start at page 1 and
			// makes any fetch still running discard its reply.
			TOTAL_PAGE = 0;
			listGeneration++;
			new taskAsync().execute("");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK triggers a reload; any other result goes straight to super.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQ_TASK_ADD:
			case REQ_TASK_SAVE:
			case REQ_TASK_EDIT: {
				// After adding, saving or editing, the list switches to the monitor category and
				// refetches from page 1.
				this.taskType = "00B";
				switchLayout();
				// 查询 开始
				new taskAsync().execute("");
				super.onActivityResult(requestCode, resultCode, data);
			}
				break;
			case REQ_TASK_VIEW: {
				// A view screen that returns no data leads to "00B"; one that returns data leads
				// to "00A". Both paths reset and refetch.
				if(data==null){
					this.taskType = "00B";
					switchLayout();
					// 查询 开始
					new taskAsync().execute("");
					super.onActivityResult(requestCode, resultCode, data);
				}else{
					this.taskType = "00A";
					switchLayout();
					// 查询 开始
					new taskAsync().execute("");
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	/**
	 * Attaches the footer while the last response reported a next page. The footer is inflated
	 * once and reused, and it is added only when the list has no footer yet. It is called only for
	 * the first page.
	 */
	private void updateViews() {
		// pageNextNum holds NEXT_PAGE from the latest response; "" means there are no more pages.
		if (!"".equals(pageNextNum)) {
			if (list_footer == null) {
				list_footer = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.list_footer, null);
			}
			loading = (LinearLayout) list_footer.findViewById(R.id.loading);
			if (listView != null && listView.getFooterViewsCount() == 0)
				listView.addFooterView(list_footer);
		}
	}

	/**
	 * 图片获取
	 */
	private String getPic(String state) {
		// SimpleAdapter binds a String to an ImageView by parsing it as a resource id, so the
		// drawable id is returned as text. Any code other than "00A", "00B" and "00C", such as
		// "00D", gets the completed icon.
		return String.valueOf(state.equals("00A") ? R.drawable.icon_task_save
				: state.equals("00B") ? R.drawable.icon_task_ing
						: state.equals("00C") ? R.drawable.icon_task_reverse
								: R.drawable.icon_task_complete);
	}

	// 获取剩余列表项
	private void loadRemnantListItem() {
		// Nothing loads before the footer's loading view has been looked up, which happens on the
		// first page that has a next page, nor while a load is still running.
		if (loading != null && !isLoading)
			if (!"".equals(this.pageNextNum)) {
				// Shows the footer spinner, then fetches the next page. onPreExecute sets
				// isLoading, so further scroll events are ignored until the reply arrives.
				loading.setVisibility(View.VISIBLE);
				new taskAsync().execute("");
			} else {
				// The server reported no next page, so the footer is dropped.
				if (list_footer != null)
					listView.removeFooterView(list_footer);
			}
	}

	/**
	 * Follows the same rules as onPostExecute: page 1 builds the adapter and later pages only
	 * notify it. The footer stays while NEXT_PAGE is non-empty. Keys and view ids pair by
	 * position, so "TASK_ID" goes to task_id, and so on.
	 */
	public void updateUI() {
		if (TOTAL_PAGE == 1) {
			adapter = new SimpleAdapter(this, taskList, R.layout.task_list_item,
					new String[] { "TASK_ID", "TASK_TITLE",
							"CREATE_USER_NAME", "TASK_STATE", "ARRANGE_TIME",
							"END_TIME", "PIC", "PERCENTAGE" }, new int[] {
							R.id.task_id, R.id.task_title, R.id.task_people,
							R.id.task_state, R.id.task_date,
							R.id.task_date_end, R.id.task_pic,
							R.id.task_progress, });
			listView.setAdapter(adapter);

		} else {
			adapter.notifyDataSetChanged();
		}

		if (!"".equals(this.pageNextNum)) {
			if (list_footer == null) {
				list_footer = (LinearLayout) LayoutInflater.from(this).inflate(
						R.layout.list_footer, null);
			}
			if (loading == null) {
				loading = (LinearLayout) list_footer.findViewById(R.id.loading);
			} else {
				loading.setVisibility(View.VISIBLE);
			}
			if (listView != null && listView.getFooterViewsCount() == 0)
				listView.addFooterView(list_footer);
		} else {
			if (listView != null && listView.getFooterViewsCount() > 0)
				listView.removeFooterView(list_footer);
		}

	}

	/**
	 * 调整
	 */
	private void switchLayout() {
		// "00A" shows the two tabs only when isPurview is true and always hides the bottom bar.
		// "00B" and "00C" always show the tabs with the second one highlighted, plus the bottom
		// bar with the monitor or share button highlighted.
		if (this.taskType.equals("00A")) {
			if (this.isPurview) {
				this.title.setVisibility(View.GONE);
				this.topLayout.setVisibility(View.VISIBLE);

				this.taskButton
						.setBackgroundResource(R.drawable.bg_top_btn_two_left_pressed);
				this.taskButton.setTextColor(getResources().getColor(
						R.color.option_text_color));
				this.monitorCenterButton
						.setBackgroundResource(R.drawable.bg_top_btn_two_right_normal);
				this.monitorCenterButton.setTextColor(getResources().getColor(
						R.color.white));
			} else {
				this.title.setVisibility(View.VISIBLE);
				this.topLayout.setVisibility(View.GONE);
			}
			this.bottomLayout.setVisibility(View.GONE);
		} else {
			this.title.setVisibility(View.GONE);
			this.topLayout.setVisibility(View.VISIBLE);
			this.taskButton
					.setBackgroundResource(R.drawable.bg_top_btn_two_left_normal);
			this.taskButton.setTextColor(getResources().getColor(R.color.white));
			this.monitorCenterButton
					.setBackgroundResource(R.drawable.bg_top_btn_two_right_pressed);
			this.monitorCenterButton.setTextColor(getResources().getColor(
					R.color.option_text_color));

			this.bottomLayout.setVisibility(View.VISIBLE);
			if (this.taskType.equals("00B")) {
				this.monitor
						.setBackgroundResource(R.drawable.bg_btn_left_pressed);
				this.monitor.setTextColor(getResources().getColor(R.color.white));
				this.shareButton
						.setBackgroundResource(R.drawable.bg_btn_right_normal);
				this.shareButton.setTextColor(getResources().getColor(
						R.color.title_after_content));
			} else if (this.taskType.equals("00C")) {
				this.monitor
						.setBackgroundResource(R.drawable.bg_btn_left_normal);
				this.monitor.setTextColor(getResources().getColor(
						R.color.title_after_content));
				this.shareButton
						.setBackgroundResource(R.drawable.bg_btn_right_pressed);
				this.shareButton.setTextColor(getResources().getColor(
						R.color.white));
			}
		}
		// This reset clears the search text, the rows and the page counter, bumps the generation
		// and removes the footer. Every caller starts a new fetch after it.
		this.searchTitle = "";
		searchText.setText("");
		this.taskList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		this.TOTAL_PAGE = 0;
		listGeneration++;
		if (listView != null && listView.getFooterViewsCount() > 0)
			listView.removeFooterView(list_footer);
	}

	/**
	 * 查询任务列表
	 * 
	 */
	private class taskAsync extends AsyncTask<String, Integer, Boolean> {
		/**
		 * The page this run requests. It is fixed in onPreExecute, so later changes to TOTAL_PAGE
		 * don't alter the request.
		 */
		private int page;
		/**
		 * The listGeneration value this run started under; onPostExecute compares it to decide
		 * whether the reply is still wanted.
		 */
		private int generation;

		@Override
		protected void onPreExecute() {
			// The blocking dialog appears only for the first page; later pages use the footer
			// spinner instead.
			if (TOTAL_PAGE == 0)
				progressDialog = ProgressDialog.show(TaskListActivity.this, "",
						"正在获取任务列表，请稍候...");
			generation = listGeneration;
			// For example, after a reset TOTAL_PAGE goes from 0 to 1, so the request is for page
			// 1; the next scroll load requests page 2.
			page = ++TOTAL_PAGE;
			isLoading = true;
		}

		@Override
		protected Boolean doInBackground(String... param) {
			// The counter is raised in onPreExecute before the request, so the first fetch after a
			// reset asks for page "1". Every path that starts a new list must set TOTAL_PAGE back
			// to 0 first.
			try {
				// 添加请求参数
				resInfo = taskClient.getTaskList(taskType, page + "",
						searchTitle);
				// Only a non-null response with success code 0 counts as success. Anything else
				// returns false and leaves msg as it is for onPostExecute.
				if (resInfo!=null&&resInfo.getSuccess() == 0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 网络请求异常则提示信息
				msg = e.getMessage();
				if (msg == null || msg.equals("")) {
					msg = "获取任务列表失败!";
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// 列表已重置，丢弃旧结果
			if (generation != listGeneration)
				return;
			// A stale reply returns before this try, so only a run of the current generation
			// reaches the finally that clears isLoading and dismisses the dialog.
			try {
				// 解析响应信息
				if (result) {
					List<Map<String, String>> listTmp = resInfo.getList("TASK_LIST");
					pageNextNum = resInfo.getString("NEXT_PAGE");
					if (pageNextNum.equals("") && listView != null&& list_footer != null && listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(list_footer);
					}
					// The string "true" switches the header from the plain title to the tab bar.
					isPurview = resInfo.getString("IS_PURVIEW").equals("true") ? true: false;
					if (isPurview) {
						title.setVisibility(View.GONE);
						topLayout.setVisibility(View.VISIBLE);
					} else {
						title.setVisibility(View.VISIBLE);
						topLayout.setVisibility(View.GONE);
					}

					if (TOTAL_PAGE == 1) {
						if (listView == null) {
							listView = (ListView) findViewById(R.id.new_listview);
						}
						updateViews();
					}
					if (pageNextNum.equals("") && listView != null
							&& list_footer != null) {
						listView.removeFooterView(list_footer);
					}
					// Rows are processed when the page has any, or, after the first page, when
					// NEXT_PAGE is not "1". An empty first page falls to the else branch and its
					// toast.
					if ((!pageNextNum.equals("1") && TOTAL_PAGE != 1)
							|| (listTmp != null && listTmp.size() != 0)) {
						// 设置状态
						for (Map<String, String> item : listTmp) {
							// Each known state code gets an icon and a label that replaces
							// TASK_STATE. onItemClick later compares against these labels, and an
							// unknown code keeps its raw value and gets no PIC.
							if (item.get("TASK_STATE").equals("00A")) {
								item.put("PIC", getPic("00A"));
								item.put("TASK_STATE", "状态:"+"未分配");
							} else if (item.get("TASK_STATE").equals("00B")) {
								item.put("PIC", getPic("00B"));
								item.put("TASK_STATE", "状态:"+"进行中");
							} else if (item.get("TASK_STATE").equals("00C")) {
								item.put("PIC", getPic("00C"));
								item.put("TASK_STATE", "状态:"+"已撤销");
							} else if (item.get("TASK_STATE").equals("00D")) {
								item.put("PIC", getPic("00D"));
								item.put("TASK_STATE", "状态:"+"已完成");
							}
							// Label prefixes are added once, before the rows join taskList, so
							// each row is formatted exactly once.
							item.put("CREATE_USER_NAME","发布人:"+item.get("CREATE_USER_NAME"));
							item.put("ARRANGE_TIME","开始时间:"+item.get("ARRANGE_TIME"));
							item.put("END_TIME","结束时间:"+item.get("END_TIME"));
							item.put("PERCENTAGE","时序进度:"+item.get("PERCENTAGE"));
						}

						for (Map<String, String> map : listTmp) {
							taskList.add(map);
						}

						// The adapter is built on the first page and bound to taskList; later
						// pages only notify it because the same list has grown.
						if (TOTAL_PAGE == 1) {
							adapter = new SimpleAdapter(TaskListActivity.this,taskList,
											R.layout.task_list_item,
											new String[] { "TASK_ID","TASK_TITLE","CREATE_USER_NAME","TASK_STATE","ARRANGE_TIME","END_TIME","PIC","PERCENTAGE"},
											new int[] { R.id.task_id,R.id.task_title,R.id.task_people,R.id.task_state,R.id.task_date,R.id.task_date_end,R.id.task_pic,R.id.task_progress});
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						// The listeners are set again after each page with rows, and each setter
						// replaces the previous listener.
						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapter,
									View view, int position, long id) {
								try {
									// The footer is also a row, and clicks on it are ignored.
									// Otherwise position indexes taskList directly, since the list
									// has no header views.
									if (view != list_footer) {
										String state = taskList.get(position).get("TASK_STATE");
										intent = new Intent(TaskListActivity.this, TaskViewActivity.class);
										intent.putExtra("TASK_ID", taskList.get(position).get("TASK_ID"));
										intent.putExtra("taskType", taskType);
										intent.putExtra("TASK_STATE", taskList.get(position).get("TASK_STATE"));
										// In-progress, revoked and completed tasks open with
										// REQ_TASK_VIEW and unassigned ones with REQ_TASK_SAVE. A
										// row with any other state opens nothing.
										if(state.equals("状态:进行中")||state.equals("状态:已撤销")){
											startActivityForResult(intent, REQ_TASK_VIEW);
										}else if(state.equals("状态:已完成")){
											startActivityForResult(intent, REQ_TASK_VIEW);
										}else if(state.equals("状态:未分配")){
											startActivityForResult(intent, REQ_TASK_SAVE);
										}
									}
								} catch (Exception e) {
								}
							}

						});

						listView.setOnScrollListener(new OnScrollListener() {
									@Override
									public void onScroll(
											AbsListView view,
											int firstVisibleItem,
											int visibleItemCount,
											int totalItemCount) {
									}
									@Override
									public void onScrollStateChanged(
											AbsListView view,
											int scrollState) {
										// The next load runs when scrolling stops with the last
										// position visible. With 20 rows plus the footer, getCount
										// is 21, so it fires when position 20, the footer, is
										// shown.
										if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
											if (view.getLastVisiblePosition() == view.getCount() - 1) {
												loadRemnantListItem();
											}
										}
									}
								});
						listView.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent,
										View view, int position, long id) {
									// Selecting the footer with keys or a trackball loads more
									// rows, the same as scrolling to it.
									if (list_footer == view) {
										loadRemnantListItem();
									}
								}
								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {
								}
							});
					} else {
						// 设置提示信息
						if (searchTitle.equals("")) {
							// The empty-list message names the current category, or says "no
							// results" when a search is active.
							showToast(taskType.equals("00A") ? "我的任务没有数据!"
									: taskType.equals("00B") ? "监控任务没有数据!"
											: "共享任务没有数据!", 2000);
						} else {
							showToast("无查询结果!", 2000);
						}
					}
				} else {
					// 设置提示信息
					if (resInfo != null&& !resInfo.getMsg().equals("")) {
						// The server's message is preferred, then any msg already set, then a
						// default text.
						msg = resInfo.getMsg();
					} else if (msg.equals("")) {
						msg = "获取任务列表失败";
					}
					showToast(msg, 2000);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// 若发生异常则设置提示信息
				if (msg == null || msg.equals("")) {
					msg = "获取任务列表失败";
				}
				showToast(msg, 2000);
			} finally {
				// Runs even when parsing throws, so a failed page never leaves isLoading set or
				// the dialog on screen.
				isLoading = false;
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

}
