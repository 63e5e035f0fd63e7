/*
 * Shows one collaboration document for a task, lets the user fill its form fields, attachments and
 * sign opinions, and submits the task to the next workflow step. onCreate checks the intent extras
 * and starts DocDetailTask, which loads the detail in the background and fills the shared fields;
 * its onPostExecute calls updateUI, which builds one widget per form field through
 * setDynamicWidget. Submitting goes btn_ok, then submit, then either a confirm dialog or a
 * selection screen, and ends in DocDealTask, which reads widgetList back into ID/VALUE pairs.
 * isBackDisplay tells the shared context menu on the file list which item set to show. Static
 * state in Cache, CollborateSignActivity and CollborateListActivity is shared with the other
 * screens.
 */
package com.bribetor.ydjw.activity.collaborate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.AndroidHelper;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.collaborate.CollborateSignActivity.SignMsg;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.activity.file.FileUploadActivity;
import com.bribetor.ydjw.client.CollborateClient;
import com.bribetor.ydjw.client.FileClient;
import com.bribetor.ydjw.domain.FileInfo;
import com.bribetor.ydjw.domain.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 协作公文办理
 *
 */
public class CollborateDealActivity extends BaseActivity {
	/**
	 * Created only when the intent extras are valid; both background tasks use it for the load and
	 * the submit calls.
	 */
	private CollborateClient client;
	private String taskId;
	private String docId;
	private String docTitle;
	private String collborateKind;
	private String docType;
	private String temName; //模板类型名称
	
	/**
	 * Server map under DOC_DETAIL; its string flags are copied into the fields below, and a
	 * successful submit replaces it.
	 */
	private Map docDetail;
	/**
	 * JSON list of next-step activities; it starts as DOC_ACTIVITY, is replaced by the selection
	 * screen's result, or is rebuilt by getDocActivity, and only submitSelect sends it.
	 */
	private String docActivity;
	/**
	 * Name of a user already handling this record; a non-blank value makes submit stop with a
	 * toast.
	 */
	private String isDoing;
	/**
	 * When "true", the OK button opens the rollback choice menu instead of submitting; the menu
	 * choice or the selection screen's cancel result overwrites it before it is sent.
	 */
	private String isBeBack;
	private String isSelect;
	private String isEmptyParti;
	private String workflowId;
	private String splitType;
	private String isRollBack;
	private String taskName;
	private String isExistDoc;
	private String documentState;
	/**
	 * True when the server's DOC_MODIFY list is non-empty; then submit asks for a sign opinion
	 * first, and getDealMessage serializes the opinions.
	 */
	private Boolean isSign;
	private String formId;
	private String templateId;
	private String woId;
	
	/**
	 * Set to true once the sign screen returns RESULT_OK or 1, which lets submit pass its first
	 * check.
	 */
	private Boolean hasSign;
	private String dealMessage;
	private String objectId="";
	/**
	 * Comma-terminated ids of files uploaded during this visit, e.g. "a,b,"; leave passes it to
	 * deleteFileInfo.
	 */
	private String tempObjectIds="";
	
	private LinearLayout filesLayout;
	private LinearLayout fieldsLayout;
	private LinearLayout topLayout;
	
	private TextView collTopTitleView;
	private List<Map<String,String>> ls;
	/**
	 * DOC_IDEAL_NAME values joined with a trailing comma, e.g. two ideas x and y give "x,y,";
	 * passed as is to the sign screen.
	 */
	private String commonIdeas = "";
	/**
	 * Set to "true" by setDynamicWidget when a "file" field has value "1"; updateUI then shows the
	 * server files as deletable rows.
	 */
	private String startState;
	/**
	 * Copy of isBeBack taken when the detail loads, passed to the selection screen.
	 */
	private String chooseState;
	
