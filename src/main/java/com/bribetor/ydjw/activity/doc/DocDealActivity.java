/*
 * Shows one document task so the user can act on it. It reads the task and document keys from the
 * launching intent, loads the details in DocDetailTask, and renders the fields and attachments.
 * Flags from the loaded detail decide which toolbar buttons appear and how submit proceeds: sign
 * first, blocked when busy, or a confirmed direct post, or a pick on a selection screen that is
 * then posted through the select call. The sign, selection, contact and rollback screens report
 * back through onActivityResult, keyed by the request codes. Submit depends on fields that only
 * DocDetailTask fills, so it must run after loading.
 */
package com.bribetor.ydjw.activity.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.StringHelper;
import com.bribetor.ydjw.activity.BaseActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.contact.ConUnitSelActivity;
import com.bribetor.ydjw.client.DocClient;
import com.bribetor.ydjw.domain.FileInfo;
import com.bribetor.ydjw.domain.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 公文办理 Activity
 * 
 * */
public class DocDealActivity extends BaseActivity {

	/**
	 * Holds one inflated row per shown field, plus thin separators, all added by initDocField.
	 */
	private LinearLayout fieldsLayout;		
	/**
	 * Holds the attachment rows and also hosts the context menu, so a long press here offers the
	 * two ways to submit.
	 */
	private LinearLayout filesLayout;	
	
	/**
	 * Copied from IS_SELECT; only the exact string "true" routes submit to the handler selection
	 * screen, and any other value gives a confirmed direct submit.
	 */
	private String isSelect;
	/**
	 * Copied from IS_EMPTY_PARTI and passed unchanged to both submit calls.
	 */
	private String isEmptyParti;
	private String workflowId;
	private String splitType;
	private String dealMessage; 
	/**
	 * The four intent extras taskId, docId, docKind and docType are all required; onCreate closes
	 * the screen if any is blank.
	 */
	private String taskId;
	private String docId; 
	private String docTitle;
	private String docKind;
	private String docType;
	
	/**
	 * JSON array string from DOC_ACTIVITY; the selection screen's result replaces it, or
	 * getDocActivity rewrites it with the chosen contacts, before a select submit sends it.
	 */
	private String docActivity;
	/**
	 * True when the detail holds sign fields (DOC_MODIFY); submit then requires a returned sign
	 * result first.
	 */
	private Boolean isSign;
	/**
	 * Set once the sign screen returns OK or 1; it starts false for each new screen.
	 */
	private Boolean hasSign;	
	private boolean hasContent;
	/**
	 * Name from IS_GETING of someone already handling the document; while it is non-blank, submit
	 * only shows a toast.
	 */
	private String isDoing;	
	/**
	 * Holds the string "true" or "false". It picks whether OK opens the menu, and it is sent to
	 * the server as the back flag.
	 */
	private String isBeBack;	
	/**
	 * Names from DOC_IDEALS, each followed by a comma, so ideas A and B give "A,B,"; passed to the
	 * sign screen.
	 */
	private String commonIdeas = "";
	private Map docDetail;
	private List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> signList = new ArrayList<Map<String, String>>();
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private DocClient client;
	private ObjectMapper op;
	/**
	 * Snapshot of the loaded IS_BEBACK value handed to the selection screen, kept apart from later
	 * menu choices.
	 */
	private String chooseState;
	
