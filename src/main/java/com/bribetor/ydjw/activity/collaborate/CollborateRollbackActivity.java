/*
 * Rolls a workflow task back to an earlier activity. onCreate requires non-blank docId, taskId and
 * workflowId extras and otherwise closes at once. LoadDataTask fetches the current activity name
 * and a JSON list of candidate activities, and updateUI adds one checkbox row per candidate.
 * Checking a row makes it the only selection and clears users picked earlier. Tapping its user
 * field opens CollborateSelectUserActivity, whose result onActivityResult turns into comma-joined
 * userIds and userNames. submit needs a checked row, chosen users and a message before
 * RollBackTask sends the rollback and returns RESULT_OK.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.Activity;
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
import com.bribetor.ydjw.client.CollborateClient;
import com.bribetor.ydjw.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 协作回退
 * 
 */
public class CollborateRollbackActivity extends BaseActivity{
	private CollborateClient client;
	private ObjectMapper op;
	/**
	 * Jackson parses this from the DEF_NEXT_ACTIVITY JSON into a raw List of maps. Each map is
	 * read for activityName, activityCode and userList.
	 */
	private List activityList;
	/**
	 * sList, uList and imageList are parallel lists. Index i in each holds the checkbox, user
	 * field and picker button of row i, which is also entry i of activityList.
	 */
	private List<CheckBox> sList;
	private List<EditText> uList;
	private List<ImageButton> imageList;
	/**
	 * onActivityResult matches this code to recognise the user picker's result.
	 */
	private final int REQUEST_CODE_USER = 1001;
	private String docId;//协作信息编号
	private String workflowId;
	private String taskId;//当前活动编号
	/**
	 * Set in selectUser from the chosen activity map, and cleared when another row is checked.
	 */
	private String activityCode;//用户选的活动编号
	private String docTitle;
	private String activityName;
	/**
	 * Each id is followed by a comma: picking users "a" and "b" gives "a,b,".
	 */
	private String userIds;
	private String userNames;
	private TextView nameTv;
	/**
	 * The user field of the row that last opened the picker; the picker result is written into it.
	 */
	private EditText currentEt;
	/**
	 * The row position whose activity map selectUser reads.
	 */
	private int currentIndex;
	private LinearLayout layout;
	private EditText messageEt;
	private Button submitBtn;
	private String backMessage;
	
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_roll_back);
        docId = getIntent().getStringExtra("docId");
        taskId = getIntent().getStringExtra("taskId");
        workflowId = getIntent().getStringExtra("workflowId");
        docTitle = getIntent().getStringExtra("docTitle");
        client = new CollborateClient();
        op = new ObjectMapper();
        if( StringHelper.isBlank(docId) || StringHelper.isBlank(taskId) || StringHelper.isBlank(workflowId) ){
        	showToast("未传入有效参数!", Toast.LENGTH_SHORT);
        	CollborateRollbackActivity.this.finish();
        }else{
        	sList = new ArrayList<CheckBox>();
        	uList = new ArrayList<EditText>();
        	imageList = new ArrayList<ImageButton>();
        	initLayout();
        	new LoadDataTask().execute("");
        }
	}
	
	private void initLayout(){
		initTopBar(docTitle + "回退");
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		nameTv = (TextView)findViewById(R.id.tv_name);
		submitBtn = (Button)findViewById(R.id.btn_rollback);
		messageEt = (EditText)findViewById(R.id.et_sign);
		layout = (LinearLayout)findViewById(R.id.layout_doc);
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	private void updateUI(){
		// This is the field set by LoadDataTask; the loop below declares a local with the same
		// name.
		nameTv.setText(activityName);
		findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		for( int i=0; i<activityList.size(); i++ ){
			String activityName = (String)((Map)activityList.get(i)).get("activityName");
			// Passing i as position lets each row's listeners know their index into the parallel
			// lists.
			addActivit(activityName,i);
		}
	}
	/**
	 * 活动环节
	 * @param label
	 */
	private void addActivit(String label,final int position){
		LinearLayout ll = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.doc_deal_select, null);
		TextView tv = (TextView)ll.findViewById(R.id.tv_label);
		final EditText et = (EditText)ll.findViewById(R.id.et_users);
		final CheckBox ckb = (CheckBox)ll.findViewById(R.id.cb_activity);
		final ImageButton sel = (ImageButton)ll.findViewById(R.id.btn_sel);
		// The three widgets are added in the same order so their indices stay aligned with
		// activityList.
		sList.add(ckb);
		uList.add(et);
		imageList.add(sel);
		tv.setText("办理环节 ："+label);
		// The field is read-only, so a tap opens the picker instead of allowing typing.
		AndroidHelper.setEditTextReadOnly(et);
		// Records the target field and row, checks the box through performClick so the
		// exclusive-selection handler runs, then opens the picker.
		et.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentEt = et;
				currentIndex = position;
				if( !ckb.isChecked() ){
					ckb.performClick();
				}
				selectUser();
			}
		});
		
		// Only a click that leaves the box checked changes state; unchecking changes nothing else.
		ckb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//选中的position
				currentIndex = position;
				CheckBox chb = (CheckBox)v;
				// Example with three rows, clicking row 1: row 1's field is enabled and its button
				// forwards to the field's click. Rows 0 and 2 are unchecked and disabled, and
				// their buttons do nothing.
				if (chb.isChecked()) {
					for( int i=0; i<sList.size(); i++ ){
						if( i==currentIndex ){
							uList.get(i).setEnabled(true);
							if( uList.get(i).isEnabled() ){
								imageList.get(i).setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										et.performClick();
									}
								});
							}
						}else{
							sList.get(i).setChecked(false);
							uList.get(i).setEnabled(false);
							imageList.get(i).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									//不作处理
								}
							});
							
							// Checking a different row discards the users picked before. When the
							// click came from the user field, currentEt is already this row's
							// field, so its old text is cleared before the picker opens.
							userIds = "";
							userNames = "";
							activityCode = "";
							if( currentEt!=null ){
								currentEt.setText("");
							}
						}
					}
				}
			}
		});
		layout.addView(ll,LP_FW);
	}
	/**
	 * 选择用户
	 */
	@SuppressWarnings("unchecked")
	private void selectUser(){
		// activityCode is taken here, when the picker opens, not when users are confirmed.
		Map activity = (Map)activityList.get(currentIndex);
		activityCode = (String)activity.get("activityCode");
		List ls = (List)activity.get("userList");
		// intent is an inherited field and is reused for each picker launch.
		intent = new Intent(this, CollborateSelectUserActivity.class);
		intent.putExtra("title","选择回退环节办理人");
		intent.putExtra("isBack", true);
		intent.putParcelableArrayListExtra("userList", (ArrayList<? extends Parcelable>) ls);
		this.startActivityForResult(intent, REQUEST_CODE_USER);
	}
	
	private void submit(){
		boolean canSubmit = true;
		boolean hasStep = false;
		backMessage = messageEt.getText().toString();
		// Checks run in order: a checked step, then chosen users, then a message. The first check
		// that fails shows its prompt and blocks the task.
		for (CheckBox ckb : sList) {
			if( ckb.isChecked() ){
				hasStep = true;
			}
		}
		if( !hasStep ){
			canSubmit = false;
			showToast("请选择要回退的办理环节!", Toast.LENGTH_SHORT);
		}else if( StringHelper.isBlank(userIds) ){
			canSubmit = false;
			showToast("请选择回退环节的办理人!", Toast.LENGTH_SHORT);
		}else if( StringHelper.isBlank(backMessage) ){
			canSubmit = false;
			messageEt.requestFocus();
			messageEt.setError("请填写回退意见！");
		}
		if( canSubmit ){
			new RollBackTask().execute("");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result keeps the earlier selection. On OK the ids are cleared first, so an
		// empty selList leaves userIds blank, and submit refuses while the field keeps its old
		// text.
		if (resultCode == Activity.RESULT_OK) {
			userIds = "";
			userNames = "";
			List userList = new ArrayList();
			if (requestCode == REQUEST_CODE_USER) {	
				List ls = data.getParcelableArrayListExtra("selList");
				if( ls == null || ls.isEmpty()  )
					return; 
				List<User> userlist = new ArrayList<User>();
				for (int i = 0; i < ls.size(); i++) {
					// Each selected entry is read as a Map holding id and name.
					Map m = (Map) ls.get(i);
					String id = (String) m.get("id");
					String name = (String) m.get("name");
					User user = new User(id, name);
					userlist.add(user);
					userIds += id + ",";
					userNames += name + ",";
				}				
				currentEt.setText(userNames);
			}
		}

    }
	
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean>{
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(CollborateRollbackActivity.this, "", "数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				resInfo = client.getBackUserList(taskId,workflowId);
				if( resInfo!=null && resInfo.getSuccess()==0 ){
					activityName = resInfo.getString("CURRENT_ACTIVITY_NAME");
					String acstr = resInfo.getString("DEF_NEXT_ACTIVITY");
					// A JSON parsing failure throws, is caught below, and closes the screen
					// through the failure branch.
					activityList = op.readValue(acstr, List.class);
					return true;
				}else{
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			try {
				if( success ){
					updateUI();
				}else{
					showToast(msg, Toast.LENGTH_SHORT);
					CollborateRollbackActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				CollborateRollbackActivity.this.finish();
			}finally{
				if( progressDialog!=null ){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	private class RollBackTask extends AsyncTask<String, Integer, Boolean>{
		private String msg = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(CollborateRollbackActivity.this, "", "数据提交中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				// The rollback is sent with the chosen activityCode, userIds and message; the last
				// argument is passed as an empty string.
				resInfo = client.rollBack(docId, workflowId, taskId, activityCode, userIds, backMessage, "");
				if( resInfo!=null && resInfo.getSuccess()==0 ){
					return true;
				}else{
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = e.getMessage();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			try {
				if( success ){
					showToast("回退成功！", Toast.LENGTH_SHORT);
					// The caller sees RESULT_OK only on success; a failed attempt finishes without
					// setting a result, so the caller gets the default cancelled code.
					CollborateRollbackActivity.this.setResult(Activity.RESULT_OK);
					CollborateRollbackActivity.this.finish();
				}else{
					showToast(msg, Toast.LENGTH_SHORT);
					CollborateRollbackActivity.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				CollborateRollbackActivity.this.finish();
			}finally{
				if( progressDialog!=null ){
					progressDialog.dismiss();
				}
			}
		}
	}
	
}
