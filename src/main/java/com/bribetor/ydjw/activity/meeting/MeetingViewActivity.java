/*
 * Shows one meeting's details fetched from the server in the background, and lets the user accept
 * or decline attendance, delete the meeting or open it for editing. onCreate checks the intent
 * extras, binds the views, then starts MeetViewAsy, which fills the views and sets the permission
 * and attendance flags. Those flags decide which controls are visible. Clicks in forClick set
 * ifConfirm and notAddReason before MeetingCheckAsync reads them. The delete dialog starts
 * MeetDelAsy, which reports back through a result intent or the static fields.
 */
package com.bribetor.ydjw.activity.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.client.MeetingClient;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Screen state lives in fields shared by the click handlers and the three AsyncTask inner classes,
 * so a task sees whatever those fields hold when its background method runs.
 */
public class MeetingViewActivity extends BaseActivity {
	
	private MeetingClient client;
	private ProgressDialog viewDialog, delDialog, editDialog;
	/**
	 * meetingId from the intent is the key for every server call; meetId and meetRoomId come from
	 * the detail response, and meetId is what a delete publishes.
	 */
	private String meetingId,search,meetRoomId,isDate,meetId;
	private Boolean bIfSearch;
	/**
	 * Both default to -1 when the extra is absent; they are only forwarded to the edit screen, and
	 * isTaday of -1 also counts as a missing parameter in onCreate.
	 */
	private int isWeek,isTaday;
	
	//详情框页面
	private TextView meetTheme,meetDate,meetTime,meetRoom,meetApply,meetHost,meetRecord,meetPeople,meetContent,meetExplain;
	private Button meetEdit,meetDel;
	private LinearLayout filesLayout;
	/**
	 * Filled with one FileInfo per entry of MEET_FILE_LIST in MeetViewAsy; nothing in this class
	 * removes entries.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	/**
	 * True only when the detail response's IS_DELETE equals "ok"; it decides whether operLL, which
	 * holds the delete and edit buttons, is shown.
	 */
	private Boolean bIfHasPower = false;
	
	protected ResponseObject resViewInfo, resDeleteInfo, resEditInfo;
	
	private LinearLayout operLL, attachDownloadLL, peopleNotAddLL;
	private TextView peopleAddTextView, peopleNotAddTextView;
	private EditText peopleNotAddEditText;	
	private Button peopleAddButton, peopleNotAddButton;
	private String join, ifConfirm, notAddReason;
	private String peopleAddShow, peopleNotAddShow;
	/**
	 * Set true when IS_CONFIRM is "no", i.e. the user has not answered yet, which is when the
	 * accept and decline controls are made visible.
	 */
	private Boolean bIfHasChecked = false;
	//删除会议成功标记
	public static Boolean B_IF_DELETE = false;
	public static String S_DELETED_ID = "";
	
	/**
	 * Request code for the edit screen; onActivityResult acts on it only together with RESULT_OK.
	 */
	final private int REQ_MEET_UPDATE = 913834;  //编辑会议后返回参数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_view);
		MeetingViewActivity.this.activity = MeetingViewActivity.this;	
		//get param
		isWeek = getIntent().getIntExtra("isWeek", -1);
		isDate = getIntent().getStringExtra("isDate");
		isTaday = getIntent().getIntExtra("isTaday", -1);
		meetingId = getIntent().getStringExtra("meetingId");
		bIfSearch = getIntent().getBooleanExtra("ifSearch", false);	
		search = getIntent().getStringExtra("search");	
		
