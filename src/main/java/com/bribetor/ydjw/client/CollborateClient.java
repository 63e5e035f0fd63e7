/*
 * Wraps the collaboration workflow endpoints: listing documents and templates, reading detail,
 * flow and opinion data, choosing users, and submitting, rolling back or creating documents. Each
 * method starts from createReqParam so the SID comes first, adds its own fields, posts to one
 * fixed path and parses the reply with getResult, leaving the raw text in resultJSON. The only
 * branching is in getUserList, where the isback flag picks both the endpoint and the fields.
 * Parameter names often differ from the server field names they are sent as, so the mapping inside
 * each method is what the server sees.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class CollborateClient extends BaseClient{

	/**
	 * Paging combines pageSize from configuration with the caller's pageNo; templeType, docStatus
	 * and searchkey go out as DOCUMENT_TEM_TYPE, DOC_TYPE and DOC_TITLE.
	 */
	public ResponseObject getList(String templeType, String docStatus, String searchkey, String pageNo) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("DOCUMENT_TEM_TYPE",templeType));
		nameValuePairs.add(new BasicNameValuePair("DOC_TYPE",docStatus));
		nameValuePairs.add(new BasicNameValuePair("DOC_TITLE",searchkey)); 
		nameValuePairs.add(new BasicNameValuePair("PAGE_SIZE",pageSize)); 
		nameValuePairs.add(new BasicNameValuePair("PAGE_NO",pageNo)); 
	    resultJSON= HttpClient.post("/nma/mbe/collaborate_list",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	/**
	 * Sends only the SID.
	 */
	public ResponseObject getCollborateTemList() throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
	    resultJSON= HttpClient.post("/nma/mbe/collaborate_tems",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	public ResponseObject getFlowList(String docId,String taskId) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		// docId is sent as WORKFLOW_ID and taskId as DOCUMENT_STATE, so callers must pass values
		// that fit those server fields.
		nameValuePairs.add(new BasicNameValuePair("WORKFLOW_ID",docId));
		nameValuePairs.add(new BasicNameValuePair("DOCUMENT_STATE",taskId));
	    resultJSON= HttpClient.post("/nma/mbe/coll_flow_list",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	public ResponseObject getOpinionList(String docId,String taskId) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		// Here taskId is sent as DOC_TYPE.
		nameValuePairs.add(new BasicNameValuePair("DOC_ID",docId));
		nameValuePairs.add(new BasicNameValuePair("DOC_TYPE",taskId));
	    resultJSON= HttpClient.post("/nma/mbe/coll_opinion_list",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	public ResponseObject getBackUserList(String taskId,String workflowId) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
		nameValuePairs.add(new BasicNameValuePair("WORKFLOW_ID",workflowId));
	    resultJSON= HttpClient.post("/nma/mbe/coll_rollback_info",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	public ResponseObject rollBack(String docId,String workflowId,String taskId,String activityId,String user,String backOption,String signOption) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		// The workflow id goes out under WORK_FLOW_ID, unlike the WORKFLOW_ID key in the other
		// workflow calls; user is sent as USER_IDS and backOption as ROLL_BACK_MES.
		nameValuePairs.add(new BasicNameValuePair("WORK_FLOW_ID",workflowId));
		nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
		nameValuePairs.add(new BasicNameValuePair("ACTIVITY_CODE",activityId));
		nameValuePairs.add(new BasicNameValuePair("USER_IDS",user));
		nameValuePairs.add(new BasicNameValuePair("ROLL_BACK_MES",backOption));
	    resultJSON= HttpClient.post("/nma/mbe/coll_roll_back",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	public ResponseObject getUserList(String docId,String taskId,String workflowId,boolean isback) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		String url;
		// Example: isback true posts TASK_ID and WORKFLOW_ID to coll_back_select_users; false also
		// adds DOC_ID first and posts to coll_select_users.
		if(isback){
			nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
			nameValuePairs.add(new BasicNameValuePair("WORKFLOW_ID",workflowId));
			url= "/nma/mbe/coll_back_select_users";
		}
		else{ 
			nameValuePairs.add(new BasicNameValuePair("DOC_ID",docId));
			nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
			nameValuePairs.add(new BasicNameValuePair("WORKFLOW_ID",workflowId));
			url = "/nma/mbe/coll_select_users";
		}
	    resultJSON= HttpClient.post(url,nameValuePairs); 
		return getResult(resultJSON);
	}
	
	/**
	 * Sends the whole document state in one request to coll_transaction; modelfs goes out as
	 * MODIFS, json as DOC_JSON, type as TEM_TYPE and formData as OBJECT_ID.
	 */
	public ResponseObject submitDirect(String docId,String workflowId,String taskId,String isbeback,String isparti,String modelfs,String json,String templeId,String woid,String type,String formId,String title, String formData) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
			nameValuePairs.add(new BasicNameValuePair("DOC_ID",docId));
			nameValuePairs.add(new BasicNameValuePair("WORKFLOW_ID",workflowId));
			nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
			nameValuePairs.add(new BasicNameValuePair("IS_BEBACK",isbeback));
			nameValuePairs.add(new BasicNameValuePair("IS_EMPTY_PARTI",isparti));
			nameValuePairs.add(new BasicNameValuePair("MODIFS",modelfs));
			nameValuePairs.add(new BasicNameValuePair("DOC_JSON",json));
			nameValuePairs.add(new BasicNameValuePair("TEMPLATE_ID",templeId));
			nameValuePairs.add(new BasicNameValuePair("WO_ID",woid));
			nameValuePairs.add(new BasicNameValuePair("TEM_TYPE",type));
			nameValuePairs.add(new BasicNameValuePair("FORM_ID",formId));
			nameValuePairs.add(new BasicNameValuePair("DOC_TITLE",title));
			nameValuePairs.add(new BasicNameValuePair("OBJECT_ID",formData));
			resultJSON= HttpClient.post("/nma/mbe/coll_transaction",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	/**
	 * Sends the same fields as submitDirect plus DOC_ACTIVITY, and posts them to a different
	 * endpoint.
	 */
	public ResponseObject submitSelect(String docId,String workflowId,String taskId,String isbeback,String isparti,String modelfs,String docActivity,String json,String templeId,String woId,String type,String formId,String title, String formData) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("DOC_ID",docId));
		nameValuePairs.add(new BasicNameValuePair("WORKFLOW_ID",workflowId));
		nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
		nameValuePairs.add(new BasicNameValuePair("IS_BEBACK",isbeback));
		nameValuePairs.add(new BasicNameValuePair("IS_EMPTY_PARTI",isparti));
		nameValuePairs.add(new BasicNameValuePair("MODIFS",modelfs));
		nameValuePairs.add(new BasicNameValuePair("DOC_ACTIVITY",docActivity));
		nameValuePairs.add(new BasicNameValuePair("DOC_JSON",json));
		nameValuePairs.add(new BasicNameValuePair("TEMPLATE_ID",templeId));
		nameValuePairs.add(new BasicNameValuePair("WO_ID",woId));
		nameValuePairs.add(new BasicNameValuePair("TEM_TYPE",type));
		nameValuePairs.add(new BasicNameValuePair("FORM_ID",formId));
		nameValuePairs.add(new BasicNameValuePair("DOC_TITLE",title));
		nameValuePairs.add(new BasicNameValuePair("OBJECT_ID",formData));
	    resultJSON= HttpClient.post("/nma/mbe/coll_select_sbumit",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	/**
	 * getDetail and getView send the same three fields and differ only in endpoint, coll_detail
	 * versus coll_y_detail; dcoType is sent as DOC_TYPE.
	 */
	public ResponseObject getDetail(String taskId,String docId,String dcoType ) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
		nameValuePairs.add(new BasicNameValuePair("DOC_ID",docId));
		nameValuePairs.add(new BasicNameValuePair("DOC_TYPE",dcoType));
	    resultJSON= HttpClient.post("/nma/mbe/coll_detail",nameValuePairs); 
		return getResult(resultJSON);
	}
	
	public ResponseObject getView(String taskId,String docId,String dcoType)throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("TASK_ID",taskId));
		nameValuePairs.add(new BasicNameValuePair("DOC_ID",docId));
		nameValuePairs.add(new BasicNameValuePair("DOC_TYPE",dcoType));
	    resultJSON= HttpClient.post("/nma/mbe/coll_y_detail",nameValuePairs); 
		return getResult(resultJSON);
	}
	

	/**
	 * type is sent as TEM_TYPE, the same key the submit methods use for their type.
	 */
	public ResponseObject newAdd(String type) throws Exception{
		List<BasicNameValuePair> nameValuePairs = createReqParam();
		nameValuePairs.add(new BasicNameValuePair("TEM_TYPE",type));
	    resultJSON= HttpClient.post("/nma/mbe/coll_add",nameValuePairs); 
		return getResult(resultJSON);
	}
}
