/*
 * Shows an organisation contact directory as two tabs, a department tree and a group list, each
 * paired with a staff list read from a local SQLite helper. onCreate binds ContactService; once
 * connected, the current tab loads at once, or, if the service reports a sync in progress, after
 * the service's callback fires behind a waiting dialog. Switching tabs swaps the matching inflated
 * view into the container and reloads it through AsyDepTask or AsyGroupTask. The sync button runs
 * AsyConTask, which fetches from ContactClient, writes the results to the database and then
 * reloads the same way. Department drill-down keeps a per-level record in treeMapDep so the back
 * image can restore the previous level, and onDestroy unbinds the service and closes cursors and
 * the helper.
 */
package com.bribetor.ydjw.activity.contact;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.NmaSkinManager;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.adapter.ConUnitDepTreeAdapter;
import com.bribetor.ydjw.adapter.ConUnitGroupTreeAdapter;
import com.bribetor.ydjw.adapter.ConUnitStaffAdapter;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.db.ContactDbHelper;
import com.bribetor.ydjw.domain.ContactTree;
import com.bribetor.ydjw.service.ContactService;
import com.bribetor.ydjw.service.ContactService.RefreshUi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields activity, intent and progressDialog and the helpers showToast and getEqumentWidth are
 * not declared in this class, so they come from BaseActivity; intent is reassigned by each
 * navigation handler before use.
 */
public class ConUnitActivity extends BaseActivity{
	protected TextView btnUnit;
	protected TextView btnPerson;
	protected Button btnBack;
	protected Button btnSerach;
	
	private LinearLayout fsend;
	private LinearLayout export;
	private LinearLayout syn;
	private PopupWindow popupWindow;
	
	/**
	 * Holds either TYPE_DEPARTMENT or TYPE_GROUP, always compared with equals; it picks which view
	 * switchView shows, which staff query the search box runs and what the sync button fetches.
	 */
	private String TYPE;
	private String TYPE_DEPARTMENT="DEPARTMENT";
	private String TYPE_GROUP="GROUP";
	
