/*
 * Lets the user write, resend, reply to or edit a draft mail, with the mode taken from the "opt"
 * extra; fields are pre-filled from a "mail" map in the extras, or from the server by
 * MailDetailTask when a "mailId" extra is given. Recipients live in the static maps
 * MailClient.mainSendSel and copySendSel, which are copied to and from Cache.conUnitSel around
 * each visit to ConUnitSelActivity and joined into comma-separated id and name strings by
 * InitSelPerson. Attachments come back from FileUploadActivity into fileList, are drawn as rows
 * with separators by loadAttach, and are taken out again through confirmDelete and removeAttach.
 * save checks the form, picks mailType and runs MailSaveTask, which closes the screen with
 * RESULT_OK on success. leave compares the saved state with the fields to decide whether to ask
 * before discarding.
 */
package com.bribetor.ydjw.activity.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.activity.file.FileDownloadActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.MailClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 写邮件.
 * opt=1：新建
 * opt=2：重发
 * opt=3：回复
 * opt=4：草稿箱 
 */
public class MailAddActivity extends BaseActivity {
	/**
	 * Raw mail fields keyed by server names such as MAIL_TITLE; set from the "mail" extra and
	 * replaced by the server copy in MailDetailTask.
	 */
	private Map mail;
	/**
	 * Error or status text carried from a background step to the toast shown on the UI thread.
	 */
	private String msg = "";
	/**
	 * A non-empty value means an existing mail is loaded and saved in place; it is cleared before
	 * a send.
	 */
	private String mailId = "";
	private String mailBox;
	private String mailType;
	private String objectId = "";
	private String title = "";
	private String content = "";
	
	/**
	 * Comma-joined ids of main recipients; InitSelPerson drops the trailing comma, while the
	 * preselection path in initDefaultValue keeps it, e.g. "a,b,".
	 */
	private String mainSendIds = "";
	/**
	 * Recipient ids as loaded from the server; leave compares it with mainSendIds to detect
	 * recipient edits.
	 */
	private String orignalIds = "";
	private String mainRevicer = "";
	private String copySendIds = "";
	private String copyRevicer = "";
	/**
	 * Set when an attachment is added or removed while mailType is not 301, so leave treats it as
	 * an unsaved change.
	 */
	private Boolean attachChanged = false;
	
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private EditText titleEt;
	private EditText contentEt;
	private EditText mainSendET;
	private EditText copySendET;
	private TextView fileNameTv;
	private ImageView fileIcon;
	private ImageView fileDeleteBtn;
	private LinearLayout filesLayout;
	private ScrollView scrollView;
	private LayoutInflater mInflater;
	
	/**
	 * Request codes that tell the child screens apart in onActivityResult.
	 */
	private final int REQUEST_CODE_MAIN = 1001; 
	private final int REQUEST_CODE_COPY = 1002; 
	private final int REQUEST_CODE_OPTION = 1003;
	private final int REQUEST_CODE_FILE = 1005;
	private int optType; //1：新建；2：重发；3：回复；4：草稿箱（修改）
	/**
	 * Running tag counter for views in filesLayout; it is raised for every row and separator added
	 * and lowered for each one removed.
	 */
	private int pos = 0;
	
	private Boolean bIfSaveDraft = false;//是否保存草稿，保存成功后在返回结果中标明
	/**
	 * Defaults for the mail options; they are sent to MailAddOptionActivity, replaced by its
	 * result or by server data, and passed to saveMail.
	 */
	private String mailStep = "3";
	private String isSave = "1";
	private String isReceipt = "0";
	