	/**
	 * Form field maps with the keys ID, NAME, VALUE, RIGHT and TYPE, parsed from DOC_JSON.
	 */
	private List<Map<String,String>> fieldList = new ArrayList<Map<String,String>>();
	private List<Map<String,String>> signList = new ArrayList<Map<String,String>>();
	/**
	 * Server attachments plus files uploaded here; a non-empty list makes leave ask for
	 * confirmation.
	 */
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	/**
	 * Files the user removed; their server deletion runs only inside DocDealTask, just before the
	 * submit call.
	 */
	private List<FileInfo> DeleteFileList = new ArrayList<FileInfo>();
	private final int REQUEST_CODE_SIGN = 1001;
	private final int REQUEST_CODE_SEL_USER = 1002;
	private final int REQUEST_CODE_SEL_CONTACT = 1003;
	/**
	 * Besides being a request code, this value and REQUEST_CODE_FILE are stored in isBackDisplay
	 * to choose the context menu's items.
	 */
	private final int REQUEST_CODE_ROLLBACK = 1004;
	private final int REQUEST_CODE_FILE = 1005;
	public final String WIDGET_TYPE_TEXT = "text";
	public final String WIDGET_TYPE_INPUT = "input";
	public final String WIDGET_TYPE_TEXTAREA = "textarea";
	public final String WIDGET_TYPE_DATE = "date";
	public final String WIDGET_TYPE_SELECT = "select";
	public final String FILE = "file";
	
