/*
 * Lets the user pick contacts from the unit address book, browsed either by a department tree or
 * by group, and keeps the picks in the shared map Cache.conUnitSel keyed by contact id. onCreate
 * builds both views and binds ContactService. Once the service connects, and any pending sync has
 * finished, switchView runs a background task that loads the tree and staff cursors and attaches
 * their adapters. Department browsing records one ContactTree snapshot per depth in treeMapDep so
 * Back can climb the tree again. The OK button acts according to the request type passed in the
 * intent, while cancel and back clear the selection; onDestroy unbinds the service and closes the
 * cursors and the helper.
 */
package com.bribetor.ydjw.activity.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.NmaSkinManager;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.mail.MailAddActivity;
import com.bribetor.ydjw.activity.meeting.MeetingApplyActivity;
import com.bribetor.ydjw.activity.message.MesSendActivity;
import com.bribetor.ydjw.activity.notice.NoticeAddActivity;
import com.bribetor.ydjw.adapter.ConUnitDepTreeAdapter;
import com.bribetor.ydjw.adapter.ConUnitGroupTreeAdapter;
import com.bribetor.ydjw.adapter.ConUnitSelAdapter;
import com.bribetor.ydjw.db.ContactDbHelper;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.ContactTree;
import com.bribetor.ydjw.service.ContactService;

import java.util.HashMap;
import java.util.Map;

public class ConUnitSelActivity extends BaseActivity {
	/**
	 * Mode tags compared with equals against TYPE, which decides whether select-all, invert and
	 * search act on the department cursor or the group cursor.
	 */
	private String TYPE_DEPARTMENT = "DEPARTMENT";
	private String TYPE_GROUP = "GROUP";
	/**
	 * Current mode. It is first set after initView, but the listeners created there read it only
	 * when they fire, so they always see a value.
	 */
	private String TYPE;
	private ContactService contactService;
	private ContactDbHelper dbHelper;
	/**
	 * Loading dialogs shown in each task's onPreExecute and dismissed in the finally block of its
	 * onPostExecute.
	 */
	private ProgressDialog depproDia;
	private ProgressDialog groupDia;
	private LayoutInflater inflater;
	private TextView switch_dep;
	private TextView switch_group;
	/**
	 * Host layout: switchView removes its children and then adds either the department view or the
	 * group view.
	 */
	private LinearLayout contains;

	private ListView treeDepListView;
	private ListView depListView;
	private ImageView treeBackDep;
	private Cursor treeDepCursor;
	/**
	 * Staff rows now shown; select-all and invert read column 1 as id, column 2 as name and column
	 * 3 as phone.
	 */
	private Cursor depCursor;

	private ListView treeGroupListView;
	private ListView groupListView;
	private ImageView treeBackGroup;
	private Cursor treeGroupCursor;
	private Cursor groupCursor;

	private LinearLayout selAll;
	private LinearLayout selInv;
	private LinearLayout btnCan;
	private LinearLayout btnOk;

	protected LinearLayout layoutSearch;
	protected Button btnSerach;
	private EditText searchText;
	private ImageView searchClear;

	/**
	 * Current depth into the department tree, where 0 is the root; used as the key into
	 * treeMapDep.
	 */
	private int treeLeverDep;
	/**
	 * One snapshot per depth: the cursor shown at that depth, plus the position and department
	 * code tapped there before descending, which Back uses to restore the list.
	 */
	private Map<Integer, ContactTree> treeMapDep;

	private View department;
	private View group;

	private ConUnitDepTreeAdapter treeDepAdapter;
	private ConUnitSelAdapter depAdapter;