	private MailClient mailClient = new MailClient();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.bundle = this.getIntent().getExtras();
		// requestWindowFeature above must run before setContentView, which Android requires.
		setContentView(R.layout.mail_add);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//编辑邮件
		mailId = this.getIntent().getStringExtra("mailId");
		mailBox = this.getIntent().getStringExtra("mailBox");
		// A missing "opt" extra means 1, a new mail.
		optType = getIntent().getIntExtra("opt",1);
		//显示转发邮件
		this.bundle = this.getIntent().getExtras();
		if(bundle != null) {
			this.mail = (Map) this.bundle.getSerializable("mail");
		}
		// Fresh selection maps each time the screen opens; onDestroy also empties them, since they
		// are static and shared.
		MailClient.mainSendSel = new HashMap<String, Contact>();
		MailClient.copySendSel = new HashMap<String, Contact>();
		// initLayout binds the views that initDefaultValue writes into, and its initTitle call
		// reads optType, so optType must already be set and this order must hold.
		initLayout();
		initDefaultValue();
		// The server copy is loaded after the defaults, so its values overwrite anything
		// initDefaultValue filled in.
		if(mailId != null && !mailId.equals("")) {
			new MailDetailTask().execute("");
		}
	}
	
	@Override
	protected void onDestroy() {
		// Clears the shared static selections and the contact buffer so the next screen starts
		// empty.
		MailClient.mainSendSel.clear();
		MailClient.copySendSel.clear();
		Cache.conUnitSel.clear();
		super.onDestroy();
	}

	/**
	 * 界面初始化
	 */
	private void initLayout() {
		initTitle();
		mInflater = LayoutInflater.from(this);
		titleEt = (EditText) findViewById(R.id.mail_add_title);
		contentEt = (EditText) findViewById(R.id.mail_add_content);
		this.mainSendET = (EditText) this.findViewById(R.id.mail_add_main_receiver);
		this.copySendET = (EditText) this.findViewById(R.id.mail_add_copy_receiver);
		// The recipient fields only show names; TYPE_NULL keeps the soft keyboard from opening on
		// them.
		mainSendET.setCursorVisible(false);
		mainSendET.setInputType(InputType.TYPE_NULL);
		copySendET.setCursorVisible(false);
		copySendET.setInputType(InputType.TYPE_NULL);
		filesLayout = (LinearLayout) this.findViewById(R.id.layout_file_list);
		// Registering the context menu here lets the upload button open it through
		// performLongClick in forClick.
		this.registerForContextMenu(filesLayout);
		scrollView = (ScrollView) this.findViewById(R.id.mail_add_sv);
	}

	/**
	 * 邮件信息获取
	 */
	private class MailDetailTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MailAddActivity.this, "", "正在加载数据,请稍候...", true);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Runs off the UI thread; a success code of 0 means the mail loaded.
				resInfo = mailClient.getMailView(mailId);
				if(null != resInfo && resInfo.getSuccess()==0) {
					mail = (Map)resInfo.getData();
					return true;
				} else {
					msg = resInfo.getMsg();
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result){
					// Copies the server fields into state before updateUI draws them.
					title = (String) mail.get("MAIL_TITLE");
					content = (String) mail.get("MAIL_CONTENT");
					mainSendIds = (String) mail.get("ADDRESSEE");
					orignalIds = mainSendIds;
					mainRevicer = (String) mail.get("ADDR_TEXT");
					copySendIds = (String) mail.get("COPY_PERSON");
					copyRevicer = (String) mail.get("COPY_TEXT");
					mailStep = (String) mail.get("MAIL_STEP");
					isReceipt = (String) mail.get("IS_RECEIPT");
					objectId  = (String) mail.get("OBJECT_ID");
					// Ids and names are split in parallel and paired by index, e.g. ADDRESSEE
					// "a,b" with ADDR_TEXT "Li,Wang" gives a→Li and b→Wang; a blank id is skipped
					// but its index still uses up a name.
					String[] mids = mainSendIds.split(",");
					String[] mNames = mainRevicer.split(",");
					for(int i=0;i<mids.length;i++){
						mids[i] = mids[i].replaceAll(",", "");
						if(StringHelper.isBlank(mids[i])){
							continue;
						}
						Contact c = new Contact();
						c.setId(mids[i]);
						c.setUserName(mNames[i]);
						MailClient.mainSendSel.put(mids[i], c);
					}
					String[] cids = copySendIds.split(",");
					String[] cNames = copyRevicer.split(",");
					
					for(int i=0;i<cids.length;i++){
						cids[i] = cids[i].replaceAll(",", "");
						if(StringHelper.isBlank(cids[i])){
							continue;
						}
						Contact c = new Contact();
						c.setId(cids[i]);
						c.setUserName(cNames[i]);
						MailClient.copySendSel.put(cids[i], c);
					}
					
					// Server attachments are added to fileList here and drawn as rows by updateUI.
					List<Map<String,String>> ls =  resInfo.getList("MAIL_FILE_LIST");
					if(ls != null && ls.size() > 0) {
						for(int i=0; i<ls.size(); i++) {
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(ls.get(i).get("MAIL_FILE_ID"));
							fileInfo.setFileName(ls.get(i).get("MAIL_FILE_TITLE"));
							fileInfo.setFileType(ls.get(i).get("MAIL_FILE_TYPE"));
							fileInfo.setFileSize(ls.get(i).get("MAIL_FILE_SIZE"));
							fileList.add(fileInfo);
						}
					}
					updateUI();
				} else {
					showToast(msg, 2000);
					// On a failed load the screen closes after the toast.
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally {
				// The dialog is dismissed whether the result was handled or threw.
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * 邮件数据保存
	 */
	private class MailSaveTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MailAddActivity.this, "", "正在提交数据,请稍后...");
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				//转义
				content = StringHelper.dealSpecial(content);
				// mailType was chosen in save just before this task started.
				resInfo = mailClient.saveMail(mailId, objectId, mainSendIds, copySendIds, mailStep, title, content, isSave, mailType, isReceipt);
				if(null != resInfo && resInfo.getSuccess()==0) {
					return true;
				} else {
					msg = resInfo.getMsg();
					if(msg.startsWith(": ")){
						msg = msg.substring(": ".length()-1);
					}
				}
			} catch (Exception e) {
				msg = e.getMessage();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if(result) {
					// Type 301 is a send, so it gets the send message; any other type gets the
					// save message.
					msg = mailType.equals("301")?"发送成功！":"保存成功！";
					showToast(msg, Toast.LENGTH_SHORT);
					// A draft save adds a "saveDraft" extra so the caller can tell it apart from a
					// send.
					if(bIfSaveDraft){
						intent = new Intent();
						intent.putExtra("saveDraft", true);
						setResult(RESULT_OK, intent);
					}else{
						setResult(RESULT_OK);
					}
					finish();//保存成功，关闭页面
				} else {
					showToast(msg, Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
			} finally {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * 页面数据初始化、填充
	 */
	private void initDefaultValue(){
		// Runs only when a mail map came in the extras; MailDetailTask fills fields later when a
		// mailId is given.
		if(mail != null){
			title = (String) mail.get("MAIL_TITLE");
			content = (String) mail.get("MAIL_CONTENT");
			switch(optType){
				case 2://重新发送
					title = "【转发】"+title;
					// A leading line break is added and the cursor is put at offset 0, so typing
					// starts above the quoted body.
					content = "<br/>"+content;
					contentEt.setText(Html.fromHtml(content));
					contentEt.requestFocus();
					contentEt.setSelection(0);	
					objectId = mail.get("OBJECT_ID").toString();
					// Attachments come from the static MailClient.fileList; the assignment shares
					// that list rather than copying it.
					if(MailClient.fileList != null && MailClient.fileList.size()>0) {
						fileList = MailClient.fileList;
						for(int i=0; i<fileList.size(); i++) {
							loadAttach(fileList.get(i));
						}
					}
					break;
				case 3://回复
					title = "【回复】"+title;
					// A reply goes to the original sender alone, stored as one contact with no
					// trailing comma.
					mainSendIds = (String) mail.get("ADDRESSER");
					mainRevicer = (String) mail.get("SEND_USER_NAME");
					mainSendET.setText(mainRevicer);
					Contact c = new Contact();
					c.setId(mainSendIds);
					c.setUserName(mainRevicer);
					MailClient.mainSendSel.put(mainSendIds, c);
					break;
				default:
					break;
			}
			titleEt.setText(title);
		}else{
			// With no mail given, whatever Cache.conUnitSel holds at creation becomes the main
			// recipients, joined with trailing commas, e.g. ids a and b give "a,b,".
			if(!Cache.conUnitSel.isEmpty()){
				this.mainSendIds = "";
				this.mainRevicer = "";
				MailClient.mainSendSel.putAll(Cache.conUnitSel);
				Iterator<String> it = MailClient.mainSendSel.keySet().iterator();
				while(it.hasNext()){
					String id = it.next();
					String name = MailClient.mainSendSel.get(id).getUserName();
					this.mainSendIds +=id+",";
					this.mainRevicer +=name+",";
				}
				this.mainSendET.setText(this.mainRevicer);
			}
		}
	}
	
	/**
	 * UI刷新
	 */
	private void updateUI(){
		// Draws the values copied into the fields; nothing is drawn unless a mail map is present.
		Map mail = this.mail;
		try {
			if(mail != null){
				titleEt.setText(title);
				contentEt.setText(Html.fromHtml(content));
				mainSendET.setText(mainRevicer);
				copySendET.setText(copyRevicer);
				if(fileList != null && fileList.size() > 0) {
					for(FileInfo file : fileList) {
						loadAttach(file);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 按钮点击处理
	 * 
	 * @param v
	 */
	public void forClick(View v) {
		switch (v.getId()) {
		case R.id.mail_add_btn_upload:
			// Opens the attachment context menu registered on filesLayout.
			filesLayout.performLongClick();
			break;
		case R.id.mail_add_btn_option:
			mailOption();
			break;
		case R.id.mail_add_btn_send:
			bIfSaveDraft = false;
			// A send requires a main recipient and a body; a draft save does not.
			save(true);
			break;
		case R.id.mail_add_btn_save:
			bIfSaveDraft = true;
			save(false);
			break;
		}
	}
	
	private void initTitle(){
		// The top bar title follows the mode; unknown values fall back to the new-mail title.
		switch(optType){
			case 2://重新发送
				initTopBar(getResources().getString(R.string.top_title_mail_add_resend));
				break;
			case 3://回复
				initTopBar(getResources().getString(R.string.top_title_mail_add_reply));
				break;
			case 4://草稿箱
				initTopBar(getResources().getString(R.string.top_title_mail_add_sendbox));
				break;
			default://新建
				initTopBar(getResources().getString(R.string.top_title_mail_add_new));
				break;
		}
		// The back button goes through leave, just as the system back key does.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
	}
	
	/**
	 * 邮件选项
	 */
	private void mailOption(){
		// Current option values are passed in and read back under REQUEST_CODE_OPTION.
		intent = new Intent(this, MailAddOptionActivity.class);
		intent.putExtra("isSave", isSave);
		intent.putExtra("isReceipt", isReceipt);
		intent.putExtra("mailStep", mailStep);
		startActivityForResult(intent, REQUEST_CODE_OPTION);
	}
	
	/**
	 * 选择主送人
	 * @param v
	 */
	public void mainSend(View v){
		// Cache.conUnitSel is the shared in/out buffer for ConUnitSelActivity: it is loaded with
		// the current choice here and read back on RESULT_OK.
		Cache.conUnitSel.clear();
		Cache.conUnitSel.putAll(MailClient.mainSendSel);
		intent = new Intent(this, ConUnitSelActivity.class);
		this.startActivityForResult(intent, REQUEST_CODE_MAIN);
	}
	
	/**
	 * 选择抄送人
	 * @param v
	 */
	public void copySend(View v){
		Cache.conUnitSel.clear();
		Cache.conUnitSel.putAll(MailClient.copySendSel);
		intent = new Intent(this, ConUnitSelActivity.class);
		this.startActivityForResult(intent, REQUEST_CODE_COPY);
	}
	
	/**
	 * 邮件保存
	 */
	private void save(boolean submit){
		// Title and body are read into state first; leave later compares the fields against these
		// values.
		title = titleEt.getText().toString().trim();
		content = contentEt.getText().toString().trim();
		// Stripping commas makes an id string of only commas, such as ",", count as no recipient.
		if(submit && (StringHelper.isBlank(mainSendIds) || StringHelper.isBlank(mainSendIds.replaceAll(",", "")))){
			copySendET.requestFocus();
			mainSendET.requestFocus();
			showToast("请选择邮件主送人!",2000);
		}else if(title == null || title.equals("")){
			contentEt.requestFocus();
			titleEt.requestFocus();
			titleEt.setError("邮件主题不能为空!");
		}else if(title.length()>128){
			contentEt.requestFocus();
			titleEt.requestFocus();
			titleEt.setError("邮件主题过长!");
		}else if(title.indexOf("<") != -1){
			contentEt.requestFocus();
			titleEt.requestFocus();
			titleEt.setSelection(title.indexOf("<"), title.indexOf("<")+1);
			titleEt.setError("请不要输入非法字符!");
		}else if(title.indexOf(">") != -1){
			contentEt.requestFocus();
			titleEt.requestFocus();
			titleEt.setSelection(title.indexOf(">"), title.indexOf(">")+1);
			titleEt.setError("请不要输入非法字符!");
		}else if(StringHelper.isBlank(content) && submit){
			titleEt.requestFocus();
			contentEt.requestFocus();
			contentEt.setError("请输入邮件正文!");
		}else{
			// Example: a draft saved as 302 and then sent has submit true and type not 301, so the
			// condition holds and the type becomes 301.
			if(mailType == null || mailType.equals("") || submit != "301".equals(mailType)){
		    	// Type follows the action: 301 send, 303 resave of a draft, 302 new draft;
		    	// it is set again whenever the action differs from the last save.
		    	mailType = submit?"301":optType==4?"303":"302";
		    }
		    if(submit){//提交成功后mailId置空，不认为是草稿箱
		    	this.mailId = "";
		    }
			// Any failed check above returns without starting the task.
			new MailSaveTask().execute("");
		}
	}

	// 当用户按下返回键时,若任一数据未提交,提醒用户是否需要放弃提交
	@Override
	public void onBackPressed() {
		leave();
	}
	
	private void leave(){
		boolean canLeave = true;
		// Once the type is 301, any non-empty title, body, recipient or attachment counts as
		// unsaved.
		if("301".equals(mailType)){
			if(!"".equals(title) || !"".equals(content) || !"".equals(mainSendIds) || !"".equals(copySendIds) || fileList.size()>0){
				canLeave = false;
			}
		}else{
			// Otherwise the fields are compared with the last loaded or saved values, and
			// recipient ids are compared with those loaded from the server.
			if(!mainSendIds.equals(mainSendET.getText().toString().trim()) || !orignalIds.equals(mainSendIds)
					|| !copySendIds.equals(copySendET.getText().toString().trim())
					|| !title.equals(titleEt.getText().toString().trim())
					|| !content.trim().equals(contentEt.getText().toString().trim())
					|| attachChanged){
				canLeave = false;
			}
		}
		if(canLeave){
			finish();
		}else{
			// The screen closes only when the user confirms; cancelling just dismisses the dialog.
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("提示");
			alert.setIcon(android.R.drawable.ic_menu_revert);
			alert.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?");
			alert.setButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					alert.dismiss();
					finish();
				}
			});
			alert.setButton2("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					alert.dismiss();
				}
			});
			alert.show();
		}
	}

	/**
	 * 长按附件布局显示菜单项
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are passed on as operType; item 4 does nothing when chosen.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}
	
	/**
	 * 菜单项选择处理
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cases 1 and 2 fall through to 3, so all three open FileUploadActivity and differ only in
		// operType.
		case 1:
			// 拍照
		case 2:
			// 照片	
		case 3:
			// 本地文件
			intent = new Intent(this, FileUploadActivity.class);
			intent.putExtra("operType", item.getItemId());
			// The current objectId is passed so new uploads join the same object; the upload
			// returns it in its result.
			intent.putExtra("objectId", objectId);
			intent.putExtra("uploadType", 1);
			startActivityForResult(intent, REQUEST_CODE_FILE);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 返回结果处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; a cancelled child screen leaves state unchanged.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == REQUEST_CODE_MAIN) {
				// The strings are reset and the map is refilled from the buffer before
				// InitSelPerson rebuilds the strings from it.
				this.mainSendIds = "";
				this.mainRevicer = "";
				MailClient.mainSendSel.clear();
				MailClient.mainSendSel.putAll(Cache.conUnitSel);
				new InitSelPerson().execute(new Boolean[]{true});
			}else if (requestCode == REQUEST_CODE_COPY) {
				this.copySendIds = "";
				this.copyRevicer = "";
				MailClient.copySendSel.clear();
				MailClient.copySendSel.putAll(Cache.conUnitSel);
				new InitSelPerson().execute(new Boolean[]{false});
			}else if(requestCode == REQUEST_CODE_OPTION){
				// The option results replace the previous values.
				isSave = data.getStringExtra("isSave");
				isReceipt = data.getStringExtra("isReceipt");
				mailStep = data.getStringExtra("mailStep");
			}else if(requestCode == REQUEST_CODE_FILE){
				// The returned objectId replaces the current one, and the new file is added to
				// fileList and drawn.
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				fileList.add(file);
				if(!"301".equals(mailType)){
					attachChanged = true;
				}
				loadAttach(file);
			}
		}
	}
	
	/**
	 * Joins the chosen contacts into id and name strings; a true argument means main recipients,
	 * false means copy recipients.
	 */
	private class InitSelPerson extends AsyncTask<Boolean,Integer,Integer>{
		StringBuffer ids;
		StringBuffer names;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The buffers are created fresh on the UI thread before each run.
			ids = new StringBuffer();
			names = new StringBuffer();
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			int result = 0;//0表示初始值，1表示设置成功，-1表示Cache中主送为空,2表示抄送设置成功，-2表示Cache中抄送人为空
			try {
				if(params[0]){
					if(!Cache.conUnitSel.isEmpty()){
						// Ids and names come from the same entries, so they stay paired even
						// though HashMap order is unspecified.
						for(Entry<String, Contact> c : MailClient.mainSendSel.entrySet()){
							ids.append(c.getKey()).append(",");
							names.append(c.getValue().getUserName()).append(",");
						}
						
						mainSendIds = ids.toString();
						mainRevicer = names.toString();
						
						// The trailing comma is dropped, e.g. "a,b," becomes "a,b"; the isEmpty
						// check ensures a comma is there.
						mainSendIds = mainSendIds.substring(0,mainSendIds.lastIndexOf(","));
						mainRevicer = mainRevicer.substring(0,mainRevicer.lastIndexOf(","));
						result = 1;
					}else{
						result = -1;
					}
				}else{
					if(!Cache.conUnitSel.isEmpty()){
						copySendIds = "";
						copyRevicer = "";
						MailClient.copySendSel.clear();
						MailClient.copySendSel.putAll(Cache.conUnitSel);
						for(Entry<String, Contact> c : MailClient.copySendSel.entrySet()){
							ids.append(c.getKey()).append(",");
							names.append(c.getValue().getUserName()).append(",");
						}
						copySendIds = ids.toString();
						copyRevicer = names.toString();
						
						copySendIds = copySendIds.substring(0,copySendIds.lastIndexOf(","));
						copyRevicer = copyRevicer.substring(0,copyRevicer.lastIndexOf(","));
						result = 2;
					}else{
						result = -2;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Codes 1 and 2 show the names and clear any error; -1 and -2 clear that whole
			// selection; 0, which follows an exception, changes nothing.
			switch(result){
				case 1:
					mainSendET.setText(mainRevicer);
					mainSendET.setError(null);
					break;
				case 2:
					copySendET.setText(copyRevicer);
					copySendET.setError(null);
					break;
				case -1:
					mainSendIds = "";
					mainRevicer = "";
					MailClient.mainSendSel.clear();
					mainSendET.setText("");
					break;
				case -2:
					copySendIds = "";
					copyRevicer = "";
					MailClient.copySendSel.clear();
					copySendET.setText("");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 加载附件
	 * 
	 * @param file
	 */
	private void loadAttach(FileInfo file) {
		// Every row after the first is preceded by a separator, so the children alternate row,
		// separator, row.
		if(filesLayout.getChildCount() > 0){
			View separator = new View(this);
			separator.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
			// The margins are set on the shared layout params LP_FW_1_H before use.
			LP_FW_1_H.setMargins(0, 10, 0, 10);
			separator.setTag(pos++ +"");
			filesLayout.addView(separator,LP_FW_1_H);
		}
		LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.list_item_file_edit, null);
		fileIcon = (ImageView) view.findViewById(R.id.iv_icon);
		fileNameTv = (TextView)view.findViewById(R.id.tv_title);
		fileNameTv.setTag(file);
		fileNameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening or downloading is offered only in resend mode or for a mail loaded by
				// id; otherwise a tap does nothing.
				if(optType == 2 || (mailId != null && !mailId.equals(""))) {
					final FileInfo fi = (FileInfo) v.getTag();
					// A size of "0.00KB" is treated as a broken file and is not opened.
					if(fi.getFileSize().equals("0.00KB")){
						Toast.makeText(MailAddActivity.this, "该文件已损坏，不能打开！", Toast.LENGTH_LONG).show();
					}else{
						Intent intent2 = new Intent(MailAddActivity.this, FileDownloadActivity.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						new AlertDialog.Builder(MailAddActivity.this)
				         .setTitle("提示")
				         .setIcon(R.drawable.icon_attachment)
				         .setMessage("请选择文件操作类型：")
				         .setPositiveButton("打开", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog,int whichButton){
				                 dialog.dismiss();
				                 Intent intent = new Intent(MailAddActivity.this, FileDownloadActivity.class);
				         		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				         		 intent.putExtra("fileId", fi.getFileId());
				         		 intent.putExtra("fileName", fi.getFileName());
				         		 intent.putExtra("isOpen", true);
				         		 intent.putExtra("downloadType", fi.getFileType());
				         		 MailAddActivity.this.startActivity(intent);
				             }
				         })
				         .setNegativeButton("下载", new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog,int whichButton){
				            	 dialog.dismiss();
				                 Intent intent = new Intent(MailAddActivity.this, FileDownloadActivity.class);
				         		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				         		 intent.putExtra("fileId", fi.getFileId());
				         		 intent.putExtra("fileName", fi.getFileName());
				         		 intent.putExtra("isOpen", false);
				         		 intent.putExtra("downloadType", fi.getFileType());
				         		 MailAddActivity.this.startActivity(intent);
				             }
				        })
				        .show();
					}
				}
			}
		});
		fileDeleteBtn = (ImageView) view.findViewById(R.id.iv_delete);
		String displayName = "";
		// The size is shown in green after the name.
		displayName = file.getFileName()+" <font color='green'>("+file.getFileSize()+")</span>";
		fileNameTv.setText(Html.fromHtml(displayName));
		fileDeleteBtn.setTag(file);
		fileDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		// The extension picks the icon; a name without a dot gets an empty extension.
		int dot = file.getFileName().lastIndexOf(".");
		// The extension keeps its dot and is lower-cased, e.g. "Report.PDF" gives ".pdf".
		String ext = dot < 0 ? "" : file.getFileName().substring(dot, file.getFileName().length()).toLowerCase();
		int resid = AndroidHelper.getTypePic(ext);
		fileIcon.setBackgroundResource(resid);
		view.setTag(pos++ +"");
		filesLayout.addView(view,LP_FW);
		filesLayout.setVisibility(View.VISIBLE);
		// Scrolls toward the screen position of the new row.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		scrollView.scrollTo(location[0], location[1]);
	}

	/**
	 * 删除操作确认对话框
	 * 
	 * @param v
	 */
	private void confirmDelete(final View v) {
		// The FileInfo comes from the tag set on the delete button in loadAttach.
		final FileInfo file = (FileInfo) v.getTag();
		new AlertDialog.Builder(MailAddActivity.this)
				.setTitle("提示").setIcon(R.drawable.icon_attachment)
				.setMessage(
						"您确定要删除该文件(" + file.getFileName().toString()
								+ ")吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// DeleteFileTask runs with the file id; its result handler is
								// overridden here, and a passed exception is rethrown so the catch
								// shows the failure toast.
								new DeleteFileTask() {
									protected void onPostExecute(Exception error) {
										try{
											if (error != null) {
												throw error;
											}
											// The server is called in the background; the row is
											// removed only if the server reports success.
											if(resInfo != null && resInfo.getSuccess()==0) {
												removeAttach(file, v);
												MailAddActivity.this.showToast("删除附件成功!",Toast.LENGTH_SHORT);
												if(!"301".equals(mailType)){
													attachChanged = true;
												}
											}else{
												MailAddActivity.this.showToast(resInfo.getMsg(),Toast.LENGTH_SHORT);
											}
										}catch(Exception e){
											e.printStackTrace();
											MailAddActivity.this.showToast("删除附件失败!"+e.getMessage(),Toast.LENGTH_SHORT);
										}
									}
								}.execute(file.getFileId());
							}
						})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog.
						return;
					}
				}).show();
	}

	/**
	 * 删除附件
	 */
	private void removeAttach(FileInfo file, View view) {
		try{
			// A separator exists only when more than one child is present, e.g. with row0,
			// separator, row1, deleting either row removes the separator at index 1.
			if (filesLayout.getChildCount() > 1) {
				// The separator above an attachment sits at the row's child index minus one, so
				// p - 1 removes it; the first attachment (index 0) has no separator before it, so
				// the one after it, at child index 1, is removed instead.
				int p = filesLayout.indexOfChild((View) view.getParent());
				filesLayout.removeView(filesLayout.getChildAt(p>0 ? p - 1 : 1));
				// pos is lowered once for each view removed: here for the separator, below for the
				// row.
				pos--;
			}
			if(fileList != null && fileList.size() > 0) {
				fileList.remove(file);
			}
			// Removing the last attachment resets objectId and hides the list, so the next upload
			// starts without an object.
			if(fileList != null && fileList.size() == 0) {
				objectId = "";
				filesLayout.setVisibility(View.GONE);
			}
			// The row is the delete button's parent and is removed by reference, so the index
			// shift from removing the separator does not matter.
			filesLayout.removeView((View) view.getParent());
			pos--;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
