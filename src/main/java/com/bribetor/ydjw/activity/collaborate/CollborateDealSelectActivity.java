/*
 * Lets the user pick, for each next workflow step (or each step to return to), who handles it,
 * then sends the chosen steps back to the caller as JSON. onCreate reads the extras and starts
 * LoadDataTask, which fetches the steps in the background, fills activityList and builds
 * selectedList, and then updateUI adds one row per step. The lists activityList, selectedList,
 * sList and uList are indexed the same way, by step position. Clicking a row sets currentIndex and
 * currentEt before a picker is launched, and onActivityResult uses them to store the returned
 * people or orgs into that step's map. Save validates the checked steps and serialises their maps,
 * and cancel or back returns chooseState.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.client.CollborateClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.Org;
import com.bribetor.ydjw.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 选择下一环节（或回退）的办理人
 */
public class CollborateDealSelectActivity extends BaseActivity {
	/**
	 * Contacts from the last address-book pick, copied into the field's tag so that reopening the
	 * picker starts with them.
	 */
	public Map<String, Contact> selectedUser = new HashMap<String, Contact>();// 存放已经选过的联系人
	private CollborateClient client;
	private LinearLayout layout;
	
	/* 传入的参数 */
	private String docId;
	private String taskId;
	private String workflowId;
	/**
	 * "AND" locks every step checked; "ONL" lets only one step stay checked.
	 */
	private String splitType;// 拆分类型
	private String chooseState;
	private Boolean isBack;//是否是回退节点回退
	
	/* 返回的参数 */
	private String docActivity;

	private final int REQUEST_CODE_USER = 1001;
	private final int REQUEST_CODE_CONTACT = 1002;
	private final int REQUEST_CODE_ORG = 1006;

	private List<CheckBox> sList;
	private List<EditText> uList;
	/**
	 * One map per step (activityCode, activityName, userList, orgList), built by initSelectedList
	 * and updated by setDocActivity; the checked entries form the returned JSON.
	 */
	private List selectedList;
	private List activityList;
	private Map activity;
	private String currentnames;
	/**
	 * Set by the row click just before a picker starts, so onActivityResult knows which step and
	 * field the result belongs to.
	 */
	private int currentIndex;
	private EditText currentEt;

