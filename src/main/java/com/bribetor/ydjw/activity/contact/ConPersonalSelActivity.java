/*
 * Lets the user pick entries from the personal contact list, or view the phone's own contacts, and
 * then export the picked entries to the phone or delete them, depending on an int passed in the
 * starting intent. onCreate opens the database helper, wires the views in initView, shows the
 * personal page through switchView and binds ContactService. The binder callback supplies
 * contactService, which the delete and export paths call. Selections live in the shared map
 * Cache.conPersonSel keyed by contact id, which the select-all and invert buttons update and which
 * each exit this class triggers clears. Lists load in two AsyncTasks that store cursors in fields,
 * and onDestroy closes those cursors, the helper and the service binding.
 */
package com.bribetor.ydjw.activity.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.ConPersonLocalAdapter;
import com.bribetor.ydjw.adapter.ConPersonSelAdapter;
import com.bribetor.ydjw.adapter.ConPersonTreeAdapter;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.db.ContactDbHelper;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.service.ContactService;

/**
 * 个人通讯录选择:
 * 1.个人通讯录与手机通讯录切换显示;
 * 2.导出到手机或删除;
 * 3.多选;
 */
public class ConPersonalSelActivity extends BaseActivity {
	private LayoutInflater inflater;
	/**
	 * Holds exactly one page at a time; switchView empties it before adding the personal or local
	 * page.
	 */
	private LinearLayout contains;
	private TextView switch_personal,switch_local;
	private View personal,local;
	/**
	 * Set by the loading tasks, the search listener and the tree click handler; onDestroy closes
	 * whichever cursor each field holds at that time.
	 */
	private Cursor personalCursor,localCursor,treeCursor;
	private ListView personalListView,localListView,treeListView;
	private ConPersonSelAdapter personalAdapter;
	private ConPersonLocalAdapter localAdapter;
	private ConPersonTreeAdapter treeAdapter;
	/**
	 * Current page, compared by equals against the two constants below; the select, search and
	 * switch logic all branch on it.
	 */
	private String TYPE;
	private String TYPE_PERSONAL = "PERSONAL";
	private String TYPE_LOCAL="LOCAL";

	/**
	 * Read from the intent in onCreate; the OK button acts only for 1 (export) and 6 (delete), and
	 * any other value leaves it without effect.
	 */
	private int CONTACT_CHOOSE_RESTYPE;//1:导出到手机;  6:删除

	// 选中所有 & 反选
	private LinearLayout selAll,selInv;
	// 确定 & 取消
	private LinearLayout btnOk,btnCan;

	/**搜索框*/
	protected LinearLayout layoutSearch;
	/**搜索按钮*/
	protected Button btnSerach;
	/**输入框*/
	private EditText searchText;
	private ImageView searchClear;

	/**
	 * Opened on the nma.db file in onCreate and closed in onDestroy; supplies the personal group
	 * and staff cursors.
	 */
	private ContactDbHelper dbHelper;