		// Outside search mode, a null isDate, an isTaday of -1, or a null or empty meetingId
		// closes the screen with RESULT_CANCELED before views or client exist; in search mode none
		// of these are checked.
		if(bIfSearch == false && (isDate == null || isTaday == -1 || meetingId == null || meetingId.equals(""))){
			showToast("参数传递错误!", 2000);
			setResult(Activity.RESULT_CANCELED);
			MeetingViewActivity.this.activity.finish();
			return;
		}		
		//初始化页面视图
		initView();
		//初始化CLIENT
		client = new MeetingClient();
		//查询会议详情
		new MeetViewAsy().execute("");
	}

	private void initView() {
		initTopBar("会议查看");
		
		//会议办理栏
		operLL = (LinearLayout) findViewById(R.id.meeting_view_oper_ll);
		//会议文档操作栏
		attachDownloadLL = (LinearLayout) findViewById(R.id.meeting_view_attach_ll);
		// Stays hidden until the detail response lists at least one file.
		attachDownloadLL.setVisibility(View.GONE);
		
		//详情框		
		meetTheme = (TextView) findViewById(R.id.meeting_theme);
		meetDate = (TextView) findViewById(R.id.meeting_date);
		meetTime = (TextView) findViewById(R.id.meeting_time);
		meetRoom = (TextView) findViewById(R.id.meeting_room);
		meetApply = (TextView) findViewById(R.id.meeting_apply);
		meetHost = (TextView) findViewById(R.id.meeting_host);
		meetRecord = (TextView) findViewById(R.id.meeting_record);
		meetPeople = (TextView) findViewById(R.id.meeting_people);
		meetContent = (TextView) findViewById(R.id.meeting_content);
		meetExplain = (TextView) findViewById(R.id.meeting_explain);
		meetDel = (Button) findViewById(R.id.meeting_del);
		meetDel.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MeetingViewActivity.this). 
				setTitle("删除确认"). 
				setMessage("您确认要删除会议吗？"). 
				setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//删除会议
						new MeetDelAsy().execute("");
						// MeetDelAsy shows its own progress dialog, so the confirmation dialog is
						// closed right after the task starts.
						dialog.dismiss();
					}
				}). 
				setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).
				show();
			}
		});
		meetEdit = (Button) findViewById(R.id.meeting_edit);
		meetEdit.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				//编辑会议
				intent = new Intent(MeetingViewActivity.this, MeetingApplyActivity.class);
				// Forwards the same context extras this screen received, so the edit screen's
				// result can be passed back to this screen's caller in onActivityResult.
				intent.putExtra("meetingId", meetingId);	
				intent.putExtra("bIfEdit", true);	
				intent.putExtra("isWeek", isWeek);			
				intent.putExtra("isDate", isDate);		
				intent.putExtra("isTaday", isTaday);
				intent.putExtra("ifSearch", bIfSearch);		
				intent.putExtra("search", search);					
				startActivityForResult(intent, REQ_MEET_UPDATE); 
			}
		});
		//附件列表
		filesLayout = (LinearLayout) findViewById(R.id.meeting_file);
		//参会办理
		peopleAddButton = (Button) findViewById(R.id.meeting_people_add_btn);
		peopleAddTextView = (TextView) findViewById(R.id.meeting_people_add);
		peopleNotAddEditText = (EditText) findViewById(R.id.meeting_people_not_add_edt);
		peopleNotAddLL = (LinearLayout) findViewById(R.id.meeting_people_not_add_ll);
		peopleNotAddTextView = (TextView) findViewById(R.id.meeting_people_not_add);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with REQ_MEET_UPDATE is handled here: the returned data, plus the search
		// text in search mode, becomes this screen's result and the screen closes; every other
		// case goes only to the superclass.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {	
			case REQ_MEET_UPDATE:		
				//会议列表搜索参数
				if(bIfSearch){
					data.putExtra("search", search);
				}
				setResult(Activity.RESULT_OK, data);
				MeetingViewActivity.this.activity.finish();
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:super.onActivityResult(requestCode, resultCode, data);				
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 *点击事件 
	 */
	public void forClick(View view) {
		// Both buttons set ifConfirm and notAddReason, append to the shown name list at once, hide
		// the answer controls, then start MeetingCheckAsync, which undoes the append if the server
		// call fails.
		switch (view.getId()) {		
		//接受
		case R.id.meeting_people_add_btn:	
			//加签
			ifConfirm = "0";
			notAddReason = "";
			//加入签字
			if(!peopleAddTextView.getText().toString().trim().equals("")){
				peopleAddTextView.append(",");
			}
			peopleAddTextView.append(Cache.userName);
			//隐藏按钮
			peopleAddButton.setVisibility(View.GONE);
			peopleNotAddLL.setVisibility(View.GONE);
			new MeetingCheckAsync().execute("");
			break;
			//不参加
		case R.id.meeting_people_not_add_btn:	
			String notAddStr = peopleNotAddEditText.getText().toString().trim();
			// An empty reason, or one containing < or >, stops here with an error on the field,
			// and no request is sent.
			if(notAddStr.equals("")){
				// When the field already has focus, focus moves to the accept button and back, so
				// the field ends up focused with the error attached either way.
				if(peopleNotAddEditText.isFocused()){
					peopleAddButton.requestFocus();
				}
				peopleNotAddEditText.requestFocus();
				peopleNotAddEditText.setError("请输入不参加的理由");
				return;
			}else if(notAddStr.indexOf("<") > -1){
				if(peopleNotAddEditText.isFocused()){
					peopleAddButton.requestFocus();
				}
				peopleNotAddEditText.requestFocus();
				// Only the first '<' is selected, e.g. in "a<b" the selection is 1 to 2.
				peopleNotAddEditText.setSelection(notAddStr.indexOf("<"), notAddStr.indexOf("<") + 1);
				peopleNotAddEditText.setError("请不要输入特殊字符");
				return;						
			}else if(notAddStr.indexOf(">") > -1){
				if(peopleNotAddEditText.isFocused()){
					peopleAddButton.requestFocus();
				}
				peopleNotAddEditText.requestFocus();
				peopleNotAddEditText.setSelection(notAddStr.indexOf(">"), notAddStr.indexOf(">") + 1);
				peopleNotAddEditText.setError("请不要输入特殊字符");
				return;						
			}
			//拒签
			ifConfirm = "1";
			// For user "Li" with reason "busy" this gives "Li(busy)", which is both sent to the
			// server and appended to the decline list.
			notAddReason = Cache.userName + "(" + notAddStr + ")";
			//加入拒签
			if(!peopleNotAddTextView.getText().toString().trim().equals("")){
				peopleNotAddTextView.append(",");
			}
			peopleNotAddTextView.append(notAddReason);
			//隐藏按钮
			peopleAddButton.setVisibility(View.GONE);
			peopleNotAddLL.setVisibility(View.GONE);
			new MeetingCheckAsync().execute("");
			break;
		default:
		}
	}
	
	
	/**
	 * 会议参加办理
	 */	
	private class MeetingCheckAsync extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// The call counts as successful only for a non-null response whose getSuccess() is
				// 0; an exception counts as failure.
				resInfo = client.checkMeeting(meetingId, ifConfirm, notAddReason);
				if(resInfo != null && resInfo.getSuccess() == 0){
					return true;
				}else{
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			try {
				if(!res){
					if(resInfo != null && !resInfo.getMsg().equals("")){
						showToast(resInfo.getMsg(), 2000);
					}
					//签字失败则移除刚加入的名字
					if(ifConfirm.equals("0")){
						String names = peopleAddTextView.getText().toString();
						peopleAddTextView.setText(names.substring(0, (names.lastIndexOf(",") > -1 ? names.lastIndexOf(",") : 0)));
					}else if(ifConfirm.equals("1")){
						String names = peopleNotAddTextView.getText().toString();
						peopleNotAddTextView.setText(names.substring(0, (names.lastIndexOf(",") > -1 ? names.lastIndexOf(",") : 0)));
					}
				}
			} catch (Exception e) {
				return;
			}
		}
	}
	
	/**
	 * 查看会议信息
	 */	
	private class MeetViewAsy extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dismissed in onPostExecute's finally block whatever the outcome.
			viewDialog = ProgressDialog.show(MeetingViewActivity.this.activity,"", "正在获取会议详情,请稍候...");
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// Any return without an exception, including null, yields true; the success code
				// is checked later on the UI thread.
				resViewInfo = client.getMeetView(meetingId);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			try {
				if(res == true){
					if(resViewInfo!=null && resViewInfo.getSuccess() == 0){
						meetTheme.setText(resViewInfo.getString("MEET_TITLE"));
						meetDate.setText(resViewInfo.getString("MEET_DATE"));
						// Start and end times are joined with "  ~  ", e.g. "09:00  ~  10:00".
						meetTime.setText(resViewInfo.getString("MEET_START_TIME") + "  ~  " + resViewInfo.getString("MEET_END_TIME"));
						meetRoom.setText(resViewInfo.getString("M_ROOM_NAME"));
						meetApply.setText(resViewInfo.getString("APPLY_NAME"));
						meetHost.setText(resViewInfo.getString("MEET_PERSON"));
						meetRecord.setText(resViewInfo.getString("MEET_RECORDER"));
						meetPeople.setText(resViewInfo.getString("MEET_USERS"));
						meetContent.setText(resViewInfo.getString("MEET_CONTENT"));
						meetExplain.setText(resViewInfo.getString("MEET_DESC"));
						//会议ID、会议室
						meetId = resViewInfo.getString("MEETING_ID");
						meetRoomId = resViewInfo.getString("M_ROOM_CODE");
						//后台判断权限
						bIfHasPower = resViewInfo.getString("IS_DELETE").equals("ok");
						//参加办理
						peopleAddShow = resViewInfo.getString("MEET_CONFIRM_NAMES");
						peopleNotAddShow = resViewInfo.getString("MEET_NO_CONFIRM_NAMES");		
						peopleAddTextView.setText(peopleAddShow);
						peopleNotAddTextView.setText(peopleNotAddShow);
						// When IS_CONFIRM is anything other than "no", the answer controls'
						// visibility is left unchanged.
						bIfHasChecked = resViewInfo.getString("IS_CONFIRM").equals("no") ? true : false;
						if(bIfHasChecked){
							peopleAddButton.setVisibility(View.VISIBLE);
							peopleNotAddLL.setVisibility(View.VISIBLE);
						}
						//文件列表
						List<Map<String, String>> ls = resViewInfo.getList("MEET_FILE_LIST");
						// Each map supplies MEET_FILE_ID, MEET_FILE_TITLE, MEET_FILE_TYPE and
						// MEET_FILE_SIZE for one FileInfo.
						if (ls != null && ls.size() > 0) {
							attachDownloadLL.setVisibility(View.VISIBLE);
							for (int i = 0; i < ls.size(); i++) {
								FileInfo fileInfo = new FileInfo();
								fileInfo.setFileId(ls.get(i).get("MEET_FILE_ID"));
								fileInfo.setFileName(ls.get(i).get("MEET_FILE_TITLE"));
								fileInfo.setFileType(ls.get(i).get("MEET_FILE_TYPE"));
								fileInfo.setFileSize(ls.get(i).get("MEET_FILE_SIZE"));
								fileList.add(fileInfo);
							}
						}
						if(fileList != null && fileList.size() > 0){
							// Rows are built only when fileList has at least one entry.
							setFileRowView(filesLayout, activity, fileList, 1);
						}
						//判断删除权限
						if(bIfHasPower){
							operLL.setVisibility(View.VISIBLE);
						}else{
							operLL.setVisibility(View.GONE);
						}
					}else{
						showToast(resViewInfo.getMsg(), Toast.LENGTH_LONG);
					}
				}else{
					showToast("获取会议详情失败！", Toast.LENGTH_LONG);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				viewDialog.dismiss();
			}
		}
	}
		
	/**
	 * 删除会议
	 */	
	private class MeetDelAsy extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			delDialog = ProgressDialog.show(MeetingViewActivity.this.activity,"", "正在删除会议,请稍候..");
		}
		@Override
		protected Boolean doInBackground(String... arg0) {
			try {
				// Any return without an exception yields true; onPostExecute judges the outcome
				// from resDeleteInfo alone.
				resDeleteInfo = client.meetDelete(meetingId);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			try {
				if(resDeleteInfo!=null && resDeleteInfo.getSuccess() == 0){
					showToast("删除会议成功！", Toast.LENGTH_LONG);
					// In search mode the caller gets RESULT_OK with the search text; otherwise no
					// result is set and the static fields carry the deleted meeting ID.
					if(bIfSearch){
						intent = new Intent();
						intent.putExtra("search", search);
						setResult(Activity.RESULT_OK, intent);
					}else{
						//标识会议ID和信息
						S_DELETED_ID = meetId;
						B_IF_DELETE = true;						
					}					
					activity.finish();
				}else if(resDeleteInfo!=null && !resDeleteInfo.getMsg().equals("")){
					showToast(resDeleteInfo.getMsg(), Toast.LENGTH_LONG);
				}else{
					showToast("删除会议失败!", 2000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				delDialog.dismiss();
				// A response with success code 1 makes the screen reload the details with a new
				// MeetViewAsy after the delete dialog closes.
				if(resDeleteInfo != null && resDeleteInfo.getSuccess() == 1){
					//重新获取
					new MeetViewAsy().execute("");
				}
			}
		}
	}
	
}