	private ObjectMapper op;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);
		docId = this.getIntent().getStringExtra("docId");
		taskId = this.getIntent().getStringExtra("taskId");
		workflowId = this.getIntent().getStringExtra("workflowId");
		splitType = this.getIntent().getStringExtra("splitType");
		chooseState = this.getIntent().getStringExtra("chooseState");
		String temp = this.getIntent().getStringExtra("isBack");
		// Only the exact string "true" counts as a return; a missing extra means forward
		// selection.
		isBack = "true".equals(temp)?true:false;
		
		op = new ObjectMapper();
		client = new CollborateClient();
		selectedList = new ArrayList();
		sList = new ArrayList<CheckBox>();
		uList = new ArrayList<EditText>();

		initLayout();

		new LoadDataTask().execute("");
	}

	// 初始化界面
	private void initLayout() {

		initTopBar(isBack?"选择要回退用户":"选择下一环节办理人");
		
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		
		layout = (LinearLayout) findViewById(R.id.layout_doc);

		// Reuses the cancel path by giving the clicked view the cancel id before forClick.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 改为取消按钮的Id，按取消处理
				v.setId(R.id.btn_cancel);
				forClick(v);
			}
		});
	}
	
	// 数据更新UI时操作
	private void updateUI() {
		// Reads the same DOC_ACTIVITY list the background task stored, so row position i matches
		// index i in activityList and selectedList.
		List<Map<String, String>> activityList = resInfo.getList("DOC_ACTIVITY");
		for (int i = 0; i < activityList.size(); i++) {
			String activityName = activityList.get(i).get("ACTIVITY_NAME");
			addActivit(activityName, i);
		}

	}
	
	/**
	 * 添加活动
	 */
	private void addActivit(final String activity, final int position) {
		LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.doc_deal_select, null);
		TextView tv = (TextView) v.findViewById(R.id.tv_label);
		final EditText et = (EditText) v.findViewById(R.id.et_users);
		CheckBox ckb = (CheckBox) v.findViewById(R.id.cb_activity);
		tv.setText("办理环节 ："+ activity);
		
		// With an AND split or a return, every step must be submitted, so the box is checked and
		// cannot be changed.
		if(splitType.equals("AND")){
			ckb.setChecked(true);
			ckb.setEnabled(false);
		}

		if(isBack){
			ckb.setChecked(true);
			ckb.setEnabled(false);
		}
		
		// 判断当前环节是否结束,结束则不显示选人区域
		if("-1".equals(((Map)activityList.get(position)).get("ACTIVITY_CODE"))){
			RelativeLayout layout_select = (RelativeLayout) v.findViewById(R.id.layout_select);
			layout_select.setVisibility(View.GONE);
		}
		
		// 选择人
		sList.add(ckb);
		uList.add(et);
		// 只读
		AndroidHelper.setEditTextReadOnly(et);
		et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentEt = et;
				currentIndex = position; // 点击选人时，改变当前下标位置
				selectUser();
			}
		});
		// 选择人
		View btnSel = v.findViewById(R.id.btn_sel);
		// The select button does the same as tapping the read-only field.
		btnSel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et.performClick();
			}
		});

		// 选择框点击item 当前下标变化,
		ckb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentIndex = position; // 点击选择框时，改变当前下标位置
				// Checking a box clears all the others; unchecking clears nothing. With three
				// steps, checking step 1 unchecks steps 0 and 2.
				if (splitType.equals("ONL")) { // 只能选一个
					CheckBox c = (CheckBox) v;
					if (c.isChecked()) {
						for (int i = 0; i < sList.size(); i++) {
							if (i != currentIndex) {
								sList.get(i).setChecked(false);
							}
						}
					}
				}
			}
		});

		layout.addView(v, LP_FW);
	}
	
	/**
	 * 后退键事件
	 */
	@Override
	public void onBackPressed() {
		// A bare view with the cancel id makes the back key return the same result as the cancel
		// button.
		View v = new View(this);
		v.setId(R.id.btn_cancel);
		forClick(v);
	}
	
	/**
	 * 选人
	 */
	private void selectUser() {

		// The source is chosen in order: the step's USER_LIST if non-empty, then ORG_LIST, else
		// the address book.
		activity = (Map) activityList.get(currentIndex);
		List ls = (List) activity.get("USER_LIST"); // 不为空，代表从集团应用选，true
		List ls_org = (List) activity.get("ORG_LIST"); // 不为空，代表从行政区划选择，true
		// 集团来人员
		if (ls != null && ls.size() > 0) {
			intent = new Intent(this, CollborateSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "user");
			intent.putParcelableArrayListExtra("userList", (ArrayList) ls);
			startActivityForResult(intent, REQUEST_CODE_USER);
		}
		// 行政区划人员
		else if (ls_org != null && ls_org.size() > 0) {
			intent = new Intent(this, CollborateSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "org");
			intent.putParcelableArrayListExtra("userList", (ArrayList) ls_org);
			startActivityForResult(intent, REQUEST_CODE_ORG);
		}
		// 其他,调取通讯录人员
		else {
			Cache.conUnitSel.clear();
			// The field's tag holds that step's earlier contact picks, loaded into the shared
			// cache so the address book opens with them selected.
			if (currentEt.getTag() != null) {
				Cache.conUnitSel.putAll((Map) currentEt.getTag());
			} else {
				Cache.conUnitSel.clear();
			}
			intent = new Intent(this, ConUnitSelActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			startActivityForResult(intent, REQUEST_CODE_CONTACT);
		}

	}

	/**
	 * 将人员存到List对象中，待提交时用
	 * 
	 * @param userlistValue
	 * @param type
	 */
	private void setDocActivity(List userlistValue, String type) {
		try {
			// Replaces only the userList or orgList entry of the current step's map; the other
			// entry keeps its value. Errors are logged and the pick is not stored.
			activity = (Map) selectedList.get(currentIndex);
			if ("user".equals(type)) {
				activity.put("userList", userlistValue);
			} else {
				activity.put("orgList", userlistValue);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("NMA", "setDocActivity 出错：" + ex.getMessage());
		}
	}

	/**
	 * 获取人员字符串,[{activityCode,activityName,userList:[{}],orgList:[{}]},{}]
	 */
	private boolean getDocActivity() {
		try {
			boolean hasStep = false; // 是否有已选中的环节
			boolean hasUser = true;

			// A step counts as chosen only if its box is checked.
			for (CheckBox ckb : sList) {
				if (ckb.isChecked())
					hasStep = true;
			}
			if (!hasStep) {
				showToast("请选择提交的办理环节!", Toast.LENGTH_SHORT);
				return false;
			}

			// 检查被选中的环节中，集团或行政区划接口是否已选人
			for (int i = 0; i < selectedList.size(); i++) {
				// Every checked step that is not an end step must have a handler.
				if (sList.get(i).isChecked()
						&& !"-1".equals(((Map) activityList.get(i)).get("ACTIVITY_CODE"))) {//结束环节不校验办理人
					activity = (Map) selectedList.get(i);
					List ls = (List) activity.get("userList");
					List ls_org = (List) activity.get("orgList");
					// Either a non-empty userList or a non-empty orgList is enough for that step.
					if (!((ls != null && ls.size() > 0) || (ls_org != null && ls_org.size() > 0))) {
						hasUser = false;
					}
				}
			}
			
			if (!hasUser) {
				showToast("请选择办理环节的办理人!", Toast.LENGTH_SHORT);
				return false;
			}

			List tempList = new ArrayList();
			// Checked steps are collected in row order into the JSON array.
			for (int j = 0; j < sList.size(); j++) {
				if (sList.get(j).isChecked()) {
					Map map = (Map) selectedList.get(j);
					tempList.add(map);
				}
			}

			docActivity = op.writeValueAsString(tempList);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("NMA", "getDocActivity 出错：" + ex.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * 选人页面返回结果
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the step's earlier selection and field text unchanged.
		if (resultCode == RESULT_OK) {
			// Names are joined with a trailing comma, for example "A,B,".
			currentnames = "";
			List list = new ArrayList();
			List names = new ArrayList();
			// 通讯录返回结果
			if (requestCode == REQUEST_CODE_CONTACT) {
				// The address-book screen returns its picks through Cache.conUnitSel, keyed by
				// user ID; when that is empty, nothing changes.
				if (!Cache.conUnitSel.isEmpty()) {
					List<User> userlist = new ArrayList<User>();
					for (Iterator<String> iter = Cache.conUnitSel.keySet()
							.iterator(); iter.hasNext();) {
						String userID = iter.next();
						String userName = Cache.conUnitSel.get(userID)
								.getUserName();
						User user = new User(userID, userName);
						currentnames += userName + ",";
						userlist.add(user);
					}

					setDocActivity(userlist, "user");

					selectedUser.clear();
					selectedUser.putAll(Cache.conUnitSel);
					// A copy is stored, so clearing selectedUser or the cache later does not alter
					// this field's saved picks.
					currentEt.setTag(new HashMap<String, Contact>(selectedUser));
					currentEt.setText(currentnames);
				}

			}
			// 集团返回结果
			else if (requestCode == REQUEST_CODE_USER) {
				// The group picker returns maps holding USER_ID and USER_NAME; a null or empty
				// list is ignored.
				list = data.getParcelableArrayListExtra("selList");
				if (list == null || list.isEmpty()) {
				} else {
					List<User> userlist = new ArrayList<User>();
					for (int i = 0; i < list.size(); i++) {
						Map m = (Map) list.get(i);
						String userID = (String) m.get("USER_ID");
						String userName = (String) m.get("USER_NAME");
						User user = new User(userID, userName);
						userlist.add(user);
						currentnames += userName + ",";
					}

					setDocActivity(userlist, "user");
					currentEt.setText(currentnames);
				}
			}
			// 行政区划返回结果
			else if (requestCode == REQUEST_CODE_ORG) {
				// The region picker returns maps holding ORG_ID, ORG_NAME and ORG_TYPE, stored
				// under orgList.
				list = data.getParcelableArrayListExtra("selList");
				if (list == null || list.isEmpty()) {
				} else {
					List<Org> orglist = new ArrayList<Org>();
					for (int i = 0; i < list.size(); i++) {
						Map m = (Map) list.get(i);
						String orgID = (String) m.get("ORG_ID");
						String orgName = (String) m.get("ORG_NAME");
						String orgType = (String) m.get("ORG_TYPE");
						Org org = new Org(orgID, orgName, orgType);
						orglist.add(org);
						currentnames += orgName + ",";
					}

					setDocActivity(orglist, "org");
					currentEt.setText(currentnames);
				}
			}
		}
	}

	public void forClick(View v) {
		if (v.getId() == R.id.btn_save) {
			// The screen closes only when validation passes, and returns the JSON under
			// "docActivity".
			if (getDocActivity()) {
				intent = new Intent();
				intent.putExtra("docActivity", docActivity);
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (v.getId() == R.id.btn_cancel) {
			intent = new Intent();
			// Cancelling hands back the chooseState it received, with RESULT_CANCELED.
			intent.putExtra("chooseState", chooseState);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The address-book cache is shared, so it is cleared here to keep these picks from
		// reaching the next screen.
		Cache.conUnitSel.clear();
		super.onDestroy();
	}

	/**
	 * 异步加载数据
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(CollborateDealSelectActivity.this, "",
					"数据加载中,请稍候...", true);
		}


		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				resInfo = client.getUserList(docId, taskId, workflowId, isBack);
				// A success code of 0 means the list loaded. IS_EXIST_DOC "-1" means another user
				// has already handled the split, so result -2 is set and false makes onPostExecute
				// show the message and finish.
				if (resInfo != null && resInfo.getSuccess() == 0) {// 成功
					
					// 判断该拆分流程是否被其他用户办理
					if(resInfo.getString("IS_EXIST_DOC").equals("-1")){
						msg = "该记录已被办理!";
						setResult(-2);//代表该拆分流程已被其他用户办理
						return false;
					}
					
					// activityList and selectedList are filled here before updateUI runs, so their
					// indexes line up with the rows it creates.
					activityList = resInfo.getList("DOC_ACTIVITY"); // 获取路由环节
					initSelectedList();

					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				msg = ex.getMessage();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// On failure the message is shown and the screen closes; the progress dialog is
				// dismissed whatever happens.
				if (result) {
					updateUI();
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				finish();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}

		}
	}

	/**
	 * Starts each step's map with the server's ORG_LIST and USER_LIST, so a step keeps those lists
	 * until the user picks others.
	 */
	private void initSelectedList() {
		Map m = null;
		for (int i = 0; i < activityList.size(); i++) {
			m = new HashMap();
			activity = (Map) activityList.get(i);
			m.put("activityCode", activity.get("ACTIVITY_CODE"));
			m.put("activityName", activity.get("ACTIVITY_NAME"));
			m.put("orgList", activity.get("ORG_LIST"));
			m.put("userList", activity.get("USER_LIST"));
			selectedList.add(m);
		}
	}

}
