/*
 * Lets the user send a document back to an earlier workflow step. The start intent must carry
 * docId, docKind, taskId and workflowId; LoadDataTask then fetches the current step name and the
 * steps it can return to, and updateUI builds one row per step. Ticking a row's checkbox unticks
 * every other row and clears the chosen users, and tapping a row's user field opens
 * DocSelectUserActivity with that step's userList. onActivityResult turns the selection into
 * userIds and userNames, and submit checks for a step, users and a message before RollBackTask
 * posts them and closes the screen.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.DocClient;
import com.bribetor.ydjw.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 公文退回
 */
public class DocRollbackActivity extends BaseActivity {

	/**
	 * 用户选择请求
	 */
	private final int REQUEST_CODE_USER = 1001;

	/**
	 * Identify the document and its workflow task; read from the intent in onCreate and passed
	 * unchanged to both server calls.
	 */
	private String taskId;
	private String workflowId;
	private String docId;
	private String docKind;

	/**
	 * activityName is the current step's title; activityCode, userIds and userNames describe the
	 * chosen rollback step and are reset whenever another row gets ticked.
	 */
	private String activityName;
	private String backMessage; //退回意见
	private String activityCode;
	private String userIds;
	private String userNames;
	
	private LinearLayout layout;

	private TextView nameTv;
	private EditText messageEt;
	private Button submitBtn;
	
	/**
	 * The user field whose picker was opened last; onActivityResult writes the picked names into
	 * it and a tick on another row empties it.
	 */
	private EditText currentEt;
	private int currentIndex;//当前编辑文本所在环节的索引位置
	
	private DocClient client;
	/**
	 * Parsed from the DEF_NEXT_ACTIVITY JSON as Maps read by the keys activityName, activityCode
	 * and userList; uList, sList and imageList hold each row's field, checkbox and button at the
	 * same index.
	 */
	private List activityList;
	private List<EditText> uList;
	private List<CheckBox> sList;
	private List<ImageButton> imageList;
	
