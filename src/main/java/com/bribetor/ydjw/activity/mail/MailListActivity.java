/*
 * Shows a paged, searchable list of mails for one of three mailboxes ("AN", "BN", "CN"), chosen
 * with three bottom buttons and fetched through MailClient. Every reload resets TOTAL_PAGE and
 * pageNum, clears mailListInfo and removes the list footer, then runs MailListAsync. Each run
 * appends one page, builds the adapter on the first page and re-attaches the click, scroll and
 * selection listeners. Scrolling to the footer fetches the page named by NEXT_PAGE. A delete mode
 * marks rows as selectable, collects the checked ids into ids and mapPos, and deleteMailAsync
 * removes them on the server, trims the local list and then reloads.
 */
package com.bribetor.ydjw.activity.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.bribetor.ydjw.adapter.MailListNewAdapter;
import com.bribetor.ydjw.client.MailClient;
import com.bribetor.ydjw.domain.MailListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailListActivity extends BaseActivity {

	private Button cnButton;

	private Button bnButton;

	private Button anButton;

	private LinearLayout rl;

	private LinearLayout ll;

	private ImageView cleanSearchImageView;

	private ImageView startSearchImageView;

	private LinearLayout llNew;
	private LinearLayout llFresh;
	private LinearLayout llDel;
	private LinearLayout llAll;
	private LinearLayout llReverse;
	private LinearLayout llSubmit;
	private LinearLayout llCancle;

	private MailListNewAdapter adapter;

	private View searchView;
	private Button searchButton;
	private ImageButton searchImageButton;
	private EditText searchEditText;

	/**
	 * Pages loaded since the last reset. 0 means the next MailListAsync starts a fresh first page:
	 * it shows the progress dialog and cancels any running load. doInBackground increments it, so
	 * onPostExecute sees 1 for the first page.
	 */
	private int TOTAL_PAGE = 0;
	/**
	 * Most recently started list load, set in onPreExecute. loadRemnantListItem checks it so that
	 * only one page request runs at a time.
	 */
	private MailListAsync loadTask;

	Boolean footFlag = false;
	List<Map<String, Object>> contents;
	private LinearLayout list_footer;
	private LinearLayout loading;

	/**
	 * Mailbox code sent to getMailList. It also picks which screen gogoToMailView opens and which
	 * empty-list toast is shown.
	 */
	private String comeFrom;

	private String searchTitle = ""; // 查询条件

	private MailClient mailClient = new MailClient();
	private ArrayList<MailListInfo> mailListInfo = new ArrayList<MailListInfo>();
	private String msg;
	/**
	 * Fixed once in init, so judgeDate's today, yesterday and day-before stay relative to the day
	 * the activity was created.
	 */
	private String currentDate;

	private boolean ifShow = false; // 是否显示可选条
	/**
	 * Comma-separated ids of the checked mails, with a trailing comma, sent to deleteMail. For
	 * example, ids "a1" and "b2" give "a1,b2,".
	 */
	private String ids = "";
	/**
	 * Maps each checked mail id to its index in mailListInfo at the moment of submit.
	 * deleteMailAsync uses it to find the rows to remove. With a duplicate id, the last index
	 * wins.
	 */
	private Map<String, Integer> mapPos;
	/**
	 * Comma-separated ids the server reports as deleted. deleteMailAsync reads it even on a
	 * partial failure.
	 */
	private String delSuccessIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mail_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		init();
		// The first load runs with comeFrom "AN", set in init, and an empty searchTitle.
		new MailListAsync().execute("");
	}

	private void init() {

		// Starts on the receive box. This must match the initially highlighted button, because
		// bottomBtnPressed is not called here.
		comeFrom = "AN";

		currentDate = TimeHelper.getCurrentDate();

		// 标题栏
		initTopBar(getResources().getString(R.string.top_title_mail_an_list));

		rl = (LinearLayout) findViewById(R.id.mail_list_bottom_rl);
		ll = (LinearLayout) findViewById(R.id.mail_list_bottom_ll);

		searchView = findViewById(R.id.mail_list_search);

		llNew = (LinearLayout) findViewById(R.id.mail_list_ll_new);
		llFresh = (LinearLayout) findViewById(R.id.mail_list_ll_fresh);
		llDel = (LinearLayout) findViewById(R.id.mail_list_ll_delete);

		llAll = (LinearLayout) findViewById(R.id.mail_list_ll_all);
		llReverse = (LinearLayout) findViewById(R.id.mail_list_ll_reverse);
		llSubmit = (LinearLayout) findViewById(R.id.mail_list_ll_submit);
		llCancle = (LinearLayout) findViewById(R.id.mail_list_ll_cancle);

		llNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MailListActivity.this, MailAddActivity.class);
				startActivityForResult(it, 1);
			}
		});

		llFresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The refresh button drops the search filter and restarts paging at page 1.
				// Removing the footer here lets the first page decide again whether a footer is
				// needed.
				if (mailListInfo.size() > 0) {
					mailListInfo.clear();
					adapter.notifyDataSetChanged();
				}
				searchTitle = "";
				TOTAL_PAGE = 0;
				pageNum = "1";

				if (listView != null && listView.getFooterViewsCount() > 0) {
					listView.removeFooterView(list_footer);
				}
				new MailListAsync().execute("");

			}
		});

		llDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Delete mode is entered only when there are rows. It flips every row to show its
				// checkbox and swaps the bottom bar (rl) for the selection bar (ll). ifShow makes
				// rows from later pages appear selectable too.
				if (mailListInfo.size() > 0) {
					for (MailListInfo mli : mailListInfo) {
						mli.setShowState(true);
					}
					adapter.notifyDataSetChanged();
					rl.setVisibility(View.GONE);
					ll.setVisibility(View.VISIBLE);
					ifShow = true;
				} else {
					return;
				}
			}
		});

		llAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adapter.checkAll();
			}
		});

		llReverse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adapter.reverse();
			}
		});

		llSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ids = "";
				mapPos = new HashMap<String, Integer>();
				// The list index is recorded per id, so deleteMailAsync can remove rows by
				// position without searching the list.
				for (int i = 0; i < mailListInfo.size(); i++) {
					if (mailListInfo.get(i).isCheckState()) {
						mapPos.put(mailListInfo.get(i).getMailId(), i);
						ids += mailListInfo.get(i).getMailId() + ",";
					}
				}

				// The confirmation dialog only appears when at least one row is checked; otherwise
				// a toast asks for a selection.
				if (mapPos.size() > 0) {

					new AlertDialog.Builder(MailListActivity.this).setTitle("邮件删除确认").setMessage("你确认要删除吗？")
							.setPositiveButton("确认", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									new deleteMailAsync().execute("");
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();

				} else {
					showToast("请选择要删除的邮件!", 2000);
				}
			}
		});

		llCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Leaves delete mode: it hides and unchecks every row and restores the normal
					// bottom bar. bottomBtnPressed also calls this through performClick to reset
					// state when the mailbox changes.
					for (MailListInfo mli : mailListInfo) {
						mli.setShowState(false);
						mli.setCheckState(false);
					}
					adapter.notifyDataSetChanged();
					rl.setVisibility(View.VISIBLE);
					ll.setVisibility(View.GONE);
					ifShow = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		searchButton = (Button) findViewById(R.id.top_btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (searchView.getVisibility() == View.VISIBLE) {
					searchView.setVisibility(View.GONE);
				} else {
					searchView.setVisibility(View.VISIBLE);
				}
			}
		});

		// 查询
		searchImageButton = (ImageButton) findViewById(R.id.search_image_btn);
		searchImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A blank or whitespace-only query is rejected. Otherwise the list is reset
				// exactly like a refresh, except that searchTitle keeps the trimmed query.
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast("请输入查询内容!", 2000);
				} else {
					if (mailListInfo.size() > 0) {
						mailListInfo.clear();
						adapter.notifyDataSetChanged();
					}
					searchTitle = searchEditText.getText().toString().trim();
					TOTAL_PAGE = 0;
					pageNum = "1";

					if (listView != null && listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(list_footer);
					}
					new MailListAsync().execute("");
					// 收起键盘
					InputMethodManager im = (InputMethodManager) searchEditText.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// getCurrentFocus() supplies the window token for hiding the keyboard, so this
					// call needs a focused view.
					im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		searchEditText = (EditText) findViewById(R.id.search_edit);

		cleanSearchImageView = (ImageView) findViewById(R.id.search_clean);
		cleanSearchImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
		startSearchImageView = (ImageView) findViewById(R.id.btn_start_search);
		startSearchImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same search path as the image button above, but without hiding the keyboard.
				if (searchEditText.getText().toString().trim().equals("")) {
					showToast("请输入查询内容!", 2000);
				} else {
					if (mailListInfo.size() > 0) {
						mailListInfo.clear();
						adapter.notifyDataSetChanged();
					}
					searchTitle = searchEditText.getText().toString().trim();
					TOTAL_PAGE = 0;
					pageNum = "1";

					if (listView != null && listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(list_footer);
					}
					new MailListAsync().execute("");
				}
			}
		});

		anButton = (Button) findViewById(R.id.mail_list_btnAN);
		bnButton = (Button) findViewById(R.id.mail_list_btnBN);
		cnButton = (Button) findViewById(R.id.mail_list_btnCN);

		anButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bottomBtnPressed(1);
			}
		});
		bnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bottomBtnPressed(2);
			}
		});
		cnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bottomBtnPressed(3);
			}
		});
	}

	// 切换邮箱按钮时更换背景并重新加载列表
	private void bottomBtnPressed(int tag) {
		// tag 1, 2 and 3 select "AN", "BN" and "CN". The pressed button gets the pressed
		// background and option_text_color, and the other two get normal backgrounds and white
		// text. Any other tag keeps the previous comeFrom but still resets and reloads below.
		if (tag == 1) {
			anButton.setBackgroundResource(R.drawable.bg_top_btn_three_left_pressed);
			bnButton.setBackgroundResource(R.drawable.bg_top_btn_three_middle_normal);
			cnButton.setBackgroundResource(R.drawable.bg_top_btn_three_right_normal);

			anButton.setTextColor(getResources().getColor(R.color.option_text_color));
			bnButton.setTextColor(getResources().getColor(R.color.white));
			cnButton.setTextColor(getResources().getColor(R.color.white));

			initTopBar(getResources().getString(R.string.top_title_mail_an_list));

			comeFrom = "AN";
		} else if (tag == 2) {
			anButton.setBackgroundResource(R.drawable.bg_top_btn_three_left_normal);
			bnButton.setBackgroundResource(R.drawable.bg_top_btn_three_middle_pressed);
			cnButton.setBackgroundResource(R.drawable.bg_top_btn_three_right_normal);

			anButton.setTextColor(getResources().getColor(R.color.white));
			bnButton.setTextColor(getResources().getColor(R.color.option_text_color));
			cnButton.setTextColor(getResources().getColor(R.color.white));

			initTopBar(getResources().getString(R.string.top_title_mail_bn_list));

			comeFrom = "BN";
		} else if (tag == 3) {
			anButton.setBackgroundResource(R.drawable.bg_top_btn_three_left_normal);
			bnButton.setBackgroundResource(R.drawable.bg_top_btn_three_middle_normal);
			cnButton.setBackgroundResource(R.drawable.bg_top_btn_three_right_pressed);

			anButton.setTextColor(getResources().getColor(R.color.white));
			bnButton.setTextColor(getResources().getColor(R.color.white));
			cnButton.setTextColor(getResources().getColor(R.color.option_text_color));

			initTopBar(getResources().getString(R.string.top_title_mail_cn_list));

			comeFrom = "CN";
		}

		/* 置已选条状态 */
		llCancle.performClick();

		if (listView != null && listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(list_footer);
		}

		// The search filter is cleared on every mailbox switch. The list restarts at page 1 with
		// TOTAL_PAGE 0, so the load shows the progress dialog.
		searchTitle = "";
		mailListInfo.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		TOTAL_PAGE = 0;
		pageNum = "1";
		new MailListAsync().execute("");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back is handled (a repeat count of 0). It finishes through a
		// posted Runnable instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		handler.post(new Runnable() {
			public void run() {

				finish();
			}
		});
	}

	/**
	 * 判断日期类型：今天为1，昨天为2，前天为3，其它为4
	 * 
	 * @param strDate
	 * @return 日期类型
	 */
	private int judgeDate(String strDate) {

		// The comparison is on exact strings, so strDate must use the same format as
		// TimeHelper.getCurrentDate. For example, a send date equal to addDay(currentDate, -1)
		// gives 2, and anything older or newer than the three days gives 4.
		int dateType = 0;

		String yesterday = TimeHelper.addDay(currentDate, -1);
		String beforeYesterday = TimeHelper.addDay(currentDate, -2);

		if (currentDate.equals(strDate)) {
			dateType = 1;
		} else if (yesterday.equals(strDate)) {
			dateType = 2;
		} else if (beforeYesterday.equals(strDate)) {
			dateType = 3;
		} else {
			dateType = 4;
		}
		return dateType;
	}

	private void updateViews() {
		// The list object is replaced on each first page. Since updateViews runs before the
		// adapter is created in onPostExecute, the new MailListNewAdapter is built around this new
		// list.
		mailListInfo = new ArrayList<MailListInfo>();
		if (footFlag) {
			// 没有查询到记录
			mailListInfo.clear();
			adapter.notifyDataSetChanged();

		} else {
			// A non-empty NEXT_PAGE means more pages exist. The footer is inflated once and
			// reused, and it is only added when absent. Setting loading also enables
			// loadRemnantListItem.
			if (!"".equals(pageNextNum)) {
				if (list_footer == null) {
					list_footer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer, null);
				}
				loading = (LinearLayout) list_footer.findViewById(R.id.loading);

				if (listView != null && listView.getFooterViewsCount() == 0) {
					listView.addFooterView(list_footer);
				}
			}
		}
	}

	/**
	 * 检查是否已经加载所有站内信并加载数据，如果否则加载并显示list_footer
	 */
	private void loadRemnantListItem
			() {
		// loading stays null until updateViews has inflated the footer, so nothing loads before
		// the first successful page; nothing happens either while a load is still running.
		if (loading != null && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
			// With no further page, the footer is removed, which stops more scroll-triggered
			// loads.
			if (!"".equals(pageNextNum)) {
				loading.setVisibility(View.VISIBLE);
				new MailListAsync().execute("");
			} else if (list_footer != null) {
				listView.removeFooterView(list_footer);
			}
		}
	}

	private int getPic(String readFlag, String mailStep, String attach) {

		// Each flag must be a numeric string. A null or non-numeric value throws
		// NumberFormatException, which MailListAsync.onPostExecute catches and shows as a toast.
		int read = Integer.parseInt(readFlag);
		int step = Integer.parseInt(mailStep);
		int at = Integer.parseInt(attach);
		// The result is unread-normal unless read is 0 or 1, attach is 0 or 1 and step is 1 to 3.
		// For example, read 1, attach 0, step 2 gives icon_mail_read_important. Read 0, attach 1,
		// step 5 keeps the default.
		int pic = R.drawable.icon_mail_unread;

		switch (read) {
		case 0:
			// 未读
			switch (at) {
			/* 无附件 */
			case 0:
				switch (step) {
				case 1:
					// 特急(无)
					pic = R.drawable.icon_mail_unread_urgent;
					break;
				case 2:
					// 急件(无)
					pic = R.drawable.icon_mail_unread_important;
					break;
				case 3:
					// 普通(无)
					pic = R.drawable.icon_mail_unread;
					break;
				}
				break;
			/* 有附件 */
			case 1:
				switch (step) {
				case 1:
					// 特急(有)
					pic = R.drawable.icon_mail_unread_urgent_attach;
					break;
				case 2:
					// 急件(有)
					pic = R.drawable.icon_mail_unread_important_attach;
					break;
				case 3:
					// 普通(有)
					pic = R.drawable.icon_mail_unread_attach;
					break;
				}
				break;
			}
			break;
		case 1:
			// 已读
			switch (at) {
			/* 无附件 */
			case 0:
				switch (step) {
				case 1:
					// 特急(无)
					pic = R.drawable.icon_mail_read_urgent;
					break;
				case 2:
					// 急件(无)
					pic = R.drawable.icon_mail_read_important;
					break;
				case 3:
					// 普通(无)
					pic = R.drawable.icon_mail_read;
					break;
				}
				break;
			/* 有附件 */
			case 1:
				switch (step) {
				case 1:
					// 特急(有)
					pic = R.drawable.icon_mail_read_urgent_attach;
					break;
				case 2:
					// 急件(有)
					pic = R.drawable.icon_mail_read_important_attach;
					break;
				case 3:
					// 普通(有)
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
	 * 修改条目中的状态及相应的未查阅数量
	 * 
	 * @param mailListInfo
	 */
	private void changeStateAndNums(MailListInfo mailListInfo) {
		// The icon doubles as the read state. Each unread icon is swapped for its read twin with
		// the same urgency and attachment, and the "menu_office_mail" unread count drops by one.
		// An already-read icon matches no case, so opening it twice does not count down twice.
		switch (mailListInfo.getMailIcon()) {
		case R.drawable.icon_mail_unread:
			mailListInfo.setMailIcon(R.drawable.icon_mail_read);
			refreshUnread("menu_office_mail", -1);
			break;
		case R.drawable.icon_mail_unread_attach:
			mailListInfo.setMailIcon(R.drawable.icon_mail_read_attach);
			refreshUnread("menu_office_mail", -1);
			break;
		case R.drawable.icon_mail_unread_important:
			mailListInfo.setMailIcon(R.drawable.icon_mail_read_important);
			refreshUnread("menu_office_mail", -1);
			break;
		case R.drawable.icon_mail_unread_important_attach:
			mailListInfo.setMailIcon(R.drawable.icon_mail_read_important_attach);
			refreshUnread("menu_office_mail", -1);
			break;
		case R.drawable.icon_mail_unread_urgent:
			mailListInfo.setMailIcon(R.drawable.icon_mail_read_urgent);
			refreshUnread("menu_office_mail", -1);
			break;
		case R.drawable.icon_mail_unread_urgent_attach:
			mailListInfo.setMailIcon(R.drawable.icon_mail_read_urgent_attach);

			refreshUnread("menu_office_mail", -1);
			break;
		}
	}

	private void goToMailView(String mailId) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// "AN" opens the mail viewer. "BN" reopens the mail in MailAddActivity with opt 4.
				// "CN" opens the draft in MailAddActivity. All use request code 1, so
				// onActivityResult can reload afterwards.
				if ("AN".equals(comeFrom)) { // 接收邮箱

					Intent it = new Intent(MailListActivity.this, MailViewActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					startActivityForResult(it, 1);

				} else if ("BN".equals(comeFrom)) { // 发件邮箱
					Intent it = new Intent(MailListActivity.this, MailAddActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailbox", comeFrom);
					it.putExtra("opt", 4);
					startActivityForResult(it, 1);

				} else if ("CN".equals(comeFrom)) { // 草稿箱
					Intent it = new Intent(MailListActivity.this, MailAddActivity.class);
					it.putExtra("mailId", mailId);
					it.putExtra("mailBox", comeFrom);
					startActivityForResult(it, 1);
				}
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK with request code 1 triggers a reload.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			if (mailListInfo.size() > 0) {
				mailListInfo.clear();
				adapter.notifyDataSetChanged();
			}

			if (listView != null && listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(list_footer);
			}

			// A saveDraft extra of true switches to the draft box. bottomBtnPressed resets paging
			// and loads by itself, so only the else branch resets TOTAL_PAGE and pageNum here.
			if (data != null && data.getBooleanExtra("saveDraft", false)) {
				bottomBtnPressed(3);
			} else {
				TOTAL_PAGE = 0;
				pageNum = "1";
				new MailListAsync().execute("");
			}
		}
	}

	private class MailListAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// 正在加载
			if (TOTAL_PAGE == 0) {
				// A new first-page load cancels the previous task so that a stale page cannot be
				// appended after the reset.
				if (loadTask != null) loadTask.cancel(true);
				progressDialog = ProgressDialog.show(MailListActivity.this, "", "正在加载数据,请稍候...", true);
			}
			loadTask = this;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			TOTAL_PAGE++;
			try {
				resInfo = mailClient.getMailList(comeFrom, pageNum, searchTitle);
				// A success code of 0 means success. Any other response, or an exception, leaves
				// the reason in msg for onPostExecute to show.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				}
				msg = resInfo.getMsg();
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			try {
				if (result) {
					// pageNextNum is stored before updateViews runs, because updateViews uses it
					// to decide whether to add the footer.
					List<Map<String, String>> listResult = resInfo.getList("MAIL_LIST");
					pageNextNum = resInfo.getString("NEXT_PAGE");
					if (TOTAL_PAGE == 1) {
						if (listView == null) {
							listView = (ListView) findViewById(R.id.new_listview);
						}
						updateViews();
					}

					// A null list, or an empty first page, means nothing to show. The toast names
					// the search or the mailbox, and pageNum is not advanced. An empty later page
					// falls to the else branch and only advances pageNum.
					if (listResult == null || (listResult.size() == 0 && pageNum.equals("1"))) {
						String toast = "";
						if (!searchTitle.equals("")) {
							toast = "无查询结果";
						} else if ("AN".equals(comeFrom)) {
							toast = "收件箱无数据";
						} else if ("BN".equals(comeFrom)) {
							toast = "发件箱无数据";
						} else if ("CN".equals(comeFrom)) {
							toast = "草稿箱无数据";
						}
						showToast(toast, 2000);

						listView.removeFooterView(list_footer);

						return;
					} else {

						// The next request asks for the following page. For example, "1" becomes
						// "2" after the first successful load.
						pageNum = String.valueOf(Integer.parseInt(pageNum) + 1);

						int i = 0;
						for (Map<String, String> resMap : listResult) {

							String title = resMap.get("MAIL_TITLE");
							String sendTime = resMap.get("SEND_TIME");
							// Keeps only the part of SEND_TIME before the first space, as
							// judgeDate compares dates. A value without a space makes indexOf
							// return -1, and substring throws into the catch below.
							sendTime = sendTime.substring(0, sendTime.indexOf(" "));
							String readFlag = resMap.get("READ_FLAG");
							String mailStep = resMap.get("MAIL_STEP");
							String attach = resMap.get("ATTACHS");
							int pic = getPic(readFlag, mailStep, attach);
							String id = resMap.get("MAIL_ID");
							int sort = judgeDate(sendTime);

							MailListInfo mli = new MailListInfo();
							mli.setMailIcon(pic);
							mli.setMailTitle(title);
							mli.setMailTime(sendTime);
							mli.setMailSender(resMap.get("MAIL_SEND"));
							mli.setMailId(id);
							mli.setMailSort(sort);
							mli.setCheckState(false);
							mli.setShowState(ifShow);
							// The position counts from 0 within this page only, so rows from page
							// 2 restart at 0.
							mli.setPosition(i++);

							mailListInfo.add(mli);
						}

						// The adapter is created only for the first page. Later pages were
						// appended to the same list, so a change notification is enough.
						if (TOTAL_PAGE == 1) {
							adapter = new MailListNewAdapter(MailListActivity.this, mailListInfo);
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}

						// 条目监听
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								try {
									// Clicks on the footer row are ignored. arg2 then indexes
									// mailListInfo directly, because the list has no header views.
									if (arg1 != list_footer) {
										MailListInfo mli = mailListInfo.get(arg2);
										// In delete mode a click toggles the checkbox. Otherwise
										// it marks the mail read, updates the unread count and
										// opens it.
										if (mli.isShowState()) {
											// 切换选中状态
											mli.setCheckState(!mli.isCheckState());
											adapter.notifyDataSetChanged();

										} else {

											changeStateAndNums(mli);
											adapter.notifyDataSetChanged();
											goToMailView(mli.getMailId());
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						// 滑动监听
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {

								// The next page is requested when scrolling stops with the last
								// row, normally the footer, in view.
								if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
									// 加载站内信剩余部分
									loadRemnantListItem();
								}
							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							}
						});

						// 聚焦监听
						listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
								// Focusing the footer, for example with a D-pad, loads the next
								// page the same way.
								if (list_footer == arg1) {
									loadRemnantListItem();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
					}
				} else {
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally {
				// The dialog is dismissed in every outcome, including the early return for an
				// empty result.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	private class deleteMailAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// 正在提交
			progressDialog = ProgressDialog.show(MailListActivity.this, "", "正在提交数据,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			try {

				resInfo = null;
				resInfo = mailClient.deleteMail(ids);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					delSuccessIds = resInfo.getString("MAIL_DEL_OK_IDS");
					return true;
				}

				if (resInfo != null) {
					msg = resInfo.getMsg();
				}

				// A failed response with a non-empty message may still report ids that were
				// deleted, so MAIL_DEL_OK_IDS is read for the partial-result branch below.
				if (msg.equals("")) {
					msg = "邮件删除失败";
				} else {
					delSuccessIds = resInfo.getString("MAIL_DEL_OK_IDS");
				}

			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			String[] arrId = null;
			try {
				if (result) {

					// Each removal shifts later rows up by one, so the i-th deleted id's stored
					// index is reduced by i. For example, indexes 2, 5 and 7 remove positions 2, 4
					// and 5. This depends on the ids arriving in ascending list order, as ids was
					// built.
					arrId = delSuccessIds.split(",");

					// 每删除一条，后续条目的位置前移一位
					int i = 0;
					int pos = 0;
					for (String id : arrId) {
						pos = mapPos.get(id);
						mailListInfo.remove(pos - (i++));
					}

					adapter.notifyDataSetChanged();
					showToast("删除邮件成功!", 2000);

				} else {

					if (resInfo != null) {

						// Partial success: the rows reported as deleted are removed, and the toast
						// compares the selected count (mapPos.size()) with the count the server
						// confirmed.
						arrId = delSuccessIds.split(",");

						for (String id : arrId) {
							mailListInfo.remove(mapPos.get(id));
						}

						adapter.notifyDataSetChanged();

						msg = "总共删除邮件 " + mapPos.size() + " 封，成功删除邮件 " + arrId.length + " 封";

						showToast(msg, 2000);

					} else {
						showToast(msg, 2000);
					}
				}
			} catch (Exception e) {
				showToast(e.getMessage(), 2000);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// After any deletion that returned ids, the list is reloaded from page 1 through
				// the refresh button. That also clears the search filter.
				if (arrId != null && arrId.length > 0) {
					llFresh.performClick();
				}
			}
		}
	}
}