	/**
	 * Request codes that onActivityResult matches to tell which child screen returned.
	 */
	private final int REQUEST_CODE_SIGN = 1001;
	private final int REQUEST_CODE_SEL_USER = 1002;
	private final int REQUEST_CODE_SEL_CONTACT = 1003;
	private final int REQUEST_CODE_ROLLBACK = 1004;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.doc_deal);
        taskId = getIntent().getStringExtra("taskId");
        docId = getIntent().getStringExtra("docId");
        docTitle = getIntent().getStringExtra("docTitle");
        docKind = getIntent().getStringExtra("docKind");
        docType= getIntent().getStringExtra("docType");        
        // Returning right after finish keeps the client, mapper and layout from being set up for
        // an unusable request.
        if(StringHelper.isBlank(taskId) || StringHelper.isBlank(docId)
        		|| StringHelper.isBlank(docKind) || StringHelper.isBlank(docType)){
        	showToast("\u672a\u4f20\u5165\u6709\u6548\u53c2\u6570!", Toast.LENGTH_SHORT);
        	this.finish();
        	return;
        }        
        op = new ObjectMapper();
        client = new DocClient();
        hasSign = false;
        activity = this;
        // Clears the shared contact selection so getDocActivity does not attach users picked for
        // an earlier document.
        Cache.conUnitSel.clear();
        // The sign list is static on DocSignActivity and outlives this screen, so it is cleared to
        // keep getDealMessage from sending an earlier document's text.
        if(DocSignActivity.signList!=null){//重置上次的签批意见
        	DocSignActivity.signList.clear();
        }
        initLayout();
        // Loads the details off the main thread; updateUI runs from its onPostExecute.
        new DocDetailTask().execute("");
    }
    
    @Override
    protected void onDestroy () {
    	super.onDestroy();
    }

    /** 初始化界面
     * */
    private void initLayout() {
    	// The top bar text depends only on whether docKind is the incoming kind.
    	String title = docKind.equals(Constants.DOC_KIND_IN) ? "\u6536\u6587\u529e\u7406" : "\u53d1\u6587\u529e\u7406";
    	initTopBar(title);
    	fieldsLayout = (LinearLayout) findViewById(R.id.layout_doc);
        filesLayout = (LinearLayout) findViewById(R.id.layout_file_list);
        // Registering makes a long press on the file area build the menu below; forClick triggers
        // that press with performLongClick.
        registerForContextMenu(filesLayout);                        	
    }    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 and 2 set isBeBack to "false" or "true" before calling submit; id 3 only
		// closes the menu.
		menu.add(0, 1, 1, "\u6309\u6d41\u7a0b\u6b65\u9aa4");
    	menu.add(0, 2, 2, "\u63d0\u4ea4\u56de\u9000\u4eba");
    	menu.add(0, 3, 3, "\u53d6\u6d88");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			isBeBack = "false";
			submit();
			break;
		case 2:
			isBeBack = "true";
			submit();
			break;
		}
		return super.onContextItemSelected(item);
	}
    
    /**更新界面
     */
    private void updateUI(){
    	// An empty detail map means no usable document came back, so the screen closes instead of
    	// drawing.
    	if(docDetail.isEmpty()){
    		showToast("\u83b7\u53d6\u516c\u6587\u5185\u5bb9\u51fa\u9519\uff01", Toast.LENGTH_SHORT);
    		this.finish();
    	}else{  
    		initDocField();
    		if(fileList!=null && fileList.size()>0){
    			setFileRowView(filesLayout, this, fileList,1);	
    			filesLayout.setVisibility(View.VISIBLE);
    		}   		
    		// The server sends these flags as strings, where "1" means yes.
    		hasContent = docDetail.get("IS_CONTENT").equals("1") ? true : false;
			boolean canRollBack = docDetail.get("IS_ROLL_BACK").equals("1") ? true : false;			
			findViewById(R.id.btn_rollback).setVisibility(canRollBack ? View.VISIBLE: View.GONE); 
			// With no sign fields the sign button would open an empty form, so it is hidden.
			if(signList==null || signList.size()==0){
				findViewById(R.id.btn_sign).setVisibility(View.GONE);
			}
			// The toolbar is revealed only after loading, so no button can act on unset flags.
			findViewById(R.id.layout_toolbar).setVisibility(View.VISIBLE);
    	}
    }
    
    /** 显示公文详细信息
     * */
    private void initDocField() {
    	// Separator views are full width and 2 pixels high, with 2-pixel margins.
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
    	lp.setMargins(2, 2, 2, 2);
    	int count = fieldList.size();
    	for(int i=0; i<count; i++){
    		Map<String, String> field = fieldList.get(i);
    		String fieldName = field.get("DOC_FIELD_NAME");
    		// Rows with a blank name are skipped entirely.
    		if(StringHelper.isBlank(fieldName))continue;
    		if(this.docKind.equals(Constants.DOC_KIND_IN) 
    				&& (fieldName.equals("\u7b7e\u6536\u4eba") || fieldName.equals("\u516c\u6587\u79cd\u7c7b")))continue;//收文不显示签收人、公文种类字段
    		String fieldValue = field.get("DOC_FIELD_VALUE");
    		
    		LinearLayout layout2 = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.doc_fields,null);
    		TextView tvLabel = (TextView)layout2.findViewById(R.id.tv_label);
    		tvLabel.setText(fieldName);
    		TextView tvTitle = (TextView)layout2.findViewById(R.id.tv_title);
    		tvTitle.setText(fieldValue);
    		
    		fieldsLayout.addView(layout2, LP_FW);
    		// Separators go only between rows: with 3 fields, one follows row 0 and one follows
    		// row 1, and none follows the last.
    		if(i<count-1){
    			View view = new View(this);
    			view.setBackgroundColor(getResources().getColor(R.color.listviewseperate));
    			view.setLayoutParams(lp);
    			fieldsLayout.addView(view);
    		}
    	}
    	fieldsLayout.setVisibility(View.VISIBLE);    			
	}
	
    /**界面点击监听
     * */
    public void forClick(View v){
    	switch (v.getId()) {
		case R.id.btn_flows:
			viewFlows();
			break;
		case R.id.btn_sign:
			signOption(false);
			break;
		case R.id.btn_ok:
			// When the back flag is "true", OK pops the context menu so the user picks the
			// direction; otherwise it submits with the current flag.
			if("true".equals(isBeBack)){
				filesLayout.performLongClick();
			}else{
				submit();
			}
			break;
		case R.id.btn_option:			
			viewOptions();
			break;
		case R.id.btn_rollback:
			rollBack();
			break;
		case R.id.btn_content:
			viewContent();
			break;
		default:
			break;
		}
    }
    
    private void viewContent(){
    	if(!hasContent){
    		showToast("\u6682\u65e0\u6b63\u6587", 2000);		
    	}else{
    		intent = new Intent(this, DocContentActivity.class);
    		intent.putExtra("docId", docId);
    		// The content screen's title is the document title with the content type appended.
    		intent.putExtra("docTitle", docTitle+(String)docDetail.get("CONTENT_TYPE"));	
    		intent.putExtra("docType", (String)docDetail.get("CONTENT_TYPE"));
    		intent.putExtra("contentId", (String)docDetail.get("CONTENT_ID"));
    		intent.putExtra("contentUrl", (String)docDetail.get("CONTENT_URL"));				
			startActivity(intent);
    	}			
    }
    
    private void viewOptions(){
    	intent = new Intent(DocDealActivity.this, DocOptionActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType",docType);
		startActivity(intent);		
    }
    
    private void viewFlows(){
    	intent = new Intent(this, DocFlowsActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("docType",docType);
		startActivity(intent);		
    }
    
    private void signOption(boolean isSubmit){
    	try{
    		intent = new Intent(this, DocSignActivity.class);
    		// The sign fields travel as JSON. A serialization failure is swallowed, and then the
    		// sign screen simply does not open.
    		String signListjson = op.writeValueAsString(signList);
    		intent.putExtra("signList", signListjson);
    		intent.putExtra("commonIdeas",commonIdeas);
    		// With isSubmit true the sign screen may return result code 1, which makes
    		// onActivityResult mark the document signed and call submit again.
    		intent.putExtra("isSubmit", isSubmit);
    		startActivityForResult(intent, REQUEST_CODE_SIGN);
    	}catch(Exception e){}
    }
    
    /**公文回退
     * */
    private void rollBack(){
    	// A successful rollback comes back under REQUEST_CODE_ROLLBACK, which closes this screen
    	// and reopens the list.
    	intent = new Intent(this, DocRollbackActivity.class);
		intent.putExtra("docId", docId);
		intent.putExtra("docKind", docKind);
		intent.putExtra("taskId", taskId);
		intent.putExtra("workflowId",workflowId);
		startActivityForResult(intent, REQUEST_CODE_ROLLBACK);
    }
    
    /** 办理方式判断与提交
     * */
    private void submit(){
    	// The checks run in order: missing sign text first, then the busy check, and only then a
    	// real submission.
    	if(isSign && !hasSign){//有选择签批意见字段并且未填写 
    		showToast("\u8bf7\u60a8\u5148\u586b\u5199\u7b7e\u6279\u610f\u89c1!", Toast.LENGTH_SHORT);
    		signOption(true);
    	}else if(!StringHelper.isBlank(isDoing)){//判断当前公文是否正在被处理
    		showToast("\u7528\u6237" + isDoing + "\u6b63\u5728\u529e\u7406\u672c\u516c\u6587!", Toast.LENGTH_SHORT);
    	}else{//提交办理
    		// dealMessage is built before any task starts because DocDealTask reads the field in
    		// the background.
    		dealMessage = getDealMessage();    	
	    	switch (getSubmitType()) {
				case 0:
						final AlertDialog alert = new AlertDialog.Builder(this).create();
						alert.setTitle("\u63d0\u793a");
						alert.setMessage("\u60a8\u786e\u5b9a\u8981\u5c06\u516c\u6587\u63d0\u4ea4\u529e\u7406\u5230\u4e0b\u4e00\u73af\u8282\u5417\uff1f");					    	    								    	    			    	   		
						alert.setButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
							  // Type 0 makes DocDealTask call submitDirect without a docActivity.
							  new DocDealTask().execute(0);
						  }
						});
						alert.setButton2("\u53d6\u6d88", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
							  alert.dismiss();
						  }
						});
						alert.show();
					break;
				case 1:
						intent = new Intent(this, DocDealSelectActivity.class);
				        intent.putExtra("docId", docId);
				        intent.putExtra("taskId", taskId);
				        intent.putExtra("workflowId", workflowId);
				        intent.putExtra("isBack", isBeBack);
				        intent.putExtra("chooseState", chooseState);
				        intent.putExtra("splitType", splitType);
				        // The selection screen's answer arrives under REQUEST_CODE_SEL_USER,
				        // carrying a new docActivity.
				        startActivityForResult(intent, REQUEST_CODE_SEL_USER);
					break;
				case 2:
						intent = new Intent(this, ConUnitSelActivity.class);
						intent.putExtra("title","\u9009\u62e9\u4e0b\u4e00\u73af\u8282\u529e\u7406\u4eba");
						// The picked contacts land in Cache.conUnitSel, which getDocActivity reads
						// once this returns OK.
						startActivityForResult(intent, REQUEST_CODE_SEL_CONTACT);						    
					break;
			}
    	}
    }
    
    /**判断有沒有选择功能
     * */
    private int getSubmitType(){
    	// Relies on DocDetailTask having set isSelect, so it returns 1 only for "true" and 0
    	// otherwise.
    	return isSelect.equals("true") ? 1 : 0;
    }
    
	/**用户输入签批意见、标题意见，转换为字符串
	 * */
	private String getDealMessage() {
		try{
			// Only sign messages with non-blank content are kept: three entries with one blank
			// serialize as a two-element JSON array. With no sign fields, or on an error, the
			// result is an empty string.
			if(isSign){
				List<DocSignActivity.SignMsg> list = new ArrayList<DocSignActivity.SignMsg>();
		    	for(DocSignActivity.SignMsg msg : DocSignActivity.signList){
		    		if(!StringHelper.isBlank(msg.msgContent)){
		    			list.add(msg);
		    		}
		    	}
		    	return op.writeValueAsString(list);
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e("NMA", "\u83b7\u53d6\u7528\u6237\u7b7e\u6279\u610f\u89c1\u51fa\u9519!");
		}
		return "";		
	}
	
	private void getDocActivity(){
		try{
			// Parses docActivity as a JSON list and edits only its first map.
			List l = op.readValue(docActivity, List.class);
    		Map m  = (Map) l.get(0);
    		
    		List<User> userlist = new ArrayList<User>();
    		// The keys of Cache.conUnitSel are user ids, and each one becomes a User paired with
    		// its cached name.
    		Iterator it = Cache.conUnitSel.keySet().iterator();
    		while(it.hasNext()){
    			String userId = (String) it.next();
    			String userName = Cache.conUnitSel.get(userId).getUserName();
    			userlist.add(new User(userId,userName));
    		}
    		m.put("userList", userlist);
    		// Clearing and re-adding leaves a one-element list, so any entries after the first are
    		// dropped before the JSON is written back.
    		l.clear();
    		l.add(m);
    		docActivity = op.writeValueAsString(l);
		}catch(Exception e){
			e.printStackTrace();
			Log.e("NMA", "getDocActivity \u51fa\u9519\uff1a"+e.getMessage());
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_SIGN:
			// Code 1 is the sign screen's submit-now signal; both it and OK count as signed.
			if(resultCode==RESULT_OK || resultCode==1){
				hasSign = true;
				if(resultCode==1){//标志！马上提交公文
					this	.submit();
				}
			}
			break;
    	case REQUEST_CODE_SEL_USER:
    		if(resultCode == Activity.RESULT_OK){
    			// The selection screen's JSON replaces docActivity before the type 1 task sends
    			// it.
    			docActivity = data.getStringExtra("docActivity");
        		new DocDealTask().execute(1);   			
    		}else if(resultCode == -2){
    			setResult(RESULT_OK);//返回通知Activity
    			this.finish();
    		}
    		// A cancel that carries data returns the chosen direction, which becomes the new back
    		// flag.
    		if(resultCode==Activity.RESULT_CANCELED && data!=null){
    			isBeBack = data.getStringExtra("chooseState");//从选人界面返回后更新isBeBack值
    		}
			break;
    	case REQUEST_CODE_SEL_CONTACT:
    		if(resultCode == Activity.RESULT_OK){
    			// The chosen contacts must be merged into docActivity before the task sends it.
    			getDocActivity();
        		new DocDealTask().execute(1);    			
    		}
			break;
    	case REQUEST_CODE_ROLLBACK:
    		if(resultCode==RESULT_OK){
    			//关闭公文列表并打开已办列表
    			setResult(RESULT_OK);//返回通知Activity
    			// The document list screen is held in a static field; it is finished and cleared,
    			// then reopened on the sent type for the same kind.
    			DocListActivity.COL_LIST_ACTIVITY.finish();
        		DocListActivity.COL_LIST_ACTIVITY = null;
        		
        		Intent in = new Intent();
        		in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
        		in.putExtra("DOC_KIND", docKind);
        		in.setClass(activity, DocListActivity.class);
        		activity.startActivity(in);   
        		
    			this.finish();
    		}
			break;
		default:
			break;
		}
	}
	
    /**
     * The Integer argument selects the call: 0 means submitDirect, and any other value means
     * submitSelect with docActivity.
     */
    private class DocDealTask extends AsyncTask<Integer, Integer, Boolean> {
        private String msg = "";
        
        @Override
		protected void onPreExecute() {
			super.onPreExecute();			
			progressDialog = ProgressDialog.show(DocDealActivity.this, "", "\u516c\u6587\u529e\u7406\u4e2d,\u8bf7\u7a0d\u5019...", true);
		}

		@Override
        protected Boolean doInBackground(Integer... type) {
            try { 
            	if(type[0]==0 ){
            		resInfo = client.submitDirect(docId, docKind, workflowId, taskId, isBeBack, isEmptyParti, dealMessage);
            	}else{
            		resInfo = client.submitSelect(docId, docKind, workflowId, taskId, isBeBack, isEmptyParti, dealMessage, docActivity);            		
            	} 
                // A success code of 0 is the only outcome that counts as done; the server message
                // is kept for the toast.
                if(resInfo != null && resInfo.getSuccess() == 0){ 
                    docDetail = (Map) resInfo.getMap("DOC_DETAIL");
                    msg = resInfo.getMsg();
                    return true;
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
                if (result){
                	// An empty server message is replaced by a default success text.
                	if("".equals(msg)){
                		msg = "\u516c\u6587\u529e\u7406\u6210\u529f";
                	}
                	showToast(msg, Toast.LENGTH_SHORT); 
                	setResult(RESULT_OK);//返回通知Activity
                	// On success the same list refresh as rollback runs: close the old list, open
                	// the sent list, then finish.
                	DocListActivity.COL_LIST_ACTIVITY.finish();
                	DocListActivity.COL_LIST_ACTIVITY = null;
                	
                	Intent in = new Intent();
            		in.putExtra("DOC_TYPE", Constants.DOC_TYPE_SENDED);
            		in.putExtra("DOC_KIND", docKind);
            		in.setClass(activity, DocListActivity.class);
            		activity.startActivity(in);  
                	
        			DocDealActivity.this.finish();
                }else{ 
                	if(msg.equals("")){
                		msg = "\u516c\u6587\u529e\u7406\u5931\u8d25";
                	}
                	showToast(msg, Toast.LENGTH_SHORT);
                	// On failure the screen closes after the toast, so the user must reopen the
                	// document to retry.
                	DocDealActivity.this.finish();
                } 
            } catch (Exception e) {
               e.printStackTrace();
               showToast(e.getMessage(), Toast.LENGTH_SHORT);
               DocDealActivity.this.finish();
            } finally {
                // The finally block dismisses the progress dialog whether the result handling
                // succeeded or threw.
                if (progressDialog != null)
                    progressDialog.dismiss(); 
            }
        }
    }    
        
    /**获取公文详细内容
     * */
    private class DocDetailTask extends AsyncTask<String, Integer, Boolean> {
        private String msg = "";
        
        @Override
		protected void onPreExecute() {
			super.onPreExecute();			
			progressDialog = ProgressDialog.show(DocDealActivity.this, "", "\u6570\u636e\u52a0\u8f7d\u4e2d,\u8bf7\u7a0d\u5019...", true);
		}

		@Override
        protected Boolean doInBackground(String... params) {
            try {                 
                // Fills docDetail, the field and sign lists, the common ideas, the attachments and
                // all the flags that updateUI and submit read later.
                resInfo = client.getDetail(taskId, docId, docKind, docType);
                if(resInfo != null && resInfo.getSuccess() == 0){
                	docDetail = (Map) resInfo.getMap("DOC_DETAIL");
                	fieldList = resInfo.getList("DOC_FIELD");
                	signList = resInfo.getList("DOC_MODIFY");
                	List<Map<String,String>> ilist = resInfo.getList("DOC_IDEALS");
                	if(ilist!=null && ilist.size()>0){
                		for(Map<String,String> m : ilist){
                			// Each idea name is appended with a trailing comma; the field starts
                			// as "" so nothing is prefixed.
                			commonIdeas += m.get("DOC_IDEAL_NAME")+",";
                		}
                	}
        			List<Map<String,String>> flist=resInfo.getList("DOC_FILE");
        			if(flist!=null && flist.size()>0){
        				for(int i=0;i<flist.size();i++){
        					// Each DOC_FILE map becomes a FileInfo holding its id, name, type and
        					// size, which updateUI hands to setFileRowView.
        					FileInfo fileInfo=new FileInfo();
        					fileInfo.setFileId(flist.get(i).get("DOC_FILE_ID"));
        					fileInfo.setFileName(flist.get(i).get("DOC_FILE_NAME"));
        					fileInfo.setFileType(flist.get(i).get("DOC_FILE_TYPE"));
        					fileInfo.setFileSize(flist.get(i).get("DOC_FILE_SIZE"));
        					fileList.add(fileInfo);
    	            	}
            		}

                	docActivity = (String) docDetail.get("DOC_ACTIVITY");
                	// Signing is required exactly when the DOC_MODIFY list is non-empty.
                	isSign = signList!=null && signList.size()>0 ? true : false;
                	isDoing = (String)docDetail.get("IS_GETING");
                	isBeBack = (String)docDetail.get("IS_BEBACK");
                	isSelect = (String)docDetail.get("IS_SELECT");
                	isEmptyParti = (String)docDetail.get("IS_EMPTY_PARTI");
                	workflowId = (String)docDetail.get("WORKFLOW_ID");
                	splitType = (String)docDetail.get("SPLIT_TYPE");
                	// chooseState keeps the loaded back flag while isBeBack may later change
                	// through the menu.
                	chooseState = isBeBack;
                    return true;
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
                if (result){                	
                	updateUI();        			
                }else{ 
                	// A load failure shows the message and closes the screen.
                	showToast(msg, Toast.LENGTH_SHORT);
                	DocDealActivity.this.finish();
                } 
            } catch (Exception e) {
               e.printStackTrace();
               showToast(e.getMessage(), Toast.LENGTH_SHORT);
               DocDealActivity.this.finish();
            } finally {
                if (progressDialog != null)
                    progressDialog.dismiss(); 
            }
        }
    }    
}