	private LinearLayout contains;
	private LayoutInflater inflater;
	private TextView switch_dep;
	private TextView switch_group;
	/**
	 * Shared by both tab labels and told apart by view id. The department branch resets
	 * treeLeverDep to 0 and hides the back image, so the AsyDepTask started by switchView
	 * overwrites entry 0 of treeMapDep with a fresh root cursor. The group branch has no
	 * drill-down state to reset.
	 */
	private OnClickListener switchBtnOnclickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.department:
				TYPE=TYPE_DEPARTMENT;
				switch_dep.setTextColor(switch_dep.getResources().getColor(R.color.white));
				switch_dep.setBackgroundResource(R.drawable.bg_btn_left_pressed);
				switch_group.setBackgroundResource(R.drawable.bg_btn_right_normal);
				switch_group.setTextColor(switch_group.getResources().getColor(R.color.black));
				treeLeverDep=0;
				treeBackDep.setVisibility(View.GONE);
				switchView(TYPE);
				break;
			case R.id.group:
				TYPE=TYPE_GROUP;
				switch_dep.setTextColor(switch_dep.getResources().getColor(R.color.black));
				switch_dep.setBackgroundResource(R.drawable.bg_btn_left_normal);
				switch_group.setTextColor(switch_group.getResources().getColor(R.color.white));
				switch_group.setBackgroundResource(R.drawable.bg_btn_right_pressed);
				switchView(TYPE);
				break;
			default:
				break;
			}
		}
	};
	
	//联系组织(部门与群组)
	private View department;
	/**
	 * Each of department and group is inflated once in initView and reused; switchView only
	 * detaches and re-adds them, so their list views and adapters persist across tab switches.
	 */
	private View group;

	
	//-------------------Department------------------
	private ListView treeDepListView;
	private ListView depListView;
	private ImageView treeBackDep;
	private ConUnitDepTreeAdapter treeDepAdapter;
	private ConUnitStaffAdapter depAdapter;
	private Map<Integer,ContactTree> treeMapDep;//缓存树tree,当返回时获取上一个,key为层级,value为ContactTree类,包含兄弟节点cursor,当前选择的最近一个节点position,当前部门的部门编号depCode
	/**
	 * Current depth in the department tree, and the key into treeMapDep. Example: at level 0,
	 * tapping row 2 whose department has sub-departments records current=2 and its depCode on
	 * entry 0, moves to level 1 and stores the child cursor as entry 1. Back then returns to level
	 * 0, reselects row 2 and re-lists that department's staff.
	 */
	private int treeLeverDep;
	private Cursor treeDepCursor;
	private Cursor depCursor;
	
	/**
	 * Both responses are written by AsyConTask's background thread and read only in its
	 * onPostExecute on the UI thread.
	 */
	private ResponseObject treeDepResInfo;
	private ResponseObject depResInfo;
	//--------------------GROUP----------------------------
	
	private ListView treeGroupListView;
	private ListView groupListView;
	private ImageView treeBackGroup;
	private ConUnitGroupTreeAdapter treeGroupAdapter;
	private ConUnitStaffAdapter groupAdapter;
	private Cursor treeGroupCursor;
	private Cursor groupCursor;
	
	
	private ResponseObject groupResInfo;

	
	/**
	 * Kept as fields because each load task shows its dialog in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	private ProgressDialog depproDia;
	private ProgressDialog groupDia;
	
	
	private ContactClient client;
	private ContactDbHelper dbHelper;
	private EditText searchText;
	private ImageView searchClear;
	protected LinearLayout layoutSearch;
	private String searchKey;
	/**
	 * True only between onServiceConnected and onDestroy or a disconnect; onDestroy unbinds only
	 * when it is set.
	 */
	private boolean bound=false; 
	private ContactService contactService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_unit);
		activity=this;
		searchKey=this.getIntent().getStringExtra("searchKey");
		// Both a missing extra and an empty one become "", so later searchKey.equals calls and
		// staff queries never see null.
		searchKey=(searchKey==null||searchKey.equals(""))?"":searchKey;
		dbHelper=new ContactDbHelper(activity, "nma.db", null, 1);
		// The views must exist before the service connects, because onServiceConnected calls
		// switchView, which adds department or group to contains.
		initView();
		this.TYPE=this.TYPE_DEPARTMENT;
		this.intent=new Intent(this,ContactService.class);
		this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection serviceConnection=new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound=false;
			
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ContactService.ConBinder conBinder=(ContactService.ConBinder)service;
			contactService=conBinder.getContactService();
			// If no sync is running, the current tab loads immediately; otherwise the dialog stays
			// up until the service reports the outcome.
			if(!ContactService.getIsUpdate()){
				switchView(TYPE);
			}else{
				//同步进行中,显示ProgressDialog直到同步结束
				progressDialog=ProgressDialog.show(activity,"","正在同步通讯录,请稍后...",true);//等待对话框
				// The dialog is dismissed in all three outcomes, but only update() calls
				// switchView. After a failure or error the tab is not loaded until the user
				// switches tabs or syncs manually.
				contactService.unitAsyFinish(new RefreshUi(){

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
					}});
			}
			bound=true;
		}
	};
	
	private void initView(){
		btnBack=(Button)findViewById(R.id.top_btn_back);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		btnUnit=(TextView)findViewById(R.id.con_unit);
		// This screen is the unit half of a two-button header, so btnUnit is drawn pressed and has
		// no click handler.
		btnUnit.setBackgroundResource(R.drawable.bg_top_btn_two_left_pressed);
		btnUnit.setTextColor(btnUnit.getResources().getColor(R.color.option_text_color));
		btnPerson=(TextView)findViewById(R.id.con_person);
		btnPerson.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Finishing here makes the unit and personal screens replace each other instead of
				// stacking.
				intent=new Intent(activity,ConPersonalActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}
		});
		contains=(LinearLayout)findViewById(R.id.contains);
		inflater = LayoutInflater.from(activity);
		
		//显示 部门|群组
		switch_dep=(TextView)findViewById(R.id.department);
		switch_dep.setOnClickListener(switchBtnOnclickListener);
		switch_group=(TextView)findViewById(R.id.group);
		switch_group.setOnClickListener(switchBtnOnclickListener);
		
		// 导出
		export = (LinearLayout) findViewById(R.id.export);
		// Opens ConUnitSelActivity in export mode without finishing, so back returns here.
		export.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				intent=new Intent(activity,ConUnitSelActivity.class);
				intent.putExtra(Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_EXPORT);
				activity.startActivity(intent);
			}
		});
		// 发送
		fsend = (LinearLayout) findViewById(R.id.fsend);
		fsend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button toggles the popup: if one is showing it is dismissed, otherwise a
				// new one is created and shown. Touching the popup view dismisses it and clears
				// the reference so the next tap creates a fresh one.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				} else {
					// initPopuptWindow builds a fresh popup into the field each time; the offset
					// places it above the tapped button's height plus 10 px.
					initPopuptWindow();
					popupWindow.showAtLocation(v, Gravity.BOTTOM
							| Gravity.RIGHT, 5, v.getHeight()+10);
				}
			}
		});
		//同步
		syn=(LinearLayout)findViewById(R.id.syn);
		syn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Syncs only the currently shown type; the type is fixed when the task is built.
				new AsyConTask(TYPE).execute("");
			}
		});
	
		//搜索
		layoutSearch=(LinearLayout)findViewById(R.id.layout_search);
		btnSerach=(Button)findViewById(R.id.top_btn_search);
		btnSerach.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(layoutSearch.getVisibility()==View.GONE){
					layoutSearch.setVisibility(View.VISIBLE);
				}else{
					layoutSearch.setVisibility(View.GONE);
				}
			}
		});
		searchText=(EditText)findViewById(R.id.search_edit);
		// The search bar starts hidden unless a key came in the intent. Setting the text here does
		// not trigger a reload, because the TextWatcher is attached later.
		if(searchKey.equals("")){
			layoutSearch.setVisibility(View.GONE);
		}else{
			searchText.setText(searchKey);
		}
		
		ImageButton searchOk=(ImageButton)findViewById(R.id.search_image_btn);
		// The confirm button is hidden since filtering happens on every text change.
		searchOk.setVisibility(View.GONE);
		
		searchText.setHint("请输入姓名进行查询");
		searchClear=(ImageView)findViewById(R.id.search_clean);
		searchClear.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clearing the text fires afterTextChanged with "", which reloads the staff list
				// unfiltered. Returning false lets the touch reach other handlers.
				searchText.setText("");
				searchText.setHint("请输入姓名进行查询");
				return false;
			}});
		//EditText监听事件
		searchText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Runs a synchronous query on the UI thread for each edit. It passes an empty code
				// rather than the selected department or group, the same as the initial load.
				searchKey=s.toString();
				if(TYPE.equals(TYPE_DEPARTMENT)){
					depCursor=dbHelper.getUnitDeptStaff("", searchKey);
					depAdapter=new ConUnitStaffAdapter(activity,depCursor);
					depListView.setAdapter(depAdapter);
				}else{
					groupCursor=dbHelper.getUnitGroupStaff("", searchKey);
					groupAdapter=new ConUnitStaffAdapter(activity,groupCursor);
					groupListView.setAdapter(groupAdapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				

			}
			
		});
		
		initDepartment();
		
		initGroup();
	}
	
	//初始化部门
	private void initDepartment() {
		// Inflated with no parent; switchView attaches it to contains later.
		department=inflater.inflate(R.layout.contact_unit_dep, null);
		treeDepListView=(ListView)department.findViewById(R.id.contact_tree);
		depListView=(ListView)department.findViewById(R.id.contact_staff);
		treeBackDep=(ImageView)department.findViewById(R.id.contact_back);
		treeBackDep.setBackgroundResource(NmaSkinManager.con_tree_item_back);
		treeLeverDep=0;
		treeMapDep=new HashMap<Integer,ContactTree>();//缓存值
		treeBackDep.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back image is visible only when the level is above 0. It steps down one
				// level and rebuilds the tree adapter from that level's cached cursor,
				// highlighting and scrolling to the position recorded when the user drilled in. It
				// then re-queries staff for that level's recorded depCode and hides itself again
				// on reaching level 0.
				treeLeverDep=treeLeverDep-1;
				treeDepCursor=treeMapDep.get(treeLeverDep).getCursor();
				treeDepAdapter=new ConUnitDepTreeAdapter(activity,treeDepCursor);
				treeDepAdapter.setSelItem(treeMapDep.get(treeLeverDep).getCurrent());
				treeDepListView.setAdapter(treeDepAdapter);
				treeDepListView.setSelection(treeMapDep.get(treeLeverDep).getCurrent());
				treeDepListView.setSelection(treeMapDep.get(treeLeverDep).getCurrent());
				depCursor=dbHelper.getUnitDeptStaff(treeMapDep.get(treeLeverDep).getDepCode(), searchKey);
				depAdapter=new ConUnitStaffAdapter(activity,depCursor);
				depListView.setAdapter(depAdapter);
				if(treeLeverDep==0){
					treeBackDep.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void initGroup() {
		// Group mode is single-level: it has no back image, level counter or cursor cache.
		group=inflater.inflate(R.layout.contact_unit_group, null);
		treeGroupListView=(ListView)group.findViewById(R.id.contact_tree);
		groupListView=(ListView)group.findViewById(R.id.contact_staff);
	}	
	private void switchView(String type) {
		// Clears the container before adding the chosen view. The view is shown at once while the
		// started task loads its data behind a dialog.
		contains.removeAllViews();
		View v;
		if (type.equals(TYPE_DEPARTMENT)) {
			new AsyDepTask().execute("");
			v=department;
		} else {
			new AsyGroupTask().execute("");
			v=group;
		}
		contains.addView(v);
	}

	private void initPopuptWindow() {
		View view = getLayoutInflater()
				.inflate(R.layout.contact_popup_window, null);
		// Width is the screen width minus 10 px and height is 120 px; the final true makes the
		// popup focusable.
		popupWindow = new PopupWindow(view, getEqumentWidth() - 10, 120, true);
		// Any touch on the popup's own view dismisses it and clears the field. Returning false
		// still lets the child rows receive their clicks.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
		LinearLayout toEMail = (LinearLayout) view.findViewById(R.id.toEMail);
		// Each of the four rows opens ConUnitSelActivity, differing only in the operation type
		// passed under Constants.CONTACT_OPT_TYPE.
		toEMail.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				intent=new Intent(activity,ConUnitSelActivity.class);
				intent.putExtra(Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_EMAIL);
				activity.startActivity(intent);
			}
		});
		LinearLayout toMsg = (LinearLayout) view.findViewById(R.id.toMsg);
		toMsg.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				intent=new Intent(activity,ConUnitSelActivity.class);
				intent.putExtra(Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_MSG);
				activity.startActivity(intent);
			}
		});
		LinearLayout toMetting = (LinearLayout) view.findViewById(R.id.toMetting);
		toMetting.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				intent=new Intent(activity,ConUnitSelActivity.class);
				intent.putExtra(Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_MEETING);
				activity.startActivity(intent);
			}
		});
		LinearLayout toNotice = (LinearLayout) view.findViewById(R.id.toNotice);
		toNotice.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				intent=new Intent(activity,ConUnitSelActivity.class);
				intent.putExtra(Constants.CONTACT_OPT_TYPE, Constants.CONTACT_OPT_NOTICE);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Takes type at construction so a tab switch during the network call cannot change what
	 * onPostExecute stores or reloads. Network calls run in the background; database writes run in
	 * onPostExecute on the UI thread.
	 */
	private class AsyConTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog progressDialog;
		private String type;
		public AsyConTask(String type){
			this.type=type;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog=ProgressDialog.show(activity,"","正在同步通讯录,请稍后...",true);//等待对话框
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			try {
				client=new ContactClient();
				if(type.equals(TYPE_DEPARTMENT)){
					treeDepResInfo=client.getUnitDepTree();
					depResInfo=client.getUnitDepUser("", "");
				}else{
					groupResInfo=client.getUnitGroup();
				}
				// true only means no exception was thrown; whether the server accepted each
				// request is checked in onPostExecute through getSuccess()==0.
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (result) {
					if(type.equals(TYPE_DEPARTMENT)){
						// The tree and the user list are checked separately, so one can be stored
						// while the other shows the server's message.
						if (treeDepResInfo != null&& treeDepResInfo.getSuccess()==0) {
							List<Map<String, String>> treeDepData = treeDepResInfo.getList("DEPT_LIST");
							if (treeDepData!= null) {	
								dbHelper.asyUnitDepTree(treeDepData);
							}
						}else {
							showToast(treeDepResInfo.getMsg(), Toast.LENGTH_LONG);
						}
						if (depResInfo!= null&& depResInfo.getSuccess()==0) {
							List<Map<String, String>> depData = depResInfo.getList("USER_LIST");
							String version=depResInfo.getString("VERSION");
							if (depData!= null) {	
								dbHelper.asyUnitDepStaff(depData);
								// The sync version is recorded against Cache.userName only when a
								// user list arrived.
								dbHelper.upDateAsyRecord(Cache.userName, version);
							}
							// After a department sync, the level and cache are reset so older
							// cached cursors are not reused. The AsyDepTask started in finally
							// repopulates entry 0.
							treeLeverDep=0;
							treeMapDep=new HashMap<Integer,ContactTree>();//缓存值
							treeBackDep.setVisibility(View.GONE);
						}else {
							showToast(depResInfo.getMsg(), Toast.LENGTH_LONG);
						}
					}else{
						if (groupResInfo != null&&groupResInfo.getSuccess()==0) {
							List<Map<String, String>> treeGroupData = groupResInfo.getList("GROUP_LIST");
							List<Map<String, String>> groupData = groupResInfo.getList("GROUP_USER_LIST");
							// 更新到数据库
							if (treeGroupData!= null) {
								dbHelper.asyUnitGroupTree(treeGroupData);
							}
							if (groupData != null) {
								dbHelper.asyUnitGroupStaff(groupData);
							}
						}else{
							showToast(groupResInfo.getMsg(), Toast.LENGTH_LONG);
						}
					}
				} else {
					showToast("同步通讯录失败",  Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs whatever the outcome, even after an exception: the dialog closes and the
				// shown type is reloaded from the database.
				progressDialog.dismiss();
				if(type.equals(TYPE_DEPARTMENT)){
					new AsyDepTask().execute("");
				}else{
					new AsyGroupTask().execute("");
				}
			}
		}
	}
		
	/**
	 * Reads the root department rows and the staff list off the UI thread, then binds them in
	 * onPostExecute.
	 */
	private class AsyDepTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			depproDia = ProgressDialog.show(activity, "", "正在获取通讯录,请稍后...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			try {
				// "-1" is the parent id used for the top level; drill-down passes a row's depId
				// instead.
				treeDepCursor=dbHelper.getUnitDeptTree("-1");
				depCursor=dbHelper.getUnitDeptStaff("", searchKey);
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if(result){
					// Adapters are replaced only when a cursor has rows, so an empty result leaves
					// the previous list showing. Level 0 is cached only while treeLeverDep is 0,
					// which tab switches and syncs ensure.
					if(treeDepCursor!=null&&treeDepCursor.getCount()>0){
						treeDepAdapter=new ConUnitDepTreeAdapter(
								activity,treeDepCursor);
						treeDepListView.setAdapter(treeDepAdapter);
						if(treeLeverDep==0){
							//treeDepListView缓存
							ContactTree tree=new ContactTree();
							tree.setCursor(treeDepCursor);
							treeMapDep.put(treeLeverDep, tree);
						}
					}
					// Reads depId and depCode from the tapped row's holder tag and queries that
					// department's children. If it has children, the current level records the
					// tapped position and code before the level is incremented, and the child
					// cursor is cached at the new level. A leaf only highlights its row; for
					// example, tapping leaf row 4 at level 1 keeps level 1. The staff list is
					// re-queried in both cases.
					treeDepListView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,View view, final int position, long id) {
							ConUnitDepTreeAdapter.UnitDepHolder unitDepHolder=(ConUnitDepTreeAdapter.UnitDepHolder)view.getTag();
							final String depId=unitDepHolder.depId;
							final String depCode=unitDepHolder.depCode;
							treeDepCursor=dbHelper.getUnitDeptTree(depId);
							if(treeDepCursor!=null&&treeDepCursor.getCount()>0){
								treeDepAdapter=new ConUnitDepTreeAdapter(
										activity,treeDepCursor);
								treeDepListView.setAdapter(treeDepAdapter);
								ContactTree tree=treeMapDep.get(treeLeverDep);
								tree.setCurrent(position);
								tree.setDepCode(depCode);
								treeLeverDep=treeLeverDep+1;
								//treeDepListView缓存
								ContactTree tree2=new ContactTree();
								tree2.setCursor(treeDepCursor);
								treeMapDep.put(treeLeverDep, tree2);
								treeBackDep.setVisibility(View.VISIBLE);
							}else{
								treeDepAdapter.setSelItem(position);
							}
							//部门人员
							depCursor=dbHelper.getUnitDeptStaff(depCode, searchKey);
							depAdapter=new ConUnitStaffAdapter(activity, depCursor);
							depListView.setAdapter(depAdapter);
						}
					});//end OnItemClickListener
					// An empty staff result keeps whatever adapter the list already had.
					if(depCursor!=null&&depCursor.getCount()>0){
						depAdapter=new ConUnitStaffAdapter(activity, depCursor);
						depListView.setAdapter(depAdapter);
					}
				}else{
					showToast("获取通讯录失败",  Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Dismissed in finally so the dialog closes even when binding throws.
				depproDia.dismiss();
			}
		}
	}
	/**
	 * Loads the flat group list and the staff list; tapping a group lists its members under the
	 * current search key and highlights the row.
	 */
	private class AsyGroupTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			groupDia = ProgressDialog.show(activity, "", "正在获取通讯录,请稍后...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			try {
				treeGroupCursor=dbHelper.getUnitGroupTree();
				groupCursor=dbHelper.getUnitGroupStaff("", searchKey);
				flag = true;
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			}
			return flag;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if(result){
					// Unlike the department view, the click listener is attached only when at
					// least one group exists.
					if(treeGroupCursor!=null&&treeGroupCursor.getCount()>0){
						treeGroupAdapter=new ConUnitGroupTreeAdapter(activity,treeGroupCursor);
						treeGroupListView.setAdapter(treeGroupAdapter);
						treeGroupListView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								ConUnitGroupTreeAdapter.UnitGroupHolder unitGroupHolder=(ConUnitGroupTreeAdapter.UnitGroupHolder)view.getTag();
								String groupId=unitGroupHolder.groupId;
								//群组人员
								groupCursor=dbHelper.getUnitGroupStaff(groupId, searchKey);
								groupAdapter=new ConUnitStaffAdapter(activity, groupCursor);
								groupListView.setAdapter(groupAdapter);
								treeGroupAdapter.setSelItem(position);
							}
						});//end OnItemClickListener
					}
					if(groupCursor!=null&&groupCursor.getCount()>0){
						groupAdapter=new ConUnitStaffAdapter(activity, groupCursor);
						groupListView.setAdapter(groupAdapter);
					}
				}else{
					showToast("获取通讯录失败",  Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				groupDia.dismiss();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bound){
			unbindService(serviceConnection);
			bound=false;
		}
		// Closes the cursors currently held in the fields, then the helper they were read from.
		if(treeDepCursor!=null)
			treeDepCursor.close();
		if(treeGroupCursor!=null)
			treeGroupCursor.close();
		if(depCursor!=null)
			depCursor.close();
		if(groupCursor!=null)
			groupCursor.close();
		if(dbHelper!=null)
			dbHelper.close();
	}

}