	/**
	 * json构造对象
	 */
	private ObjectMapper op;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 将titlebar去掉
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_roll_back);
		docId = getIntent().getStringExtra("docId");
		docKind = getIntent().getStringExtra("docKind");
        taskId = getIntent().getStringExtra("taskId");
        workflowId = getIntent().getStringExtra("workflowId");
		
        client = new DocClient();
		op = new ObjectMapper();
		
		// All four values are required; otherwise the screen closes before any row list is created
		// or data is loaded.
		if (StringHelper.isBlank(docId) || StringHelper.isBlank(docKind) || StringHelper.isBlank(taskId) || StringHelper.isBlank(workflowId)) {
			showToast("未传入有效参数!", Toast.LENGTH_SHORT);
			this.finish();
		}else {
			sList = new ArrayList<CheckBox>();
			uList = new ArrayList<EditText>();
			imageList = new ArrayList<ImageButton>();
			
			initLayout();
			new LoadDataTask().execute("");
		}
	}

	private void initLayout() {
		initTopBar("公文回退");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		nameTv = (TextView) findViewById(R.id.tv_name);
		submitBtn = (Button) findViewById(R.id.btn_rollback); 
		messageEt = (EditText) findViewById(R.id.et_sign); 
		layout = (LinearLayout) findViewById(R.id.layout_doc);

		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * 动态添加选人按钮以及选人框 <br>
	 * 初始化界面 <br>
	 */
	private void updateUI() {
		nameTv.setText(activityName);
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		// Rows are built in activityList order, so the position passed here is the index later
		// used to read that row's activityCode and userList.
		for (int i = 0; i < activityList.size(); i++) {
			String activityName=(String) ((Map) activityList.get(i)).get("activityName");
			addActivit(activityName,i);
		}
	}

	/**
	 * 指定活动按钮
	 */
	private void addActivit(String label,final int position) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.doc_deal_select, null);
		final TextView tv = (TextView) view.findViewById(R.id.tv_label);
		final EditText et = (EditText) view.findViewById(R.id.et_users);
		final CheckBox ckb = (CheckBox) view.findViewById(R.id.cb_activity);
		final ImageButton sel = (ImageButton) view.findViewById(R.id.btn_sel);
		
		// Added in row-building order, which keeps the three lists aligned with activityList.
		sList.add(ckb);
		uList.add(et);
		imageList.add(sel);
		
		tv.setText("办理环节 ："+label);

		AndroidHelper.setEditTextReadOnly(et);
		
		//选人操作
		et.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentEt = et;
				currentIndex = position;
				// Opening the picker on an unticked row ticks it first through performClick, which
				// runs the checkbox listener below and clears other rows before the picker opens.
				if (!ckb.isChecked()) {
					ckb.performClick();
				}
				selectUser();
			}
		});
		
		// 只允许选中一个环节，其余环节取消选中并清空已选人员
		ckb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentIndex = position;
				CheckBox c = (CheckBox) v;
				// Only a tick triggers the reset; unticking leaves the stored selection as it is.
				if (c.isChecked()) {
					
					for (int i=0;i<sList.size();i++) {
						
						// The ticked row's field is enabled and its image button forwards to the
						// field's click handler, so both open the picker.
						if (i==currentIndex) {
							uList.get(i).setEnabled(true);
							if (uList.get(i).isEnabled()) {
								imageList.get(i).setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										et.performClick();
									}
								});
							}
						}else {
							// Every other row is unticked and disabled, and its button gets an
							// empty handler so it no longer opens the picker.
							sList.get(i).setChecked(false);
							uList.get(i).setEnabled(false);
							imageList.get(i).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
								}
							});
							// The stored selection is cleared and the last-used field emptied,
							// e.g. ticking row 1 directly after picking users in row 0 empties row
							// 0's field, since currentEt still points there.
							userIds = "";
					    	userNames = "";
					    	activityCode = "";
							if (currentEt != null) {
								currentEt.setText("");
							}
						}
					}
					
				}
				
			}
		});
		layout.addView(view, LP_FW);
	}
	
	/**
	 * 选择办理人
	 */
	private void selectUser() {
		// activityCode is taken from the row at currentIndex as soon as the picker opens, before
		// anyone is picked.
		Map activity =  (Map) activityList.get(currentIndex);
		activityCode =(String) activity.get("activityCode");
		List ls =(List) activity.get("userList");
		this.intent = new Intent(this, DocSelectUserActivity.class);
		intent.putExtra("title", "选择回退环节办理人");
		// The isBack flag is handed on to DocUserAdapter by the picker; the result returns to
		// onActivityResult under REQUEST_CODE_USER.
		intent.putExtra("isBack", true);
		intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) ls);
		startActivityForResult(intent, REQUEST_CODE_USER);
	}

	/**
	 * 任务提交
	 */
	private void submit() {
		boolean canSubmit = true;
		// Checks run in order: a ticked step, then picked users, then a non-blank message; only
		// the first failure is reported, the last one as an error on the field instead of a toast.
		backMessage = messageEt.getText().toString();
		boolean hasStep = false;
		for (CheckBox ckb : sList) {
			if (ckb.isChecked()) {
				hasStep = true;
			}
		}
		if (!hasStep) {
			showToast("请选择要回退的办理环节!", Toast.LENGTH_SHORT);
		}else if (StringHelper.isBlank(userIds)) {
    		showToast("请选择回退环节的办理人!", Toast.LENGTH_SHORT);
    	}else if (StringHelper.isBlank(backMessage)) {
    		messageEt.requestFocus();
    		messageEt.setError("请填写回退意见！");
        }else if (canSubmit) {
        	new RollBackTask().execute("");
        }
	}

	/**
	 * 异步加载数据
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Error text for onPostExecute, taken from the server response or the exception.
		 */
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(DocRollbackActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getBackUserList(taskId,workflowId);
				// A success code of 0 means the call worked; CURRENT_ACTIVITY_NAME becomes the
				// title and DEF_NEXT_ACTIVITY, a JSON array, becomes activityList.
				if (resInfo != null && resInfo.getSuccess() == 0) {
					activityName = resInfo.getString("CURRENT_ACTIVITY_NAME");
					String tmp = resInfo.getString("DEF_NEXT_ACTIVITY");
					activityList = op.readValue(tmp, List.class);
					return true;
				} else {
					msg = resInfo.getMsg();
				}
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
				// Any load failure shows the message and closes the screen, as there are no steps
				// to show; the finally block dismisses the dialog in every branch.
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
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	

	/**
	 * 异步提交数据
	 */
	private class RollBackTask extends AsyncTask<String, Integer, Boolean> {

		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(DocRollbackActivity.this, "", "数据提交中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Sends the step code, the comma-terminated user ids and the message, with the
				// last argument passed as an empty string.
				resInfo = client.rollBack(docId,docKind,workflowId,taskId,activityCode, userIds,backMessage,"");
				if (resInfo != null && resInfo.getSuccess() == 0) {
					return true;
				} else {
					msg = resInfo.getMsg();
				}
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
				// Only success sets RESULT_OK for the caller; a failure also closes the screen
				// after its toast, without setting a result here.
				if (result) {
					showToast("公文回退成功！", Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					finish();
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns before the reset below, so the earlier selection stays.
		if (resultCode != RESULT_OK)
			return;
		// Both strings are rebuilt from scratch, so a new pick replaces an earlier one rather than
		// adding to it.
		userIds = "";
		userNames="";
		List userlist = new ArrayList<User>();
		
		switch (requestCode) {
		// 用户选择
		case REQUEST_CODE_USER: 
			// select 集合
			List ls = data.getParcelableArrayListExtra("selList");
			if (ls != null && !ls.isEmpty()) {
				for (int i = 0; i < ls.size(); i++) {
					// Each returned item is read as a Map with id and name keys.
					Map m = (Map) ls.get(i);
					String id = (String) m.get("id");
					String name=(String) m.get("name");
					User user = new User(id,name);
					userlist.add(user);
					// Every id and name is followed by a comma, e.g. picks (u1, A) and (u2, B)
					// give userIds "u1,u2," and userNames "A,B,".
					userIds += id + ",";
					userNames += name + ",";
				}
				currentEt.setText(userNames);
				break;
			}
		default:
			break;
		}
	}

}