	private ConUnitGroupTreeAdapter treeGroupAdapter;
	private ConUnitSelAdapter groupAdapter;
	/**
	 * Read from the intent, defaulting to Constants.CONTACT_OPT_OTHER. The OK button acts on 1 to
	 * 5 and on -1; any other value makes OK do nothing.
	 */
	private int CONTACT_CHOOSE_RESTYPE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_unit_sel);
		activity = this;
		// Opens the helper on database "nma.db", version 1. It serves every tree and staff query
		// here and is closed in onDestroy.
		dbHelper = new ContactDbHelper(activity, "nma.db", null, 1);
		CONTACT_CHOOSE_RESTYPE = getIntent().getIntExtra(
				Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_OTHER);
		initView();
		TYPE = TYPE_DEPARTMENT;
		intent = new Intent(this, ContactService.class);
		// Nothing is loaded until this binding reaches onServiceConnected, which decides whether
		// to wait for a sync before calling switchView.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	private void initView() {

		initTopBar("单位通讯录");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the shared selection before finishing means a cancelled visit leaves no
				// picks behind in Cache.conUnitSel.
				Cache.conUnitSel.clear();
				activity.setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		contains = (LinearLayout) findViewById(R.id.contains);
		inflater = LayoutInflater.from(activity);

		switch_dep = (TextView) findViewById(R.id.department);
		switch_dep.setOnClickListener(switchBtnOnclickListener);
		switch_group = (TextView) findViewById(R.id.group);
		switch_group.setOnClickListener(switchBtnOnclickListener);

		initDepartment();
		initGroup();

		selAll = (LinearLayout) findViewById(R.id.sel_all);
		selAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Select-all walks the whole current staff cursor from its first row and adds
				// every id not already present. Example: rows A, B, C with B already picked leave
				// A, B and C picked, and B keeps its earlier Contact object. The return stops the
				// group branch from also running.
				if (TYPE.equals(TYPE_DEPARTMENT) && depCursor != null) {
					depCursor.moveToFirst();
					while (!depCursor.isAfterLast()) {
						Contact con = new Contact();
						con.setId(depCursor.getString(1));
						con.setUserName(depCursor.getString(2));
						con.setUserPhone(depCursor.getString(3));
						if (!Cache.conUnitSel.containsKey(con.getId())) {
							Cache.conUnitSel.put(con.getId(), con);
						}
						depCursor.moveToNext();
					}
					if (depAdapter != null) {
						depAdapter.notifyDataSetChanged();
					}
					return;
				}

				if (TYPE.equals(TYPE_GROUP) && groupCursor != null) {
					groupCursor.moveToFirst();
					while (!groupCursor.isAfterLast()) {
						Contact con = new Contact();
						con.setId(groupCursor.getString(1));
						con.setUserName(groupCursor.getString(2));
						con.setUserPhone(groupCursor.getString(3));
						if (!Cache.conUnitSel.containsKey(con.getId())) {
							Cache.conUnitSel.put(con.getId(), con);
						}
						groupCursor.moveToNext();
					}
					if (groupAdapter != null) {
						groupAdapter.notifyDataSetChanged();
					}
					return;
				}
			}
		});

		selInv = (LinearLayout) findViewById(R.id.sel_inv);
		selInv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Invert toggles each row of the current cursor. Example: rows A, B, C with B
				// picked end with A and C picked. Picks whose ids are not in this cursor, for
				// example from another department or a filtered-out name, stay as they were.
				if (TYPE.equals(TYPE_DEPARTMENT) && depCursor != null) {
					depCursor.moveToFirst();
					while (!depCursor.isAfterLast()) {
						Contact con = new Contact();
						con.setId(depCursor.getString(1));
						con.setUserName(depCursor.getString(2));
						con.setUserPhone(depCursor.getString(3));
						if (Cache.conUnitSel.containsKey(con.getId())) {
							Cache.conUnitSel.remove(depCursor.getString(1));
						} else {
							Cache.conUnitSel.put(con.getId(), con);
						}
						depCursor.moveToNext();
					}
					if (depAdapter != null) {
						depAdapter.notifyDataSetChanged();
					}
					return;
				}

				if (TYPE.equals(TYPE_GROUP) && groupCursor != null) {
					groupCursor.moveToFirst();
					while (!groupCursor.isAfterLast()) {
						Contact con = new Contact();
						con.setId(groupCursor.getString(1));
						con.setUserName(groupCursor.getString(2));
						con.setUserPhone(groupCursor.getString(3));
						if (Cache.conUnitSel.containsKey(con.getId())) {
							Cache.conUnitSel.remove(groupCursor.getString(1));
						} else {
							Cache.conUnitSel.put(con.getId(), con);
						}
						groupCursor.moveToNext();
					}
					if (groupAdapter != null) {
						groupAdapter.notifyDataSetChanged();
					}
					return;
				}

			}
		});

		btnCan = (LinearLayout) findViewById(R.id.btn_cancel);
		btnCan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cache.conUnitSel.clear();
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});

		btnOk = (LinearLayout) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Case 1 offers export through a context menu. Cases 2 to 5 open a compose screen
				// and finish, leaving Cache.conUnitSel filled. Each of these refuses an empty
				// selection with a toast. Case -1 returns RESULT_OK with the activity's intent
				// field and does not check for an empty selection.
				switch (CONTACT_CHOOSE_RESTYPE) {
					case 1: {
						if (!Cache.conUnitSel.isEmpty()) {
							// Registering and then long-clicking opens the menu built in
							// onCreateContextMenu; the user's choice arrives in
							// onContextItemSelected.
							registerForContextMenu(btnOk);// 注册上下文菜单
							v.performLongClick();// 弹出上下文菜单
						} else {
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					}
					case 2: {
						if (!Cache.conUnitSel.isEmpty()) {
							Intent intent = new Intent(activity,
									MesSendActivity.class);
							activity.startActivity(intent);
							activity.finish();
						} else {
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					}
					case 3: {
						if (!Cache.conUnitSel.isEmpty()) {
							Intent intent = new Intent(activity,
									NoticeAddActivity.class);
							activity.startActivity(intent);
							activity.finish();
						} else {
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					}
					case 4: {
						if (!Cache.conUnitSel.isEmpty()) {
							Intent intent = new Intent(activity,
									MeetingApplyActivity.class);
							activity.startActivity(intent);
							activity.finish();
						} else {
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					}
					case 5: {
						if (!Cache.conUnitSel.isEmpty()) {
							Intent intent = new Intent(activity,
									MailAddActivity.class);
							activity.startActivity(intent);
							activity.finish();
						} else {
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					}
					case -1: {
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
						break;
					}
					default:
						break;
				}
			}
		});

		layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
		// The search bar starts hidden and the top search button toggles it between GONE and
		// VISIBLE.
		layoutSearch.setVisibility(View.GONE);
		btnSerach = (Button) findViewById(R.id.top_btn_search);
		btnSerach.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (layoutSearch.getVisibility() == View.GONE) {
					layoutSearch.setVisibility(View.VISIBLE);
				} else {
					layoutSearch.setVisibility(View.GONE);
				}
			}

		});

		searchText = (EditText) findViewById(R.id.search_edit);
		ImageButton searchOk = (ImageButton) findViewById(R.id.search_image_btn);
		// The confirm button is hidden because filtering runs on every text change in
		// afterTextChanged.
		searchOk.setVisibility(View.GONE);
		searchText.setHint("请输入姓名进行查询");
		searchClear = (ImageView) findViewById(R.id.search_clean);
		// Emptying the field fires afterTextChanged with an empty string, which requeries the
		// current list with no name filter. Returning false lets the touch continue to the view.
		searchClear.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				searchText.setText("");
				searchText.setHint("请输入姓名进行查询");
				return false;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			// Requeries the current mode's staff with an empty code, as the first load does, plus
			// the typed text, then installs a fresh adapter. The tree selection is not used, so
			// the filtered list is not limited to the highlighted department or group.
			public void afterTextChanged(Editable s) {
				// 按输入的姓名过滤当前列表
				if (TYPE.equals(TYPE_DEPARTMENT)) {
					depCursor = dbHelper.getUnitDeptStaff("", s.toString());
					depAdapter = new ConUnitSelAdapter(activity, depCursor);
					depListView.setAdapter(depAdapter);
				} else {
					groupCursor = dbHelper.getUnitGroupStaff("", s.toString());
					groupAdapter = new ConUnitSelAdapter(activity, groupCursor);
					groupListView.setAdapter(groupAdapter);
				}
			}
		});
	}

	private View.OnClickListener switchBtnOnclickListener = new View.OnClickListener() {

		// Sets TYPE, swaps the pressed and normal backgrounds and the white and black text so the
		// active tab stands out, then calls switchView, which reloads that mode from the database.
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.department:
					TYPE = TYPE_DEPARTMENT;
					switch_dep.setBackgroundResource(R.drawable.bg_btn_left_pressed);
					switch_dep.setTextColor(switch_dep.getResources().getColor(
							R.color.white));
					switch_group
							.setBackgroundResource(R.drawable.bg_btn_right_normal);
					switch_group.setTextColor(switch_group.getResources()
							.getColor(R.color.black));
					switchView(TYPE);
					break;
				case R.id.group:
					TYPE = TYPE_GROUP;
					switch_dep.setTextColor(switch_dep.getResources().getColor(
							R.color.black));
					switch_dep
							.setBackgroundResource(R.drawable.bg_btn_left_normal);
					switch_group.setTextColor(switch_group.getResources()
							.getColor(R.color.white));
					switch_group
							.setBackgroundResource(R.drawable.bg_btn_right_pressed);
					switchView(TYPE);
					break;
			}
		}

	};
	// 只有同步完成后再初始化组织架构
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ContactService.ConBinder to reach the service instance that
			// export and sync use.
			contactService = ((ContactService.ConBinder) service)
					.getContactService();
			if (!ContactService.getIsUpdate()) {// 无需同步，直接初始化
				switchView(TYPE);
			} else {// 等待同步完成后再初始化
				progressDialog = ProgressDialog.show(activity, "",
						"正在同步通讯录,请稍后...", true);
				// Registers sync callbacks. update() dismisses the dialog and loads the view. The
				// failure and error callbacks only dismiss the dialog and show a toast, so the
				// lists stay empty until the user picks a tab.
				contactService.unitAsyFinish(new ContactService.RefreshUi() {
					@Override
					public void update() {
						progressDialog.dismiss();
						switchView(TYPE);
					}

					@Override
					public void upFailure() {
						progressDialog.dismiss();
						showToast("通讯录自动同步失败,请尝试手动同步", Toast.LENGTH_LONG);
					}

					@Override
					public void upError() {
						progressDialog.dismiss();
						showToast("通讯录自动同步出错,请尝试手动同步", Toast.LENGTH_LONG);
					}
				});
			}
		}
	};

	private void initDepartment() {
		// Inflated without a parent; switchView attaches it to contains when department mode is
		// shown.
		department = inflater.inflate(R.layout.contact_unit_dep, null);
		treeDepListView = (ListView) department
				.findViewById(R.id.contact_tree);
		depListView = (ListView) department.findViewById(R.id.contact_staff);

		treeBackDep = (ImageView) department.findViewById(R.id.contact_back);
		treeBackDep.setBackgroundResource(NmaSkinManager.con_tree_item_back);
		// Tree state starts at the root with an empty map; AsyDepTask stores the level-0 snapshot
		// once the root query returns rows.
		treeLeverDep = 0;
		treeMapDep = new HashMap<Integer, ContactTree>();

		treeBackDep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back steps one level up and rebuilds the tree adapter from the cursor saved for
				// that level. It highlights and scrolls to the row tapped there and reloads the
				// staff for the department code saved when that row was tapped. Example: at level
				// 2, Back shows level 1's cursor with its tapped row selected and the staff of
				// that row's department.
				treeLeverDep--;
				treeDepCursor = treeMapDep.get(treeLeverDep).getCursor();
				treeDepAdapter = new ConUnitDepTreeAdapter(activity,
						treeDepCursor);
				treeDepAdapter
						.setSelItem(treeMapDep.get(treeLeverDep).getCurrent());
				treeDepListView.setAdapter(treeDepAdapter);
				treeDepListView.setSelection(treeMapDep.get(treeLeverDep)
						.getCurrent());
				depCursor = dbHelper.getUnitDeptStaff(treeMapDep
						.get(treeLeverDep).getDepCode(), "");
				depAdapter = new ConUnitSelAdapter(activity, depCursor);
				depListView.setAdapter(depAdapter);
				if (treeLeverDep == 0) {
					treeBackDep.setVisibility(View.GONE);
				}
				if (treeLeverDep == 0) {
					treeBackDep.setVisibility(View.GONE);
				}
			}
		});
	}

	private void initGroup() {
		// Only the lists are looked up; group browsing is one level deep, so it has no Back
		// control or level map.
		group = inflater.inflate(R.layout.contact_unit_group, null);
		treeGroupListView = (ListView) group.findViewById(R.id.contact_tree);
		groupListView = (ListView) group.findViewById(R.id.contact_staff);
	}

	private void switchView(String TYPE) {
		// The view is added right away while the task runs, so the lists fill in when
		// onPostExecute attaches their adapters.
		contains.removeAllViews();
		if (TYPE.equals(TYPE_DEPARTMENT)) {
			AsyDepTask asyTask = new AsyDepTask();
			asyTask.execute("");// doInBackground(""),即""把值赋给params
			contains.addView(department);
		} else {
			AsyGroupTask asyTask = new AsyGroupTask();
			asyTask.execute("");// doInBackground(""),即""把值赋给params
			contains.addView(group);
		}
	}

	private class AsyDepTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			depproDia = ProgressDialog.show(activity, "", "正在获取通讯录,请稍后...",
					true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				// onPostExecute stores this first tree query as level 0. Any exception from either
				// query sets result to false, which leads to the "通讯录获取失败" toast.
				treeDepCursor = dbHelper.getUnitDeptTree("-1");
				depCursor = dbHelper.getUnitDeptStaff("", "");

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// The tree adapter and level-0 snapshot are installed only when the root query
					// returned rows; an empty tree leaves the list without a new adapter.
					if (treeDepCursor != null && treeDepCursor.getCount() > 0) {
						treeDepAdapter = new ConUnitDepTreeAdapter(activity,
								treeDepCursor);
						treeDepListView.setAdapter(treeDepAdapter);
						// Loading the root returns the tree to level 0 and stores the level-0
						// snapshot, so Back and row taps start from the root again.
						treeLeverDep = 0;
						treeBackDep.setVisibility(View.GONE);
						if (treeLeverDep == 0) {
							ContactTree ct = new ContactTree();
							ct.setCursor(treeDepCursor);
							treeMapDep.put(treeLeverDep, ct);
						}
					}
					// The tapped row's holder, read from the view tag, gives the department id and
					// code. The children are queried by id. If there are any, the tapped position
					// and code are saved on the current level, the level is increased and the
					// child cursor is stored as the new snapshot. Example: at level 0, tapping row
					// 3 that has children saves current=3 and its code in treeMapDep[0], then
					// shows level 1. A leaf only highlights its row. Either way, the staff list
					// reloads for that department code.
					treeDepListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
														View view, int position, long id) {
									ConUnitDepTreeAdapter.UnitDepHolder holder = (ConUnitDepTreeAdapter.UnitDepHolder) view
											.getTag();
									String depId = holder.depId;
									String depCode = holder.depCode;
									treeDepCursor = dbHelper
											.getUnitDeptTree(depId);
									if (treeDepCursor != null
											&& treeDepCursor.getCount() > 0) {
										treeDepAdapter = new ConUnitDepTreeAdapter(
												activity, treeDepCursor);
										treeDepListView.setAdapter(treeDepAdapter);
										treeMapDep.get(treeLeverDep).setCurrent(
												position);
										treeMapDep.get(treeLeverDep).setDepCode(
												depCode);
										treeLeverDep++;
										ContactTree ct = new ContactTree();
										ct.setCursor(treeDepCursor);
										treeMapDep.put(treeLeverDep, ct);
										treeBackDep.setVisibility(View.VISIBLE);
									} else {
										treeDepAdapter.setSelItem(position);
									}
									depCursor = dbHelper.getUnitDeptStaff(
											depCode, "");
									depAdapter = new ConUnitSelAdapter(activity,
											depCursor);
									depListView.setAdapter(depAdapter);
								}
							});
					// The full staff list is installed whether or not the tree had rows.
					depAdapter = new ConUnitSelAdapter(activity, depCursor);
					depListView.setAdapter(depAdapter);
				} else {
					showToast("通讯录获取失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissing in finally closes the dialog even when building the adapters throws.
				depproDia.dismiss();
			}
		}
	}

	private class AsyGroupTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			groupDia = ProgressDialog.show(activity, " ", "正在获取通讯录,请稍后...",
					true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			try {
				// The group tree query takes no parent argument, matching the single-level group
				// view.
				treeGroupCursor = dbHelper.getUnitGroupTree();
				groupCursor = dbHelper.getUnitGroupStaff("", "");
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if (treeGroupCursor != null && treeGroupCursor.getCount() > 0) {
						treeGroupAdapter = new ConUnitGroupTreeAdapter(activity,
								treeGroupCursor);
						treeGroupListView.setAdapter(treeGroupAdapter);
						treeGroupListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
															View view, int position, long id) {
										// Tapping a group reloads its staff by group id and
										// highlights the row; the tree itself does not change.
										ConUnitGroupTreeAdapter.UnitGroupHolder holder = (ConUnitGroupTreeAdapter.UnitGroupHolder) view
												.getTag();
										String groupId = holder.groupId;
										groupCursor = dbHelper.getUnitGroupStaff(
												groupId, "");
										groupAdapter = new ConUnitSelAdapter(
												activity, groupCursor);
										groupListView.setAdapter(groupAdapter);
										treeGroupAdapter.setSelItem(position);
									}
								});
					}
					groupAdapter = new ConUnitSelAdapter(activity, groupCursor);
					groupListView.setAdapter(groupAdapter);
				} else {
					showToast("通讯录获取失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				groupDia.dismiss();

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press, with repeat count 0, clears the selection and finishes with
		// RESULT_CANCELED; the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			activity.setResult(Activity.RESULT_CANCELED);
			Cache.conUnitSel.clear();
			activity.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the bindService call in onCreate. The cursors are closed before the helper that
		// produced them.
		unbindService(serviceConnection);
		if (treeDepCursor != null)
			treeDepCursor.close();
		if (treeGroupCursor != null)
			treeGroupCursor.close();
		if (depCursor != null)
			depCursor.close();
		if (groupCursor != null)
			groupCursor.close();
		if (dbHelper != null)
			dbHelper.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items 1 and 2 are handled in onContextItemSelected. Item 4 falls to the default branch,
		// which only lets the menu close.
		menu.add(0, 1, 1, "覆盖已有手机联系人");
		menu.add(0, 2, 2, "不覆盖已有手机联系人");
		menu.add(0, 4, 3, "取消操作");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				// Item 1 passes false and item 2 passes true as the second export argument, both
				// with source "UNIT". Each then shows a success toast and finishes with
				// RESULT_CANCELED.
				contactService.exportBook(Cache.conUnitSel, false, "UNIT");
				showToast("通讯录导出成功", Toast.LENGTH_LONG);
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				break;
			}
			case 2: {
				contactService.exportBook(Cache.conUnitSel, true, "UNIT");
				showToast("通讯录导出成功", Toast.LENGTH_LONG);
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				break;
			}
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

}
