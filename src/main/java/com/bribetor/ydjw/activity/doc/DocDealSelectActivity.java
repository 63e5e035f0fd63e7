/*
 * Lets the user choose which next workflow steps a document goes to, or which users it is sent
 * back to, and who handles each step, then returns the choice as JSON. onCreate reads the
 * document, task and workflow ids from the intent, and LoadDataTask fetches the step list in the
 * background and builds selectedList with one entry per step before updateUI adds one row per
 * step. Each row's checkbox and read-only edit text share their index with activityList,
 * selectedList, sList and uList, so position i means the same step everywhere. Picker results flow
 * through onActivityResult into selectedList via currentIndex, and forClick validates with
 * getDocActivity before returning the result.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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
import com.bribetor.ydjw.client.DocClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.Org;
import com.bribetor.ydjw.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 选择环节行结果
 * 
 *
 */
public class DocDealSelectActivity extends BaseActivity {

	private LinearLayout layout;// 装载环节列表

	private String docId, taskId, workflowId, splitType, chooseState;// 选择类型用来判断环节选择类型（all全选||self自选）
	/**
	 * activityList holds the raw step maps from the server; selectedList holds one editable map
	 * per step, in the same order, and is what gets serialized on save.
	 */
	private List activityList, selectedList;// 环节列表
	private String docActivity;// 环节办理人信息
	private Map activity;// 环节活动信息
	private List<CheckBox> sList;// 存放cblist，用于判断环节是否全部选中
	private List<EditText> uList;// 存放ETList
	private DocClient client;
	private ObjectMapper op;
	private Boolean isBack;// 是否为回退
	private EditText currentEt;// 当前选择办理人的输入框
	private int currentIndex;// 当前操作的环节位置
	private String currentnames;// 已选办理人名称
	/**
	 * Request codes tell onActivityResult which picker returned: the step's own user list, the
	 * contact/unit picker, or the step's org list.
	 */
	private final int REQUEST_CODE_USER = 1001;
	private final int REQUEST_CODE_CONTACT = 1002;
	private final int REQUEST_CODE_ORG = 1006;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_flows);
		docId = getIntent().getStringExtra("docId");
		taskId = getIntent().getStringExtra("taskId");
		workflowId = getIntent().getStringExtra("workflowId");
		splitType = getIntent().getStringExtra("splitType");// AND(所有环节都办理)
															// ONL(只能办理一个环节)
		chooseState = getIntent().getStringExtra("chooseState");// ALL（所有环节都需要选择）
																// SELF（由人员自行选择）
		String temp=getIntent().getStringExtra("isBack");
		// Only the exact string "true" selects back mode; a missing extra or any other value gives
		// false.
		isBack="true".equals(temp);
		op = new ObjectMapper();
		client = new DocClient();
		selectedList = new ArrayList();
		sList = new ArrayList<CheckBox>();
		uList = new ArrayList<EditText>();
		initLayout();
		// The control lists must exist before the load task runs, since updateUI fills them once
		// the data arrives.
		new LoadDataTask().execute("");
	}

	private void initLayout() {
		initTopBar(isBack ? "选择要回退用户":"选择下一环节办理人");
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		layout = (LinearLayout) findViewById(R.id.layout_doc);
	}

	private void updateUI() {
		// Reads the step list again from the response; because initSelectedList ran first in the
		// background, each row index matches its selectedList entry.
		List<Map<String, String>> activityList = resInfo.getList("DOC_ACTIVITY");
		for (int i = 0; i < activityList.size(); i++) {
			String activityName = activityList.get(i).get("ACTIVITY_NAME");
			addActivit(activityName, i);
		}
	}

	// 添加办理环节
	private void addActivit(String label, final int position) {
		// 添加环节
		final LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.doc_deal_select, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_label);
		final EditText et = (EditText) view.findViewById(R.id.et_users);
		final CheckBox ckb = (CheckBox) view.findViewById(R.id.cb_activity);
		tv.setText("办理环节 ："+label);
		// With AND every step is submitted, so the checkbox is forced on and locked; with any
		// other split type the user toggles it.
		if (splitType.equals("AND")) {
			ckb.setChecked(true);
			ckb.setEnabled(false); // 默认为选中，且不让用户选择
		}
		
		//结束环节不显示选择区域
		if("-1".equals(((Map) activityList.get(position)).get("ACTIVITY_CODE"))){
			((RelativeLayout)view.findViewById(R.id.layout_select)).setVisibility(View.GONE);
		}
		
		// 添加到列表中(方便取值)
		sList.add(ckb);
		// Rows are appended in step order, so index i in sList and uList aligns with index i in
		// activityList.
		uList.add(et);

		// et的监听
		AndroidHelper.setEditTextReadOnly(et); // 设置为禁止编辑状态
		et.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 这里是设置当前et
				currentEt = et;
				// currentEt and currentIndex tell onActivityResult which row and which
				// selectedList entry the returned pick belongs to.
				currentIndex = position;
				selectUser();
			}
		});
		
		// et后边的button点击响应
		View btn = view.findViewById(R.id.btn_sel);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The side button reuses the edit text's click handler, so both routes set the
				// current row the same way.
				et.performClick();
			}
		});
		// cb的监听
		ckb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				currentIndex = position;

				// For ONL only one step may be chosen: checking row 1 of three unchecks rows 0 and
				// 2, while unchecking a box changes nothing else.
				if (splitType.equals("ONL")) {// 若选择环节数等于1的时候动态判断该环节是否被选择
					CheckBox c = (CheckBox) v;
					if (c.isChecked()) {
						// 判断选中之前其他的环节的cb是否被选中
						for (int i = 0; i < sList.size(); i++) {
							if (i != currentIndex) {
								CheckBox box = sList.get(i);
								box.setChecked(false);// 把其他的环节的cb设置为未被选中
							}
						}
					}
				}

			}
		});
		layout.addView(view, LP_FW);
	}

	/**
	 * Chooses a picker from the current step's data: its USER_LIST if non-empty, else its
	 * ORG_LIST, else the general contact/unit picker.
	 */
	private void selectUser() {
		activity = (Map) activityList.get(currentIndex);
		List ls = (List) activity.get("USER_LIST");
		List ls_org = (List) activity.get("ORG_LIST");
		if (ls != null && ls.size() > 0) {
			intent = new Intent(this, DocSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "user");
			intent.putParcelableArrayListExtra("userList", (ArrayList) ls);
			startActivityForResult(intent, REQUEST_CODE_USER);
		} else if (ls_org != null && ls_org.size() > 0) {
			intent = new Intent(this, DocSelectUserActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			intent.putExtra("type", "org");
			intent.putParcelableArrayListExtra("userList", (ArrayList) ls_org);
			startActivityForResult(intent, REQUEST_CODE_ORG);
		} else {
			// The contact picker reads its preselection from the shared Cache.conUnitSel, so it is
			// seeded from the contacts stored on this row's tag, or emptied when the row has none.
			if (currentEt.getTag() != null) {
				Cache.conUnitSel.clear();
				Cache.conUnitSel.putAll((Map<String, Contact>) currentEt.getTag());
			} else {
				Cache.conUnitSel.clear();
			}
			intent = new Intent(this, ConUnitSelActivity.class);
			intent.putExtra("title", "选择下一环节办理人");
			startActivityForResult(intent, REQUEST_CODE_CONTACT);
		}
	}

	/**
	 * Stores the picked users or orgs in the current step's selectedList entry under userList or
	 * orgList, replacing an earlier pick of the same kind; any exception here is only logged.
	 */
	private void setDocActivity(List userlistValue, String type) {
		try {
			activity = (Map) selectedList.get(currentIndex);

			if ("user".equals(type)) {
				activity.put("userList", userlistValue);
			} else {
				activity.put("orgList", userlistValue);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NMA", "setDocActivity 出错：" + e.getMessage());
		}
	}

	/**
	 * Validates the form and, on success, fills docActivity with the JSON array of the checked
	 * steps' selectedList maps; it returns false after a toast, or after logging a lookup or
	 * serialization failure.
	 */
	private boolean getDocActivity() {
		try {
			boolean hasStep=false;//是否选择步骤
			boolean hasUser = true;//是否选择用户

			// 验证是否选择步骤
			for (CheckBox ckb : sList) {
				if (ckb.isChecked()) {
					hasStep=true;
				}
			}

			if(!hasStep){
				showToast("请选择提交的办理环节!", Toast.LENGTH_SHORT);
				return false;
			}
			
			// 验证是否选取人员
			for (int i = 0; i < selectedList.size(); i++) {
				// Every checked step that is not an end step (code "-1") must have a handler.
				if (sList.get(i).isChecked()// 该环节已经被选中
						&& !"-1".equals(((Map) activityList.get(i)).get("ACTIVITY_CODE"))) {//判断环节是否会结束
					activity = (Map) selectedList.get(i);
					// A step passes if either list is non-empty; because initSelectedList copies
					// ORG_LIST into orgList, a step that came with orgs from the server passes
					// without a pick.
					List ls = (List) activity.get("userList");
					List ls_org=(List)activity.get("orgList");
					if (!((ls != null && ls.size() > 0)
							||(ls_org !=null&& ls_org.size()>0))) {
						hasUser = false;
					}
				}
			}

			if (!hasUser) {
				showToast("请选择办理环节的办理人!", Toast.LENGTH_SHORT);
				return false;
			}
			// 组装办理人信息
			List tempList = new ArrayList();
			// Only checked steps are sent: with three steps and only step 2 checked, the JSON
			// array has one element, the map for step 2.
			for (int j = 0; j < sList.size(); j++) {
				if (sList.get(j).isChecked()) {// 该环节已经被选中
					Map map = (Map) selectedList.get(j);
					tempList.add(map);
				}
			}
			docActivity = op.writeValueAsString(tempList);// 将list转化为String

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NMA", "getDocActivity 出错：" + e.getMessage());
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Names are joined with a trailing comma, so picking A then B shows "A,B,".
			currentnames = "";
			List<User> userlist = new ArrayList<User>();
			List<Org> orglist = new ArrayList<Org>();
			if (requestCode == REQUEST_CODE_CONTACT) {
				// An empty contact selection leaves the row and its stored handlers unchanged.
				if (!Cache.conUnitSel.isEmpty()) {
					for (String id : Cache.conUnitSel.keySet()) {
						String name = Cache.conUnitSel.get(id).getUserName();
						User user = new User(id, name);
						currentnames += name + ",";
						userlist.add(user);
					}
					// 设置办理人信息
					setDocActivity(userlist, "user");

					selectedUser.clear();
					selectedUser.putAll(Cache.conUnitSel);
					// 通过tag存放(每个mapping的value为contact)

					currentEt.setTag(new HashMap<String, Contact>(selectedUser));
					currentEt.setText(currentnames);
				}
			} else if (requestCode == REQUEST_CODE_USER) {
				// This picker returns selList as maps keyed USER_ID and USER_NAME; the row's tag
				// is left alone, since a step with a user list never opens the contact picker.
				List ls = data.getParcelableArrayListExtra("selList");
				if (ls != null && !ls.isEmpty()) {
					for (int i = 0; i < ls.size(); i++) {
						Map m = (Map) ls.get(i);
						String id = (String) m.get("USER_ID");
						String name = (String) m.get("USER_NAME");
						User user = new User(id, name);
						userlist.add(user);
						currentnames += name + ",";
					}
					// 设置办理人信息
					setDocActivity(userlist, "user");
					currentEt.setText(currentnames);
				}
			} else if (requestCode == REQUEST_CODE_ORG) {
				List ls = data.getParcelableArrayListExtra("selList");
				if (ls != null && !ls.isEmpty()) {
					for (int i = 0; i < ls.size(); i++) {
						Map m = (Map) ls.get(i);
						String id = (String) m.get("ORG_ID");
						String name = (String) m.get("ORG_NAME");
						String type = (String) m.get("ORG_TYPE");
						// Each org keeps its ORG_TYPE along with its id and name.
						Org org = new Org(id, name, type);
						orglist.add(org);
						currentnames += name + ",";
					}
					// 设置办理人信息
					setDocActivity(orglist, "org");
					currentEt.setText(currentnames);
				}
			}
		}
	}

	/**
	 * 返回选择的用户
	 */
	public void forClick(View v) {
		if (v.getId() == R.id.btn_save) {
			// The result is only returned when validation passes; otherwise the screen stays open
			// with the toast shown.
			if (getDocActivity()) {
				intent = new Intent();
				intent.putExtra("docActivity", docActivity);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}

		} else if (v.getId() == R.id.btn_cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	}

	/**
	 * Scratch copy of the last contact-picker result, copied into the row's tag right after it is
	 * filled.
	 */
	public Map<String, Contact> selectedUser = new HashMap<String, Contact>();

	@Override
	protected void onDestroy() {
		// Cache.conUnitSel is shared static state, so clearing it here stops this screen's last
		// selection from carrying over to the next picker that reads it.
		Cache.conUnitSel.clear();
		super.onDestroy();
	}

	/**
	 * Builds the parallel selectedList: each step starts with its code, its name, the server's
	 * ORG_LIST as orgList, and an empty userList.
	 */
	private void initSelectedList() {
		for (int i = 0; i < activityList.size(); i++) {
			Map m = new HashMap();
			activity = (Map) activityList.get(i);
			m.put("activityCode", activity.get("ACTIVITY_CODE"));
			m.put("activityName", activity.get("ACTIVITY_NAME"));
			m.put("orgList", activity.get("ORG_LIST"));
			m.put("userList", new ArrayList());
			selectedList.add(m);
		}
	}

	/**
	 * 加载数据,处理类
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog stays up until onPostExecute dismisses it in its finally block.
			progressDialog = ProgressDialog.show(DocDealSelectActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getUserList(docId, taskId, workflowId, isBack);
				// A success code of 0 means the request worked; any other result falls through to
				// the response message.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					// 取出环节信息（返回-1表示公文已被办理，直接返回）
					if (resInfo.getString("IS_EXIST_DOC").equals("-1")) {
						msg = "公文已被办理!";
						setResult(-2); // 当公文不存在时，返回-2
						return false;
					} else {
						activityList = resInfo.getList("DOC_ACTIVITY");
						// initSelectedList runs here, before updateUI, so selectedList is complete
						// before any row can be tapped.
						initSelectedList();
						return true;
					}
				}
				msg = resInfo.getMsg();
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
				if (result) {
					// 初始化控件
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
				// 解除Loading遮罩
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}

	}

}