	public final int DATE_TYPE_DATE = 0;
	public final int DATE_TYPE_TIME = 1;
	/**
	 * Shared by the date buttons' click handler; tmpBtn is the button whose date dialog is open,
	 * and the dialog writes its result back into it.
	 */
	private Calendar c; 
	private Button tmpBtn;
	/**
	 * Same yyyy-MM-dd layout that the date click handler reads back by fixed character positions.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Holds the EditTexts, date Buttons and Spinners in form order, each tagged with its field ID;
	 * leave and DocDealTask read it.
	 */
	private List<View> widgetList = new ArrayList<View>();//存放输入框字段
	private ObjectMapper op;
	private ImageView fileIconImageView;
	private TextView fileNameTv;
	private ImageView fileDeleteBtn;
	private int isBackDisplay;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collborate_deal);

		taskId = getIntent().getStringExtra("taskId");
		docId = getIntent().getStringExtra("docId");
		docTitle = getIntent().getStringExtra("docTitle");
		collborateKind = getIntent().getStringExtra("docKind");
		docType = getIntent().getStringExtra("docType");
		temName = getIntent().getStringExtra("TEM_TYPE_NAME");
		// Starts as "-1" so updateUI treats the document as missing unless the server sends
		// another IS_EXIST_DOC value.
		isExistDoc="-1";
		
		if (StringHelper.isBlank(taskId) || 
				StringHelper.isBlank(docId) || 
				StringHelper.isBlank(collborateKind)) {
			showToast("未传入有效参数!",Toast.LENGTH_SHORT);
			finish();
		} else {
			op = new ObjectMapper();
			client = new CollborateClient();
			hasSign = false;
			activity = this;
			Cache.conUnitSel.clear();
			if(CollborateSignActivity.signList !=null)
				CollborateSignActivity.signList.clear();
			initLayout();
			new DocDetailTask().execute("");
		}

		// Back from the title bar and the hardware back key run the same sequence: ask to leave,
		// then, on leaving, delete the attachments uploaded during this visit.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
	}

	@Override
	public void onBackPressed() {
		leave();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Leaving is free only when every EditText is empty and fileList is empty; date Buttons and
	 * Spinners are not checked. A prefilled input value or a server attachment also triggers the
	 * confirm dialog. Both ways out delete the files uploaded during this visit before finishing.
	 */
	private void leave() {
		boolean canLeave = true;
		for (View mi : widgetList) {
			Map<String, String> map = new HashMap<String, String>();
			String value = "";
			if (mi instanceof EditText) {
				value = ((EditText) mi).getText().toString();
			}
			if (!("".equals(value))) {
				canLeave = false;
				break;
			}
		}
		if(fileList.size()> 0){
			canLeave = false;
		}
		if (canLeave) {
			deleteFileInfo(tempObjectIds);
			finish();
		} else {
			final AlertDialog alert = new AlertDialog.Builder(CollborateDealActivity.this).create();  
			alert.setTitle("提示");  
			alert.setIcon(android.R.drawable.ic_menu_revert);  
			alert.setMessage("您确定要离开办理页面吗?");  
			alert.setButton("确定", new DialogInterface.OnClickListener() {  
			    
			    public void onClick(DialogInterface dialog, int whichButton) {  
			        alert.dismiss();
			        deleteFileInfo(tempObjectIds);
			        finish();
			    }  
			});  
			alert.setButton2("取消", new DialogInterface.OnClickListener() {  
			  
			    public void onClick(DialogInterface dialog, int whichButton) {  
			        alert.dismiss();
			    }  
			});  
			alert.show();
		}
	}
	
	/**
	 * Splits the id list on commas; "a,b," gives two ids, because Java's split drops trailing
	 * empty strings. Each id is deleted with the flag "1". An exception is printed and ends the
	 * loop, so any later ids stay undeleted.
	 */
	private void deleteFileInfo(String fileIds){
		try{
			if(fileIds.length()>0 && (!"".equals(fileIds))){
				String[] fileId = fileIds.split(",");
				for(int i=0;i<fileId.length;i++){
					FileClient fileClient=new FileClient();
					fileClient.deleteFile(fileId[i], "1");//删除附件;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The file list is registered for a context menu so that forClick can open that menu with
	 * performLongClick.
	 */
	private void initLayout() {
		initTopBar(temName);
		filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
		topLayout = (LinearLayout) findViewById(R.id.layout_colltop);
		collTopTitleView = (TextView) findViewById(R.id.coll_toptitle);
		registerForContextMenu(filesLayout);
	}

	/**
	 * Runs after a successful load. An empty detail map or IS_EXIST_DOC "-1" closes the screen.
	 * Fields are built before the title is set, so a "title" field's name, stored into docTitle by
	 * setDynamicWidget, replaces the title from the intent.
	 */
	private void updateUI() {
		if (docDetail.isEmpty()) {
			showToast("获取内容出错！",Toast.LENGTH_SHORT);
			finish();
		} else if("-1".equals(isExistDoc)){
			showToast("记录不存在！",Toast.LENGTH_SHORT);
			finish();
		} else {
			initDocField();
			collTopTitleView.setText(docTitle);
			topLayout.setVisibility(View.VISIBLE);
			if(fileList != null && fileList.size()>0){
				// startState is "true" only when the form has a "file" field with value "1"; then
				// each server file gets an editable row with a delete icon. Its type is the name
				// from its last dot onward, e.g. "report.pdf" gives ".pdf"; a name without a dot
				// keeps the type sent by the server.
				if ("true".equals(startState)){
					for(FileInfo file:fileList){
						if (file.getFileName().lastIndexOf(".") >= 0)
							file.setFileType(file.getFileName().substring(file.getFileName().lastIndexOf("."), file.getFileName().length()));
						loadAttach(file);
					}
				}else{
					// Without an editable file field, the list goes to the base activity's
					// setFileRowView with mode 1 rather than through loadAttach.
					setFileRowView(filesLayout, this, fileList, 1);
					filesLayout.setVisibility(View.VISIBLE);
				}
			}
			// The rollback button shows only when IS_ROLL_BACK is exactly "1".
			boolean canRollBack = docDetail.get("IS_ROLL_BACK").equals("1");
			findViewById(R.id.btn_rollback).setVisibility(canRollBack?View.VISIBLE:View.GONE);
			// Without DOC_MODIFY entries there is nothing to sign, so the sign button is hidden.
			if(signList == null || signList.size()==0){
				findViewById(R.id.btn_sign).setVisibility(View.GONE);
			}
			findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
		}
	}

	private void initDocField() {
		fieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
		// An exception from one field, for example a missing RIGHT or TYPE value, is printed and
		// stops the loop, so later fields are not built.
		try{
			for(Map<String,String> m:fieldList){
				setDynamicWidget(m, this, fieldsLayout);
			}		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Click dispatcher for the toolbar buttons. OK with isBeBack "true" and the attach button both
	 * only set isBackDisplay and open the file list's context menu; onContextItemSelected then
	 * acts on the chosen item.
	 */
	public void forClick(View v) {
		switch (v.getId()) {
			case R.id.btn_flows:
				viewFlows();
				break;
			case R.id.btn_option:
				viewOptions();
				break;
			case R.id.btn_sign:
				signOption(false);
				break;
			case R.id.btn_ok:
				if("true".equals(isBeBack)){
					isBackDisplay = REQUEST_CODE_ROLLBACK;
					filesLayout.performLongClick();;
				}else{
					submit();
				}
				break;
			case R.id.btn_attach:
				isBackDisplay = REQUEST_CODE_FILE;
				filesLayout.performLongClick();
				break;
			case R.id.btn_rollback:
				rollBack();
				break;
		}
	}

	private void viewOptions() {
		intent = new Intent(this, CollborateOptionActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docType", docType);
		startActivity(intent);
	}

	private void viewFlows() {
		intent = new Intent(this, CollborateFlowsActivity.class);
		intent.putExtra("workflowId", workflowId);
		intent.putExtra("documentState", documentState);
		startActivity(intent);
	}

	/**
	 * Sends signList as JSON with commonIdeas; isSubmit is true when submit asked for the opinion,
	 * and a result code of 1 then makes onActivityResult submit again. A serialization error is
	 * ignored and no screen opens.
	 */
	private void signOption(boolean isSubmit) {
		try {
			intent = new Intent(CollborateDealActivity.this,CollborateSignActivity.class);
			String json = op.writeValueAsString(signList);
			intent.putExtra("signList", json);
			intent.putExtra("commonIdeas", commonIdeas);
			intent.putExtra("isSubmit", isSubmit);
			startActivityForResult(intent,REQUEST_CODE_SIGN);
		} catch (Exception e) {
		}
	}
	
	private void rollBack(){
		intent = new Intent(this,CollborateRollbackActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("taskId", taskId);
		intent.putExtra("workflowId", workflowId);
		intent.putExtra("docTitle", docTitle);
		intent.putExtra("temName", temName);
		intent.putExtra("collborateKind",collborateKind);
		startActivityForResult(intent, REQUEST_CODE_ROLLBACK);
	}
	
	/**
	 * Checks run in order: a missing required sign opinion opens the sign screen, and another user
	 * handling the record only toasts. Otherwise the opinions are serialized and getSubmitType
	 * picks between a confirmed direct submit, DocDealTask(0), and the next-step selection screen,
	 * whose result starts DocDealTask(1).
	 */
	private void submit(){
		if(isSign && (!hasSign)){
			showToast("请您先填写签批意见!",Toast.LENGTH_SHORT);
			signOption(true);
		}else if(!StringHelper.isBlank(isDoing)){
			showToast("用户" + isDoing + "正在办理该记录!",Toast.LENGTH_SHORT);
		}else{
			dealMessage = getDealMessage();
			switch (getSubmitType()) {
				case 0:
					AlertDialog alert = new AlertDialog.Builder(CollborateDealActivity.this).create();
					alert.setTitle("提示");
					alert.setMessage("您确定要提交办理到下一环节吗？");
					alert.setButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							new DocDealTask().execute(0);
						}
					});
					alert.setButton2("取消",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							alert.dismiss();
						}
					});
					alert.show();
					break;
				case 1:
					intent = new Intent(this,CollborateDealSelectActivity.class);
					intent.putExtra("docId", docId);
					intent.putExtra("taskId", taskId);
					intent.putExtra("workflowId", workflowId);
					intent.putExtra("isBack", isBeBack);
					intent.putExtra("splitType", splitType);
					intent.putExtra("chooseState", chooseState);
					startActivityForResult(intent,
							REQUEST_CODE_SEL_USER);
					break;
				case 2:
					intent = new Intent(this,ConUnitSelActivity.class);
					intent.putExtra("title", "选择下一环节办理人");
					startActivityForResult(intent, REQUEST_CODE_SEL_CONTACT);
					break;
			}
		}
	}

	/**
	 * Returns 1 only when IS_SELECT equals "true", otherwise 0.
	 */
	private int getSubmitType() {
		int type = 0;
		if (isSelect.equals("true"))
			type = 1;
		return type;
	}

	/**
	 * When signing is required, keeps only the sign screen's entries with non-blank content and
	 * returns them as a JSON array; e.g. entries with contents "ok" and "" give a one-element
	 * array. Otherwise, or on error, it returns "".
	 */
	private String getDealMessage() {
		try {
			List<SignMsg> tmp;
			if (isSign) {
				tmp = new ArrayList<SignMsg>();
				for(SignMsg msg : CollborateSignActivity.signList){
					if(!StringHelper.isBlank(msg.msgContent)){
						tmp.add(msg);
					}
				}
				return op.writeValueAsString(tmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NMA", "获取用户签批意见出错!");
		}
		return "";
	}
	
	/**
	 * Keeps only the first activity of docActivity, attaches to it a userList built from the
	 * contacts picked in Cache.conUnitSel (id and user name), and writes the one-element list back
	 * as JSON. On error it logs and leaves docActivity unchanged.
	 */
	private void getDocActivity(){
		try{
			ls = op.readValue(docActivity, List.class);
			Map activity = (Map)ls.get(0);
			List<User> userlist = new ArrayList<User>();
			Iterator<String> ids = Cache.conUnitSel.keySet().iterator();
			while(ids.hasNext()){
				String id = ids.next();
				String name = Cache.conUnitSel.get(id).getUserName();
				userlist.add(new User(id,name));
			}
			activity.put("userList", userlist);
			ls.clear();
			ls.add(activity);
			docActivity = op.writeValueAsString(ls);
		}catch (Exception e) {
			e.printStackTrace();
			Log.e("NMA","getDocActivity 出错："+e.getMessage());
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SIGN:
				if (resultCode == Activity.RESULT_OK || resultCode == 1) {
					hasSign = true;
					if(resultCode == 1){
						submit();
					}
				}
				break;
			case REQUEST_CODE_SEL_USER:
				if (resultCode == Activity.RESULT_OK) {
					docActivity = data.getStringExtra("docActivity");
					new DocDealTask().execute(1);
				} 
				if(resultCode == -2){
					setResult(RESULT_OK);
					finish();
				}
				if(resultCode == 0){
					isBeBack = data.getStringExtra("chooseState");
				}
				break;
			case REQUEST_CODE_SEL_CONTACT:
				if (resultCode == Activity.RESULT_OK) {
					getDocActivity();
					new DocDealTask().execute(1);
				}
				break;
			case REQUEST_CODE_ROLLBACK:
				// Same ending as a successful DocDealTask: the static list screen is closed and
				// reopened on the sent documents type.
				if (resultCode == Activity.RESULT_OK) {
					setResult(RESULT_OK);
					CollborateListActivity.COL_LIST_ACTIVITY.finish();
					CollborateListActivity.COL_LIST_ACTIVITY = null;
					Intent in = new Intent();
					in.putExtra("DOCUMENT_TEM_TYPE", collborateKind);
					in.putExtra("TEM_TYPE_NAME", temName);
					in.setClass(activity,CollborateListActivity.class);
					in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
					activity.startActivity(in);
					finish();
				}
				break;
			case REQUEST_CODE_FILE:{
				// The upload result is shown as a deletable row, and its id goes into
				// tempObjectIds so that leaving without submitting removes it again.
				if(resultCode == Activity.RESULT_OK){
					objectId = data.getStringExtra("objectId");
					FileInfo file = (FileInfo)data.getSerializableExtra("fileInfo");
					fileList.add(file);
					loadAttach(file);
					tempObjectIds += file.getFileId()+",";
				}
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (isBackDisplay) {
			case REQUEST_CODE_FILE:{
				 	menu.add(0, 1, 1, "手机拍照");
			        menu.add(0, 2, 1, "本机相册");
		            menu.add(0, 3, 2, "选择本地文件");
		            menu.add(0, 4, 3, "取消");
			}
			break;
			case REQUEST_CODE_ROLLBACK:{
				 	menu.add(0, 1, 1, "按流程步骤");
		            menu.add(0, 2, 2, "提交回退人");
		            menu.add(0, 3, 3, "取消");
			}
			break;
		}
	}	
			
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (isBackDisplay) {
			case REQUEST_CODE_FILE:{
				 switch (item.getItemId()) {
			        case 1:
			        case 2:
			        case 3:
			        	intent = new Intent(activity, FileUploadActivity.class);
			        	intent.putExtra("operType",item.getItemId());
			        	intent.putExtra("objectId",docId);
			        	intent.putExtra("uploadType", 1);
			        	startActivityForResult(intent,REQUEST_CODE_FILE);
	            	break;
			     }
			}
			break;
			case REQUEST_CODE_ROLLBACK:{
			switch (item.getItemId()) {
	            case 1:
	            	isBeBack="false";
	            	submit();
	            	break;
	            case 2:
	            	isBeBack="true";
	            	submit();
	            	break;
			}
			break;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	
	/**
	 * Each call inflates a new row and overwrites the three view fields, so the delete handler
	 * finds its file through the icon's tag rather than through those fields. The name is shown
	 * with its size in green through Html.fromHtml.
	 */
	private void loadAttach(FileInfo file) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.list_item_file_edit, null);

		fileIconImageView = (ImageView) view.findViewById(R.id.iv_icon);
		fileIconImageView.setBackgroundResource(AndroidHelper.getTypePic(file.getFileType()));
		fileNameTv = (TextView) view.findViewById(R.id.tv_title);
		fileDeleteBtn = (ImageView) view.findViewById(R.id.iv_delete);
		String displayName = file.getFileName()+" <font color='green'>("+file.getFileSize()+")</span>";
		fileNameTv.setText(Html.fromHtml(displayName));
		fileDeleteBtn.setTag(file);
		fileDeleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(v);
			}
		});
		filesLayout.addView(view, LP_FW);
		filesLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * On confirm the row is removed and the file is queued in DeleteFileList; the server copy
	 * stays until DocDealTask runs.
	 */
	private void confirmDelete(final View v) {
		final FileInfo file = (FileInfo) v.getTag();
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setIcon(R.drawable.icon_attachment)
				.setMessage("您确定要删除该文件(" + file.getFileName().toString() + ")吗？")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							removeAttach(file, v);
							DeleteFileList.add(file);
							showToast("附件删除成功",Toast.LENGTH_SHORT);
						} catch (Exception e) {
							e.printStackTrace();
							showToast("附件删除失败"+e.getMessage(),Toast.LENGTH_SHORT);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
	
	/**
	 * List.remove matches by equals; the removed view is the row that contains the delete icon.
	 */
	private void removeAttach(FileInfo file, View view) {
		try {
			if(fileList != null && fileList.size()>0){
				fileList.remove(file);
			}
			int count = 0;
			if(fileList!=null){
				count = fileList.size();
			}
			filesLayout.removeView((View) view.getParent());
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Adds a label and then an input widget for one field map. RIGHT "READONLY" disables the
	 * input; the flag named visible is true for RIGHT "HIDDEN" and hides both views. Only input,
	 * textarea, date and select fields add to widgetList, so only they are submitted.
	 */
	void setDynamicWidget(Map<String,String> m, Context context,
			LinearLayout docLayout) {
		String id = m.get("ID");
		String name = m.get("NAME");
		String value = m.get("VALUE");
		String right = m.get("RIGHT");
		String type = m.get("TYPE");
		final boolean readonly = right.equals("READONLY");
		final boolean visible = right.equals("HIDDEN");
		TextView nameTv = new TextView(context);
		nameTv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		nameTv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		nameTv.setTextColor(context.getResources().getColor(R.color.edit_label));
		nameTv.setText(name);
		if(visible)
			nameTv.setVisibility(View.GONE);
		// A "title" field's name becomes docTitle and its label stays hidden, because updateUI
		// shows that name in the top bar.
		if(type.equals("title")){
			nameTv.setGravity(Gravity.CENTER);
			nameTv.setTextSize(20);
			docTitle = name;
			nameTv.setVisibility(View.GONE);
		}
		
		docLayout.addView(nameTv,LP_FW);
		
		// Plain text fields show only their label and send nothing.
		if(type.equals(WIDGET_TYPE_TEXT)){
			
		}else if(type.equals(WIDGET_TYPE_INPUT) || type.equals(WIDGET_TYPE_TEXTAREA)){
			final EditText inputET = new EditText(context);
			inputET.setTag(id);
			inputET.setFocusable(!readonly);
			if (!StringHelper.isBlank(value)) {
				inputET.setText(value);
			}
			if(type.equals(WIDGET_TYPE_TEXTAREA)){
				inputET.setMinLines(3);
			}
			if(visible)
				inputET.setVisibility(View.GONE);
			inputET.addTextChangedListener(new CheckEditText(100,
					inputET,activity));
			docLayout.addView(inputET,LP_FW);
			widgetList.add(inputET);
		}else if(type.equals(WIDGET_TYPE_DATE)){
			final Button btn = new Button(context);
			btn.setTag(id);
			btn.setEnabled(!readonly);
			btn.setBackgroundResource(R.drawable.bg_calendar_date);
			if (!StringHelper.isBlank(value)) {
				btn.setText(value);
			}
			btn.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                tmpBtn = btn;
	                c = Calendar.getInstance();
	                final Calendar cal = Calendar.getInstance();  
	                String pp= tmpBtn.getText().toString();
	            	
	        		if(StringHelper.isBlank(pp)){ 
	        			pp = TimeHelper.getCurrentDate();
	        		}
	        				
	    			String pp1 = pp.substring(0,4);
	    			String pp2 = pp.substring(5,7);
	    			String pp3 = pp.substring(8,10);
	            	c.set(Calendar.YEAR, Integer.parseInt(pp1));
	                c.set(Calendar.MONTH, Integer.parseInt(pp2)-1);
	                c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(pp3));
	                DatePickerDialog DatePickerDialog =  new DatePickerDialog(activity,  
	                        new DatePickerDialog.OnDateSetListener() {  
	                            public   void  onDateSet(DatePicker  dp, int  year,int monthOfYear, int  dayOfMonth) {  
	                                cal.set(Calendar.YEAR, year);  
	                                cal.set(Calendar.MONTH, monthOfYear);  
	                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);  
	                                 tmpBtn.setText(df.format(cal.getTime()));
	                            }  
	                        },  c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) );  
	                DatePickerDialog.show();  
	            }
	        });
			if(visible)
				btn.setVisibility(View.GONE);
			docLayout.addView(btn,LP_FW);
			widgetList.add(btn);
		}else if(type.equals(WIDGET_TYPE_SELECT)){
			final Spinner sel = new Spinner(context);
			sel.setTag(id);
			sel.setEnabled(!readonly);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, value.split(",")) {
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sel.setAdapter(adapter);
			if(visible)
				sel.setVisibility(View.GONE);
			docLayout.addView(sel,LP_FW);
			widgetList.add(sel);
		}else if(type.equals(FILE)){
			// Only the value "1" enables uploading; any other value leaves the attach button and
			// startState unchanged.
			if ("1".equals(value)){
				findViewById(R.id.btn_attach).setVisibility(View.VISIBLE);
				startState = "true";
			}
		}
		
	}

	/**
	 * Loads the detail with a progress dialog. On a success code of 0 it parses the form JSON, the
	 * sign list, the common ideas and the attachments, and copies the flags out of DOC_DETAIL.
	 * Otherwise it keeps the server or exception message, which onPostExecute shows before closing
	 * the screen.
	 */
	private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, "",
					"数据加载中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				resInfo = client.getDetail(taskId, docId, docType);
				if (resInfo != null && resInfo.getSuccess() == 0) {
					docDetail = (Map) resInfo.getMap("DOC_DETAIL");
					String docJson = resInfo.getString("DOC_JSON");
					ls = op.readValue(docJson, List.class);
					fieldList = ls;
					signList = resInfo.getList("DOC_MODIFY");
					List<Map<String,String>> ilist = resInfo.getList("DOC_IDEALS");
					if(ilist != null && ilist.size()>0){
						for(Map<String,String> m:ilist){
							commonIdeas +=m.get("DOC_IDEAL_NAME")+",";
						}
					}
					List<Map<String,String>> flist = resInfo.getList("DOC_FILE");
					if(flist != null && flist.size()>0){
						for(int i=0;i<flist.size();i++){
							FileInfo fileInfo = new FileInfo();
							fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
							fileInfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
							fileInfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
							fileInfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
							fileList.add(fileInfo);
						}
					}
					docActivity = (String) docDetail.get("DOC_ACTIVITY");

					isSign = signList != null && signList.size() > 0;
					isDoing = (String) docDetail.get("IS_GETING");
					isBeBack = (String) docDetail.get("IS_BEBACK");
					isSelect = (String) docDetail.get("IS_SELECT");
					isEmptyParti = (String) docDetail.get("IS_EMPTY_PARTI");
					workflowId = (String) docDetail.get("WORKFLOW_ID");
					splitType = (String) docDetail.get("SPLIT_TYPE");
					isRollBack = (String) docDetail.get("IS_ROLL_BACK");
					// taskId and docId are replaced by the server's values, which the later submit
					// and rollback calls use.
					taskId = (String) docDetail.get("TASK_ID");
					taskName = (String) docDetail.get("TASK_NAME");
					docId = (String) docDetail.get("DOC_ID");
					isExistDoc = (String) docDetail.get("IS_EXIST_DOC");
					formId= (String) docDetail.get("FORM_ID");
					
					documentState = resInfo.getString("DOCUMENT_STATE");
					
					
					// Snapshot of the rollback flag before any menu choice changes isBeBack.
					chooseState = isBeBack;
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
				if (result) {
					updateUI();
				} else {
					showToast(msg,Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(),Toast.LENGTH_SHORT);
				finish();
			} finally {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}
	}

	/**
	 * The parameter is 0 for a direct submit and 1 for a submit with docActivity. Widget values
	 * are collected, files queued for removal are deleted on the server, and the form JSON is
	 * sent. On success the static list screen is replaced by a new list on the sent documents
	 * type.
	 */
	private class DocDealTask extends AsyncTask<Integer, Integer, Boolean> {
		private String msg = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(CollborateDealActivity.this,
					"", "办理中,请稍候...", true);
		}

		@Override
		protected Boolean doInBackground(Integer... type) {
			try {
				List<Map<String,String>> lists = new ArrayList<Map<String,String>>(); 
				for (View mi : widgetList) {
					Map<String,String> map = new HashMap<String,String>();
					String id = mi.getTag().toString();
					String value = "";
					
					// EditText and Button are both TextViews, so the first check already reads
					// their text; a Spinner uses its selected item instead.
					if(mi instanceof TextView){
						value = ((TextView) mi).getText().toString();
					}
					if (mi instanceof EditText) {
						value = ((EditText) mi).getText().toString();
					}
					if(mi instanceof Button){
						value = ((Button) mi).getText().toString();
					}
					if (mi instanceof Spinner) {
						value = ((Spinner) mi).getSelectedItem().toString();
					}
					map.put("ID", id);
					// Angle brackets are stripped before sending, e.g. "a<b>" is sent as "ab".
					if(value.indexOf("<")!=-1 || value.indexOf(">") != -1){
						value = value.replace("<", "");
						value = value.replace(">", "");
					}
					map.put("VALUE", value);
					lists.add(map);
				}
				
				FileClient fileClient;
					fileClient = new FileClient();
					for(FileInfo file:DeleteFileList){
						fileClient.deleteFile(file.getFileId(), "1");//删除附件
					}
	
				String json = op.writeValueAsString(lists);
				if (type[0] == 0) {
					resInfo = client.submitDirect(docId, workflowId, taskId, isBeBack, 
							isEmptyParti, dealMessage, json, templateId, 
							woId, collborateKind, formId, docTitle,"");
				} else {
					resInfo = client.submitSelect(docId, workflowId, taskId, isBeBack, 
							isEmptyParti, dealMessage, docActivity, json, templateId, 
							woId, collborateKind, formId, docTitle,"");
				}
				if (resInfo != null && resInfo.getSuccess() == 0) {
					docDetail = (Map) resInfo.getMap("DOC_DETAIL");
					msg = resInfo.getMsg();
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
				if (result) {
					showToast(msg,Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					CollborateListActivity.COL_LIST_ACTIVITY.finish();
					CollborateListActivity.COL_LIST_ACTIVITY = null;
					Intent in = new Intent();
					in.putExtra("DOCUMENT_TEM_TYPE", collborateKind);
					in.putExtra("TEM_TYPE_NAME", temName);
					in.setClass(activity,CollborateListActivity.class);
					in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
					activity.startActivity(in);
					finish();
				} else {
					// An empty failure message is replaced by a default text; on failure the
					// screen closes.
					if(msg.equals(""))
						msg = "审批失败";
					showToast(msg,Toast.LENGTH_SHORT);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage(),Toast.LENGTH_SHORT);
				finish();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

}
