/*
 * Composes, edits, saves, sends and deletes an outgoing mail. onCreate reads the launch extras,
 * resets the shared recipient maps in MailClient, builds the form and prefills it for forward or
 * reply; when a mail id is given, MailDetailTask loads the stored mail and updateUI fills the
 * form. The recipient pickers, the option screen and file upload run as child activities, and
 * their results return through onActivityResult, told apart by request code. save checks the form
 * and starts MailSaveTask, which wraps each recipient in angle brackets before calling
 * OutMailClient.saveMail. The recipient selections live in the static MailClient.mainSendSel and
 * copySendSel and in Cache.conUnitSel, and onDestroy clears all three.
 */
package com.bribetor.ydjw.activity.outMail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.MailClient;
import com.bribetor.ydjw.client.OutMailClient;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Form screen for an outgoing mail; every server call runs in an AsyncTask and reports back
 * through the inherited progressDialog, resInfo and showToast.
 */
public class OutMailAddActivity extends BaseActivity {
	
	private TextView mailChooseBtn; 
	private TextView fileUploadBtn;
	private LinearLayout sendMailBtn;
	private LinearLayout saveMailBtn;
	private LinearLayout delMailBtn;
	private EditText titleEt;//标题
	private EditText contentEt;//内容
	private EditText mainSendET;//主送人
	private EditText copySendET;//抄送人
	/**
	 * Error text set inside doInBackground by each task and shown by its onPostExecute on failure.
	 */
	private String msg = "";
	/**
	 * Empty or null for a new mail; a non-blank value shows the delete button and triggers
	 * MailDetailTask.
	 */
	private String mailId = "";
	/**
	 * Sent to FileUploadActivity and to saveMail; filled from an upload result or from
	 * MAIL_OUTBOX_ID, and reset to "" when the last attachment is removed.
	 */
	private String objectId = "";//附件ID
	/**
	 * Only the value "CN" changes behaviour: it keeps mailId on send and makes a successful save
	 * return RESULT_OK.
	 */
	private String mailBox;
	/**
	 * Read from the "opt" extra with default 1; 2, 3 and 4 pick the top bar title, 2 and 3 prefill
	 * the form, and 4 picks mailType "303" on a plain save.
	 */
	private int optType;
	/**
	 * Starts as the "mail" extra and is replaced by the server data once MailDetailTask succeeds.
	 */
	private Map mail;
	/**
	 * title, content and the four recipient strings act as the last known state; leave() compares
	 * the form against them to decide whether to ask before closing.
	 */
	private String title = "";
	private String content = "";
	private String mainSendIds = "";
	private String mainRevicer = "";
	private String copySendIds = "";
	private String copyRevicer = "";
	private LayoutInflater mInflater;
	private LinearLayout filesLayout;
	private ImageView fileIcon , fileDeleteBtn;
	private TextView fileNameTv ;
	/**
	 * Set only after MailDetailTask succeeds; delete() does nothing until then.
	 */
	private Boolean loaded = false;
	/**
	 * Assigned by the first save only and kept for later saves; it picks the success message and
	 * the rules in leave().
	 */
	private String mailType;
	/**
	 * Reset to "00B" on each save and switched to "00A" when the mail is sent.
	 */
	private String sendType = "00B" ; //发送标示
	/**
	 * Marks attachment changes, but only while mailType is not "301"; leave() reads it.
	 */
	private Boolean attachChanged = false;
	/**
	 * Attachments in display order; in the forward case it becomes the same list object as
	 * MailClient.fileList.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private String accountId = "";
	//选择邮件来源（个人、单位）（主送人）
	final private int REQUEST_CODE_MAIN = 1001;
	//选择邮件来源（个人、单位）（抄送人）
	final private int REQUEST_CODE_COPY = 1002;
	//邮件选项
	final private int REQUEST_CODE_OPTION = 1003;
	//文件上传
	final private int REQUEST_CODE_FILE = 1005;
	/**
	 * Sent to and returned from the option screen, but MailSaveTask overwrites it with "00A"
	 * before calling saveMail.
	 */
	private String mailStep = "3";
	private String isSave = "1" ;//是否保存至已发箱
	private String isReceipt = "0" ;//是否要求回执
	/**
	 * The field has the same name as its class, so OutMailClient.saveMail and the other calls in
	 * this file go through this instance, because Java picks the variable over the type.
	 */
	private OutMailClient OutMailClient = new OutMailClient();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The bundle is used right away on the next lines, so the activity expects to be started
		// with extras.
		bundle = getIntent().getExtras();
		mailId = getIntent().getStringExtra("mailId");
		mailBox = getIntent().getStringExtra("mailbox");
		accountId = bundle.getString("MAIL_ACCOUNT_ID");
		setContentView(R.layout.mail_out_add);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		optType = getIntent().getIntExtra("opt", 1);
		if(bundle!=null){
			mail = (Map) bundle.getSerializable("mail");
		}
		// New maps so selections from an earlier compose screen do not carry into this one.
		MailClient.mainSendSel = new HashMap<String, Contact>();
		MailClient.copySendSel = new HashMap<String, Contact>();
		// initLayout must run first because initDefaultValue writes into the views it looks up.
		initLayout();
		initDefaultValue();
		// Editing a saved mail: the server copy is fetched in the background and updateUI fills
		// the form when it arrives.
		if(mailId!=null && !mailId.equals("")){//如果ID不为空，说明是编辑已保存邮件，就去查一下数据库相关的邮件信息
			new MailDetailTask().execute("");
		}
	}
	@Override
    protected void onDestroy() {
		// Cache.conUnitSel may point at one of the MailClient maps after a picker was opened, so
		// the same map can be cleared twice, which has no further effect.
		super.onDestroy();
		MailClient.mainSendSel.clear();
		MailClient.copySendSel.clear();
		Cache.conUnitSel.clear();
	}
	private void initTitle(){
		// opt 2, 3 and 4 each get their own title string; any other value, including the default
		// 1, gets the new-mail title.
		switch (optType) {
		case 2:
			initTopBar(getResources().getString(R.string.top_title_mail_add_resend));
			break;
		case 3:
			initTopBar(getResources().getString(R.string.top_title_mail_add_reply));
			break;
		case 4:
			initTopBar(getResources().getString(R.string.top_title_mail_add_sendbox));
			break;
		default:
			initTopBar(getResources().getString(R.string.top_title_mail_add_new));
			break;
		}
		//左上角返回按钮与返回键一样，先确认再离开
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				leave() ;
			}
		});
	}
	private void initLayout(){
		initTitle();
		// The inflater is kept for loadAttach, which builds one row per attachment.
		mInflater = LayoutInflater.from(this); 
		titleEt = (EditText)this.findViewById(R.id.mail_add_title);
		contentEt = (EditText)this.findViewById(R.id.mail_add_content);
		mainSendET = (EditText)this.findViewById(R.id.mail_add_main_receiver);
		copySendET = (EditText)this.findViewById(R.id.mail_add_copy_receiver);
		// The recipient fields keep a hidden cursor; they show names chosen through the picker
		// screens.
		mainSendET.setCursorVisible(false);// 设置光标不可见
		copySendET.setCursorVisible(false);// 设置光标不可见
		fileUploadBtn = (TextView)this.findViewById(R.id.mail_add_btn_upload);
		// A long click on the file list opens the context menu registered at the end of this
		// method, so this button shows the upload choices.
		fileUploadBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				filesLayout.performLongClick();
			}
		});
		mailChooseBtn = (TextView)this.findViewById(R.id.mail_add_btn_option);
		mailChooseBtn.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {
				mailOption() ;
			 }
		});
		sendMailBtn = (LinearLayout)this.findViewById(R.id.mail_add_btn_send);
		sendMailBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				save(true);
			}
		});
		saveMailBtn = (LinearLayout)this.findViewById(R.id.mail_add_btn_save);
		saveMailBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				save(false);
			}
		});
		// Only a mail that already exists can be deleted, so the delete button stays hidden for
		// new mail.
		if(StringHelper.isNotBlank(mailId)){
			delMailBtn = (LinearLayout)this.findViewById(R.id.mail_view_delete);
			delMailBtn.setVisibility(View.VISIBLE);
			delMailBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					delete();
				}
			});
		}
		//文件列表的布局
		filesLayout = (LinearLayout) this.findViewById(R.id.layout_file_list) ;
		//允许文件列表布局长按，触发长按事件
		registerForContextMenu(filesLayout);
	}
	private void initDefaultValue(){
		// Only a mail map passed in the extras is used here; for a plain new mail nothing is
		// prefilled.
		if(mail != null){
			//当为转发、回复时，根据传进来的MAP赋值标题、内容、接收人、附件列表
			String addSub = "";
			title = (String) mail.get("MESSAGE_SUBJECT");
			content = (String) mail.get("MESSAGE_CONTENT");
			switch (optType) {
				case 2:
					addSub = "【转发】";
					// Forward example: subject "Plan" becomes "【转发】Plan", and the body gets a
					// leading line break with the cursor placed before it so the user types above
					// the quoted text.
					title = addSub + title;
					content = "<br/>" + content  ;
					contentEt.setText(Html.fromHtml(content));
					contentEt.requestFocus();
					contentEt.setSelection(0);
					// The forwarded attachments come from MailClient.fileList, filled by another
					// screen, and each gets a row.
					if(MailClient.fileList != null && MailClient.fileList.size() > 0){
						this.fileList = MailClient.fileList ;
						for(int i = 0 ; i < fileList.size() ; i++){
							loadAttach(fileList.get(i));
						}
					}
					break;
				case 3:
					addSub = "【回复】";
					title = addSub + title;
					// Reply: the original sender's text becomes the main recipient, stored in
					// mainSendSel under the key "" because no id is known here.
					this.mainSendIds = "";
					this.mainRevicer = (String) mail.get("MESSAGE_FROM");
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
		}
	}
	/**
	 * Runs after MailDetailTask has set the fields and fileList, and copies them into the views;
	 * errors are only printed so a bad record does not close the screen.
	 */
	private void updateUI(){
		Map mail = this.mail ;
		try {
			if(mail != null){
				
				titleEt.setText(title);
				contentEt.setText(Html.fromHtml(content));				
				mainSendET.setText(mainRevicer);
				copySendET.setText(copyRevicer);
				if(fileList!=null && fileList.size()>0){
					for(FileInfo file : fileList){
						loadAttach(file) ;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/****
	 * 删除
	 * *****/
	private void delete(){
		// The confirmation dialog is offered only after the stored mail has loaded, because
		// MailDeleteTask needs a valid mailId.
		if(this.loaded){
			new AlertDialog.Builder(this).setTitle("提示").setMessage("你确认要删除吗？").setPositiveButton("确认", new
					DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new MailDeleteTask().execute("");
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();//一定要调用这个show()方法
		}
	}
	/****
	 * 页面控件事件
	 * *****/
	public void forClick(View v){
		// Gives the same actions as the listeners set in initLayout, for views that name this
		// method as their click handler.
		switch(v.getId()){
			case R.id.mail_add_btn_upload:
				this.filesLayout.performLongClick();
				break ;
			case R.id.mail_add_btn_option:
				mailOption() ;
				break ;
			case R.id.mail_add_btn_send:
				save(true);
				break ;
			case R.id.mail_add_btn_save:
				save(false);
				break ;
		}
	}
	
	
	/**
	 * 邮件选项 
	 * */ 
	private void mailOption(){
		//跳转到邮件选项页面
		intent = new Intent(OutMailAddActivity.this, OutMailAddOptionActivity.class);
		// The current options go to the option screen, and the chosen values come back under
		// REQUEST_CODE_OPTION.
		intent.putExtra("isSave", isSave);
		intent.putExtra("isReceipt", isReceipt);
		intent.putExtra("mailStep", mailStep);
		
		startActivityForResult(intent, REQUEST_CODE_OPTION);
	}
	/****
	 * 选择邮件来源（个人、单位）（主送人）
	 * *****/
	public void mainSend(View v){
		// The picker works on Cache.conUnitSel, so pointing it at the current main selection makes
		// the picker start from the contacts chosen so far.
		Cache.conUnitSel = MailClient.mainSendSel ;
		intent = new Intent(OutMailAddActivity.this , ConUnitSelActivity.class);
		startActivityForResult(intent , REQUEST_CODE_MAIN);
	}
	/****
	 * 选择邮件来源（个人、单位）（抄送人）
	 * *****/
	public void copySend(View v){
		// Same as mainSend but for the copy recipients, with its own map and request code.
		Cache.conUnitSel = MailClient.copySendSel ;
		intent = new Intent(OutMailAddActivity.this , ConUnitSelActivity.class);
		startActivityForResult(intent , REQUEST_CODE_COPY);
	}
	/****
	 * 保存邮件
	 * *****/
	private void save(boolean submit){
		
		 // The trimmed form text replaces the stored snapshot before any check, so leave()
		 // afterwards compares against what was just submitted.
		 title = titleEt.getText().toString().trim();//主题
		 content = contentEt.getText().toString().trim();//正文
		 if(title == null || title.equals("")){
			 titleEt.requestFocus() ;
			 titleEt.setError("邮件主题不能为空！");
			 return ;
		 } else if(title.length() > 128){
			 titleEt.requestFocus() ;
			 titleEt.setError("邮件主题过长！");
			 return ;
		 } else if(title.indexOf("<") > -1 || title.indexOf(">") > -1 ){//主题不能含有特殊字符< >
			 titleEt.requestFocus() ;
			 titleEt.setError("请不要输入非法字符！");
			 return ;
		 }
		 //获取主送人ID和文字
		 this.mainSendIds = mainSendET.getText().toString().trim() ;
		 //获取抄送人ID和文字
		 this.copySendIds = copySendET.getText().toString().trim() ;
		 this.sendType = "00B" ;
		 // Sending also needs a body and a main recipient; a plain save needs only a subject.
		 if(submit){
			 this.sendType = "00A" ;
			 if(StringHelper.isBlank(content)){
				 contentEt.requestFocus() ;
				 contentEt.setError("请输入邮件正文！");
				 return ;
			 }
			 if(mainSendIds == null || mainSendIds.equals("")){
				 mainSendET.requestFocus() ;
				 mainSendET.setError("请输入邮件主送人！");
				 return ;
			 }
		 }
		 // Only the first save picks the type: send gives "301", a save with opt 4 gives "303",
		 // and any other save gives "302".
		 if(mailType == null || mailType.equals("")){
			 mailType = submit ? "301" : (optType == 4 ? "303" : "302") ;
		 }
		 new MailSaveTask().execute("") ;
	}	
	/****
	 * 返回按钮
	 * *****/
	public void onBackPressed() {
		leave() ;
	}
	private void leave(){
		boolean canLeave = true ;
		// For a mail already sent once ("301"), any non-empty field or attachment asks for
		// confirmation; otherwise the form is compared with the last snapshot and the attachment
		// flag.
		if("301".equals(this.mailType))
		{
			if(!"".equals(title) || !"".equals(content) || !"".equals(mainSendIds) || !"".equals(copySendIds) || fileList.size() > 0)
			{
				canLeave = false ;
			}
		}
		else
		{
			if(!mainSendIds.equals(mainSendET.getText().toString().trim()) 
				|| !copySendIds.equals(copySendET.getText().toString().trim())
				|| !title.equals(titleEt.getText().toString().trim())
				|| !content.trim().equals(contentEt.getText().toString().trim())
				|| (attachChanged)
			){
				canLeave = false ;
			}
		}
		
		if(canLeave)
			finish() ;
		else
		{
			// The confirm button closes the screen and throws away the typed data; cancel just
			// closes the dialog.
			final AlertDialog  alert = new AlertDialog.Builder(this).create();
			alert.setTitle("提示");
			alert.setIcon(android.R.drawable.ic_menu_revert);//手机内置的图片
			alert.setMessage("离开后您填写的数据将会丢弃，您确定要离开吗?");  	
			alert.setButton("确定",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				    alert.dismiss();
					finish() ;
				}    		  			  
			});
			
			alert.setButton2("取消",  new DialogInterface.OnClickListener() {	  			  
				public void onClick(DialogInterface dialog, int whichButton) {
				    alert.dismiss();
				}	  			  
			});    		 
			alert.show(); 
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items 1 to 3 open FileUploadActivity with their id as the upload mode; item 4 only
		// closes the menu.
		menu.add(0, 1, 1, "手机拍照");
		menu.add(0, 2, 1, "本机相册");
		menu.add(0, 3, 2, "选择本地文件");
		menu.add(0, 4, 3, "取消");
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 1:				
			case 2:
			case 3:
				// The current objectId goes along so new uploads join the same attachment group,
				// and the reply comes back under REQUEST_CODE_FILE.
				intent = new Intent(this, FileUploadActivity.class);
				intent.putExtra("operType",  item.getItemId());
				intent.putExtra("objectId", objectId);
				intent.putExtra("uploadType", 1);
				startActivityForResult(intent , REQUEST_CODE_FILE);
				break;
			case 4:				
			default:
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; cancelled child screens change nothing.
		if(resultCode == -1){
			if(requestCode == REQUEST_CODE_MAIN){
				//主送人选择
				if(!Cache.conUnitSel.isEmpty()){
					this.mainSendIds = "";
					this.mainRevicer = "";
					MailClient.mainSendSel = Cache.conUnitSel ;
					Iterator<String> it = MailClient.mainSendSel.keySet().iterator();
			        while (it.hasNext()) {
			            String id = it.next();
			            String name = MailClient.mainSendSel.get(id).getUserName();
			            this.mainSendIds += id + ",";
			            this.mainRevicer += name + ","; 
			        }
					mainSendET.setText(this.mainRevicer);
					// Focus moves to the copy field as the next thing to fill.
					copySendET.requestFocus() ;
				}
			}else if(requestCode == REQUEST_CODE_COPY){
				//抄送人选择
				if(!Cache.conUnitSel.isEmpty()){
					this.copySendIds = "";
					this.copyRevicer = "";
					MailClient.copySendSel = Cache.conUnitSel ;
					Iterator<String> it = MailClient.copySendSel.keySet().iterator();
			        while (it.hasNext()) {
			            String id = it.next();
			            String name = MailClient.copySendSel.get(id).getUserName();
			            this.copySendIds += id + ",";
			            this.copyRevicer += name + ",";
			        }
			        copySendET.setText(this.copyRevicer);
				}
			}else if(requestCode == REQUEST_CODE_OPTION){
				//邮件选项选择
				isSave = data.getStringExtra("isSave") ;
				isReceipt = data.getStringExtra("isReceipt") ;
				mailStep = data.getStringExtra("mailStep");
			}else if(requestCode == REQUEST_CODE_FILE){
				//文件上传返回
				objectId = data.getStringExtra("objectId");
				FileInfo file = (FileInfo) data.getSerializableExtra("fileInfo");
				fileList.add(file);
				if(!"301".equals(mailType))
					attachChanged = true ;
				loadAttach(file);
			}
			
		}
	}
	private void loadAttach(FileInfo file){
		// Each attachment gets its own inflated row; the delete icon carries the FileInfo as its
		// tag so confirmDelete knows which file to remove.
		LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.list_item_file_edit, null);
		fileIcon = (ImageView)view.findViewById(R.id.iv_icon);
		fileNameTv = (TextView)view.findViewById(R.id.tv_title);
		fileDeleteBtn = (ImageView)view.findViewById(R.id.iv_delete);
		// The size is shown in green after the name, through Html.fromHtml.
		String displayName = file.getFileName()+" <font color='green'>("+file.getFileSize()+")</span>";
		fileNameTv.setText(Html.fromHtml(displayName));
		fileDeleteBtn.setTag(file);
		fileDeleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		//没有扩展名的文件按空扩展名取图标
		int dotIndex = file.getFileName().lastIndexOf(".");
		// The extension includes the dot and is lower-cased: "Report.PDF" gives ".pdf", while
		// "README" gives "" and so the icon for no extension.
		String ext = dotIndex > -1 ? file.getFileName().substring(dotIndex, (file.getFileName().length())).toLowerCase() : "";
		int resid = AndroidHelper.getTypePic(ext);
		fileIcon.setBackgroundResource(resid);
		// The row is added at full width and the list is made visible, since it may have been
		// hidden when the last file was removed.
		filesLayout.addView(view, LP_FW);
		filesLayout.setVisibility(View.VISIBLE);
	}
	
	/****
	 * 从服务器删除附件
	 * *****/
	private void confirmDelete(final View v){
		// The tag set in loadAttach holds the file to delete; the view itself is the delete icon,
		// passed on to removeAttach.
		final FileInfo file =(FileInfo) v.getTag();
		new AlertDialog.Builder(this).setTitle("提示").setIcon(R.drawable.icon_attachment)
				.setMessage("您确定要删除该文件(" + file.getFileName().toString() + ")吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new DeleteFileTask() {
							protected void onPostExecute(Exception error) {
								try {
									// A background error is rethrown so the catch below shows it
									// as a failure toast.
									if (error != null) {
										throw error;
									}
									// The server delete runs in the background. The local row is
									// removed only when the server reports success (0).
									if (resInfo != null && resInfo.getSuccess()== 0) {
										removeAttach(file,v);
										showToast("附件删除成功", Toast.LENGTH_SHORT);
										if(!"301".equals(mailType))
											attachChanged = true ;
									} else {
										showToast(resInfo.getMsg(), Toast.LENGTH_SHORT);
									}
								} catch (Exception e) {
									e.printStackTrace();
									showToast("附件删除失败"+e.getMessage(), Toast.LENGTH_SHORT);
								}
							}
						}.execute(file.getFileId());
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	/****
	 * 从列表删除附件
	 * *****/
	private void removeAttach(FileInfo file,View view){
		// Removes the file from the list and the delete icon's parent row from the layout; when
		// the list becomes empty, objectId is cleared and the list is hidden.
		try {
			if(fileList!=null && fileList.size()>0)
				fileList.remove(file);
			if(fileList!=null && fileList.size()==0){
				objectId = "";
				filesLayout.setVisibility(View.GONE);
			}
			filesLayout.removeView((View)view.getParent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/****
	 * 删除邮件
	 * *****/
	private class MailDeleteTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Shows a progress dialog, deletes the mail by id in the background, and on success
		 * returns RESULT_OK and closes the screen; the finally block always dismisses the dialog.
		 */
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(OutMailAddActivity.this,
					"请稍候...", "邮件删除中...", true);
		}
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = null;
				// Only a success value of 0 counts; any other reply leaves its message in msg for
				// onPostExecute.
				resInfo = OutMailClient.deleteMail(mailId, "");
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
					showToast("邮件删除成功", 2000);
					setResult(RESULT_OK);
					finish();
				}else{ 
					showToast(msg, 2000);
				}
			} catch (Exception e) {
				showToast(e.getMessage(), 2000);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	/****
	 * 获取邮件
	 * *****/
	private class MailDetailTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Fetches the stored mail by id in the background and replaces the mail map; onPostExecute
		 * turns the data into form fields, recipient maps and attachments, or closes the screen on
		 * failure.
		 */
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(OutMailAddActivity.this,
					"请稍候...", "邮件数据获取中...", true);
		}
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = OutMailClient.getMailOutView(mailId) ;						
				if (resInfo != null && resInfo.getSuccess() == 0) {
					mail = resInfo.getData();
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
					title = (String) mail.get("MESSAGE_SUBJECT");
					content = (String) mail.get("MESSAGE_CONTENT");
					// Ids and names both come from the same ADDRESSES string, so each contact
					// built below has the same token as id and name: "a,b" gives contacts a/a and
					// b/b.
					mainSendIds = (String) mail.get("ADDRESSES");
					mainRevicer = (String) mail.get("ADDRESSES");
					copySendIds = (String) mail.get("COPY_PERSON");
					copyRevicer = (String) mail.get("COPY_PERSON");
					// The option values are reset to their defaults because this data does not
					// include them.
					mailStep = "3";
					isReceipt = "0";
					objectId = (String) mail.get("MAIL_OUTBOX_ID") ;
					String [] mids = mainSendIds.split(",");
					String [] mNames = mainRevicer.split(",");
					
					for(int i = 0 ; i < mids.length ; i++){
						mids[i] = mids[i].replaceAll(",", "");
						if(!StringHelper.isBlank(mids[i]))
						{
							Contact c = new Contact();
							c.setId(mids[i]);
							c.setUserName(mNames[i]);
							MailClient.mainSendSel.put(mids[i], c);
						}
					}
					String [] cids = copySendIds.split(",");
					String [] cNames = copyRevicer.split(",");
					for(int i = 0 ; i < cids.length ; i++){
						cids[i] = cids[i].replaceAll(",", "");
						if(!StringHelper.isBlank(cids[i]))
						{
							Contact c = new Contact();
							c.setId(cids[i]);
							c.setUserName(cNames[i]);
							MailClient.copySendSel.put(cids[i], c);
						}
					}
					// Each attachment record becomes a FileInfo in fileList; updateUI then draws
					// the rows.
					List<Map<String, String>> ls = resInfo.getList("MAIL_OUTBOX_FILE_LIST");
					if (ls != null && ls.size() > 0) {
						FileInfo fileInfo ;
						for(int i = 0 ; i < ls.size() ; i++){
							fileInfo = new FileInfo();
							fileInfo.setFileId(ls.get(i).get("FILE_ID"));
							fileInfo.setFileName(ls.get(i).get("FILE_NAME"));
							fileInfo.setFileType(ls.get(i).get("FILE_TYPE"));
							fileInfo.setFileSize(ls.get(i).get("FILE_SIZE"));
							fileList.add(fileInfo) ;
						} 
					}
					// loaded must be set before the user can delete, so it is set here, just
					// before the form is filled.
					loaded = true ;
					updateUI();
				}else{
					showToast(msg, 2000);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(), 2000);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
	/****
	 * 邮件保存
	 * *****/
	private class MailSaveTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Shows a progress dialog, formats the recipients, calls saveMail and, on success, opens
		 * the outbox list and closes this screen.
		 */
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(OutMailAddActivity.this, "请稍候...", "邮件提交中...");
		}
		protected Boolean doInBackground(String... params) {
			try {
				// Each comma-separated recipient loses any angle brackets and is wrapped again:
				// "x,<y>" becomes "<x>,<y>", and "a,b," becomes "<a>,<b>" because split drops the
				// trailing empty part; one value "x" becomes "<x>".
				if(mainSendIds.indexOf(",")>-1){
					String mainSendId[] = mainSendIds.split(",");
					String temp="";
					for(int i=0;i<mainSendId.length;i++){
						mainSendId[i] = mainSendId[i].replace("<", "");
						mainSendId[i] = mainSendId[i].replace(">", "");
						temp = temp + "<" +mainSendId[i] + ">,";
					}
					temp = temp.substring(0,temp.length()-1);
					mainSendIds = temp;
				}else{
					mainSendIds = mainSendIds.replace("<", "");
					mainSendIds = mainSendIds.replace(">", "");
					mainSendIds = "<" +mainSendIds + ">";
				}
				// Copy recipients are formatted the same way, but only when some are given;
				// otherwise the empty string is sent as it is.
				if(StringHelper.isNotBlank(copySendIds)){
					if(copySendIds.indexOf(",")>-1){
						String copySendId[] = copySendIds.split(",");
						String temp="";
						for(int i=0;i<copySendId.length;i++){
							copySendId[i] = copySendId[i].replace("<", "");
							copySendId[i] = copySendId[i].replace(">", "");
							temp = temp + "<" +copySendId[i] + ">,";
						}
						temp = temp.substring(0,temp.length()-1);
						copySendIds = temp;
					}else{
						copySendIds = copySendIds.replace("<", "");
						copySendIds = copySendIds.replace(">", "");
						copySendIds = "<" +copySendIds + ">";
					}
				}
				// Whatever the option screen chose, the step sent to the server is always "00A".
				mailStep = "00A";
				// Outside the "CN" box, sending clears mailId so the server gets no id, while a
				// plain save keeps the id.
				if(!"CN".equals(mailBox)){
					mailId= "00A".equals(sendType)?"":mailId ;
				}
				resInfo = OutMailClient.saveMail(mailId, accountId, objectId, mainSendIds, copySendIds, mailStep, title, content, sendType,isReceipt);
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
					// The success text depends on mailType: "301" shows the sent message, and
					// every other type shows the saved message.
					msg = mailType.equals("301") ? "发送成功！" : "保存成功！";
					showToast(msg, Toast.LENGTH_SHORT);
				}else{
					showToast(msg, Toast.LENGTH_SHORT);
					return;
				} 
				// Only the "CN" box gets RESULT_OK. After a successful send or save, the
				// list screen is opened again and this screen closes.
				if(mailBox!=null && mailBox.equals("CN")){
					setResult(RESULT_OK);
				}
				Intent intent = new Intent(OutMailAddActivity.this, OutMailListActivity.class);
				intent.putExtra("MAIL_ACCOUNT_ID", accountId);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}
}