	private ContactClient client;
	/**
	 * Null until onServiceConnected runs, so delete and export need the binding to have completed.
	 */
	private ContactService contactService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_personal_sel);
		activity = this;
		dbHelper = new ContactDbHelper(activity,"nma.db", null, 1);
		// Falls back to Constants.CONTACT_OPT_OTHER when the caller sets no type.
		CONTACT_CHOOSE_RESTYPE= getIntent().getIntExtra(Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_OTHER);
		// initView must run before switchView, because switchView adds the page views that
		// initView inflates.
		initView();
		TYPE = TYPE_PERSONAL;
		client = new ContactClient();

		/*切换显示:个人通讯录*/
		switchView(TYPE);
		/*绑定ContactService服务*/
		intent = new Intent(ConPersonalSelActivity.this,ContactService.class);
		// BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initView() {
		initTopBar("个人通讯录");
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clears the shared selection so the static map does not carry these picks past
				// this screen.
				Cache.conPersonSel.clear();
				activity.setResult(RESULT_CANCELED);
				finish();
			}
		});

		contains = (LinearLayout)findViewById(R.id.contains);
		inflater = LayoutInflater.from(activity);

		switch_personal = (TextView)findViewById(R.id.personal);
		switch_personal.setOnClickListener(switchBtnOnclickListener);
		switch_local = (TextView)findViewById(R.id.local);
		switch_local.setOnClickListener(switchBtnOnclickListener);
		
		/*选中所有*/
		selAll = (LinearLayout)findViewById(R.id.sel_all);
		selAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Walks every row of the current personal cursor and adds any id not yet selected;
				// with rows A and B where A is already picked, only B is added.
				if(TYPE.equals(TYPE_PERSONAL) && personalCursor != null ){
					// Rewinds first because an earlier pass leaves the cursor after its last row.
					personalCursor.moveToFirst();
					while(!personalCursor.isAfterLast()){
						Contact personUser = new Contact();
						// Columns 1, 2 and 3 of the staff cursor hold id, name and phone.
						personUser.setId(personalCursor.getString(1));
						personUser.setUserName(personalCursor.getString(2));
						personUser.setUserPhone(personalCursor.getString(3));
						if(!Cache.conPersonSel.containsKey(personUser.getId())){
							Cache.conPersonSel.put(personUser.getId(), personUser);
						}
						personalCursor.moveToNext();
					}
					if(personalAdapter!=null){
						// Redraws the rows so their checked state matches the map.
						personalAdapter.notifyDataSetChanged();
					}
				}else if(TYPE.equals(TYPE_LOCAL)){
					
				}
			}
		});
		/*反选*/
		selInv = (LinearLayout)findViewById(R.id.sel_inv);
		selInv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Toggles each row: with rows A, B, C and only A picked, the result is B and C
				// picked. Ids picked from other groups or searches, absent from this cursor, stay
				// as they are.
				if(TYPE.equals(TYPE_PERSONAL) && personalCursor != null ){
					personalCursor.moveToFirst();
					while(!personalCursor.isAfterLast()){
						Contact personUser = new Contact();
						personUser.setId(personalCursor.getString(1));
						personUser.setUserName(personalCursor.getString(2));
						personUser.setUserPhone(personalCursor.getString(3));
						if(Cache.conPersonSel.containsKey(personUser.getId())){
							Cache.conPersonSel.remove(personalCursor.getString(1));
						}else{
							Cache.conPersonSel.put(personUser.getId(), personUser);
						}
						personalCursor.moveToNext();
					}
					if(personalAdapter!=null){
						personalAdapter.notifyDataSetChanged();
					}
				}else if(TYPE.equals(TYPE_LOCAL)){

				}
			}
		});

		/*取消按钮键*/
		btnCan = (LinearLayout)findViewById(R.id.btn_cancel);
		btnCan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Cache.conPersonSel.clear();
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});
		/*确定按钮*/
		btnOk = (LinearLayout)findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switch(CONTACT_CHOOSE_RESTYPE){
					case 1:/*导出到手机*/
						if(!Cache.conPersonSel.isEmpty()){
							// Registering the button and then long-clicking it opens the menu
							// built in onCreateContextMenu, whose choice is handled in
							// onContextItemSelected.
							registerForContextMenu(btnOk);
							v.performLongClick();
						}else{
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					case 6: /*个人通讯录里删除*/
						if(!Cache.conPersonSel.isEmpty()){
							// Deletion runs only after the user confirms; the negative button just
							// closes the dialog and keeps the selection.
							new AlertDialog.Builder(activity).setTitle("删除确认").setIcon(
									R.drawable.icon_attachment)
									.setMessage("您确定要删除?")
									.setPositiveButton("确定",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											// Passes the selected ids; the map is cleared
											// afterwards so they are not reused.
											contactService.delPersonUser(Cache.conPersonSel.keySet());
											Cache.conPersonSel.clear();
											showToast("删除成功",Toast.LENGTH_LONG);
											// RESULT_OK tells the caller contacts were removed,
											// unlike the cancel and export paths, which report
											// RESULT_CANCELED.
											activity.setResult(RESULT_OK);
											activity.finish();
										}
									}).setNegativeButton("取消", null).show();
						}else{
							showToast("请选择联系人", Toast.LENGTH_LONG);
						}
						break;
					default:
						break;
				}
			}
		});

		/*搜索按钮*/
		layoutSearch = (LinearLayout)findViewById(R.id.layout_search);
		// The search bar starts hidden; the top search button toggles it.
		layoutSearch.setVisibility(View.GONE);
		btnSerach = (Button)findViewById(R.id.top_btn_search);
		btnSerach.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (layoutSearch.getVisibility() == View.GONE) {
					layoutSearch.setVisibility(View.VISIBLE);
				} else {
					layoutSearch.setVisibility(View.GONE);
				}
			}
		});
		searchText = (EditText)findViewById(R.id.search_edit);
		ImageButton searchOk = (ImageButton) findViewById(R.id.search_image_btn);
		// The submit button is hidden because filtering happens on every text change.
		searchOk.setVisibility(View.GONE);
		searchText.setHint("请输入姓名进行查询");
		searchClear = (ImageView)findViewById(R.id.search_clean);
		// Returning false lets the touch continue to the view's other handling after the text is
		// cleared.
		searchClear.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Setting empty text fires afterTextChanged, which reloads the personal list with
				// an empty name filter.
				searchText.setText("");
				searchText.setHint("请输入姓名进行查询");
				return false;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			public void afterTextChanged(Editable s) {
				// Only the personal page is filtered; the query passes an empty group id, as the
				// initial load does, with the typed name, and a new adapter replaces the old one.
				if(TYPE.equals(TYPE_PERSONAL)){
					personalCursor = dbHelper.getPersonalStaff("", s.toString());
					personalAdapter = new ConPersonSelAdapter(activity, personalCursor);
					personalListView.setAdapter(personalAdapter);
				}
			}
		});
		// Both pages are inflated once here and reused by every switch.
		initPersonal();
		initLocal();
	}
	/**
	 * 初始化个人通讯录
	 */
	private void initPersonal() {
		// Inflated with a null parent so switchView can attach it to contains later.
		personal = inflater.inflate(R.layout.contact_personal_personal, null);
		treeListView = (ListView)personal.findViewById(R.id.contact_tree);
		personalListView = (ListView)personal.findViewById(R.id.contact_staff);
	}
	/**
	 * 初始化本地通讯录
	 */
	private void initLocal() {
		local = inflater.inflate(R.layout.contact_personal_local, null);
		localListView = (ListView)local.findViewById(R.id.listView);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service's onBind to return its ConBinder.
			ContactService.ConBinder binder = (ContactService.ConBinder) service;
			contactService = binder.getContactService();
		}
		public void onServiceDisconnected(ComponentName name) {}
	};

	private void switchView(String type) {
		/* 切换页面显示*/
		contains.removeAllViews();
		View view = null;
		// Each switch starts a fresh load, so returning to a page reloads it.
		if (type.equals(TYPE_PERSONAL)) {
			/* 异步加载个人通讯录*/
			new AsyPersonalTask().execute("");
			view = personal;
		} else {
			/* 异步加载本地通讯录*/
			new AsyLocBookTask().execute("");
			view = local;
		}
		contains.addView(view);
	}



	private OnClickListener switchBtnOnclickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.personal:
					switch_personal.setBackgroundResource(R.drawable.bg_btn_left_pressed);
					switch_local.setBackgroundResource(R.drawable.bg_btn_right_normal);
					TYPE = TYPE_PERSONAL;
					switchView(TYPE);
					break;
				case R.id.local:
					switch_personal.setBackgroundResource(R.drawable.bg_btn_left_normal);
					switch_local.setBackgroundResource(R.drawable.bg_btn_right_pressed);
					TYPE = TYPE_LOCAL;
					switchView(TYPE);
					break;
				default:
					break;
			}
		}
	};

	private class AsyLocBookTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The indeterminate dialog is shown on the UI thread before the background work
			// starts.
			progressDialog = ProgressDialog.show(activity, " ","在这获取通讯录,请稍候...", true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Runs on the worker thread; any exception becomes a false result and a failure
				// toast.
				localCursor = client.getLocalCursor(activity,"");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					localAdapter = new ConPersonLocalAdapter(activity, localCursor);
					localListView.setAdapter(localAdapter);
				} else {
					showToast("获取通讯录失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismisses the dialog even if building the adapter throws.
				progressDialog.dismiss();
			}
		}
	}

	private class AsyPersonalTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "","正在获取通讯录,请稍候...", true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Both queries run off the UI thread; a failure in either reports the whole load
				// as failed.
				treeCursor = dbHelper.getPersonalTree();
				personalCursor = dbHelper.getPersonalStaff("","");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					// The group list and its click handler are set only when there is at least one
					// group row.
					if(treeCursor!=null && treeCursor.getCount()>0){
						treeAdapter = new ConPersonTreeAdapter(activity, treeCursor);
						treeListView.setAdapter(treeAdapter);
						treeListView
								.setOnItemClickListener(new OnItemClickListener() {
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int arg2, long arg3) {
										// Each row's tag holds a PersonHolder whose id is the
										// group used to filter the staff list.
										ConPersonTreeAdapter.PersonHolder personHolder = (ConPersonTreeAdapter.PersonHolder) arg1.getTag();
										String groupId = personHolder.id;
										treeCursor = dbHelper.getUnitDeptStaff("","");
										// Marks the clicked position so the adapter can highlight
										// the chosen group.
										treeAdapter.setSelItem(arg2);
										personalCursor = dbHelper.getPersonalStaff(groupId, "");
										personalAdapter = new ConPersonSelAdapter(activity, personalCursor);
										personalListView.setAdapter(personalAdapter);
									}
								});
					}
					// An empty staff cursor leaves any earlier adapter in place.
					if(personalCursor!=null && personalCursor.getCount()>0){
						personalAdapter = new ConPersonSelAdapter(activity, personalCursor);
						personalListView.setAdapter(personalAdapter);
					}
				} else {
					showToast("获取通讯录失败", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * 响应回退键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event, not auto-repeats, clears the selection and finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			activity.setResult(RESULT_CANCELED);
			Cache.conPersonSel.clear();
			activity.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serviceConnection);
		if(treeCursor!=null) treeCursor.close();
		if(personalCursor!=null) personalCursor.close();
		if(localCursor!=null) localCursor.close();
		// Closed after the cursors it produced.
		if(dbHelper!=null) dbHelper.close();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Ids 1 and 2 are handled in onContextItemSelected; id 4 falls to its default branch and
		// the menu simply closes.
		menu.add(0, 1, 1, "导出到手机（覆盖已有联系人）");
		menu.add(0, 2, 2, "导出到手机（不覆盖已有联系人）");
		menu.add(0, 4, 3, "取消导出操作");
	}
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 1:
				// Item 1, labelled as overwriting, passes false and item 2, labelled as not
				// overwriting, passes true; both tag the source as PERSONAL.
				contactService.exportBook(Cache.conPersonSel,false,"PERSONAL");
				showToast("导出通讯录成功", Toast.LENGTH_LONG);
				Cache.conPersonSel.clear();
				// Export reports RESULT_CANCELED to the caller, as the cancel paths do.
				activity.setResult(RESULT_CANCELED);
				activity.finish();
				break;
			case 2:
				contactService.exportBook(Cache.conPersonSel,true,"PERSONAL");
				showToast("导出通讯录成功", Toast.LENGTH_LONG);
				Cache.conPersonSel.clear();
				activity.setResult(RESULT_CANCELED);
				activity.finish();
				break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}



}
