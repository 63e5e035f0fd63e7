package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 〈公文客户端〉
 */
public class DocClient extends BaseClient {
	/**
	 * 
	 * 〈获取公文列表〉
	 * 
	 * @param kind  公文种类
	 * @param type  公文类别
	 * @param searchkey  检索条件
	 * @param page 页码
	 * @return 公文列表
	 */
	public ResponseObject getList(String kind, String type, String searchkey,String page) throws Exception {
		// Builds on the shared base parameters from createReqParam; every request in this client
		// starts from that list and appends its own fields.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("DOC_KIND", kind));
		reqParams.add(new BasicNameValuePair("DOC_TYPE", type));
		reqParams.add(new BasicNameValuePair("SEARCH_TEXT", searchkey));
		// Page size comes from the inherited pageSize field, not from the caller, so only the page
		// number varies per call.
		reqParams.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		reqParams.add(new BasicNameValuePair("PAGE_NO", page));
		// The response text is stored in the inherited resultJSON field before parsing, so
		// concurrent calls on one instance overwrite each other's result.
		resultJSON = HttpClient.post("/nma/mbe/doc_list", reqParams);
		return getResult(resultJSON);
	}

	/***
	 * 
	 * 〈获取公文详情〉
	 * 
	 * @param taskId
	 *            任务id
	 * @param docId
	 *            公文id
	 * @param docKind
	 *            公文种类
	 * @param docType
	 *            公文类别
	 */
	public ResponseObject getDetail(String taskId, String docId, String docKind,
			String docType) throws Exception {
		// The detail request carries both TASK_ID and DOC_ID, so the server can tell which task
		// step of the document is being viewed.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
		reqParams.add(new BasicNameValuePair("DOC_ID", docId));
		reqParams.add(new BasicNameValuePair("DOC_KIND", docKind));
		reqParams.add(new BasicNameValuePair("DOC_TYPE", docType));
		resultJSON = HttpClient.post("/nma/mbe/doc_detail", reqParams);
		return getResult(resultJSON);
	}
	
	/***
	 * 
	 * 〈公文详情节点列表〉
	 * 
	 * @param docId
	 *            公文id
	 * @param docKind
	 *            公文种类
	 * @param docType
	 *            公文类别
	 */
	public ResponseObject getFlowList(String docId, String docKind,
			String docType) throws Exception {
		// Same three keys as getOpinionList; only the endpoint differs between the flow-node list
		// and the opinion list.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("DOC_ID", docId));
		reqParams.add(new BasicNameValuePair("DOC_KIND", docKind));
		reqParams.add(new BasicNameValuePair("DOC_TYPE", docType));
		resultJSON = HttpClient.post("/nma/mbe/flow_list", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈获取公文操作列表〉
	 * 
	 * @param docId
	 *            公文id
	 * @param docKind
	 *            公文种类
	 * @param docType
	 *            公文类别
	 */
	public ResponseObject getOpinionList(String docId, String docKind,
			String docType) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("DOC_ID", docId));
		reqParams.add(new BasicNameValuePair("DOC_KIND", docKind));
		reqParams.add(new BasicNameValuePair("DOC_TYPE", docType));
		resultJSON = HttpClient.post("/nma/mbe/opinion_list", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈获取退回节点列表〉
	 * 
	 * @param taskId
	 *            任务id
	 * @param workFlowId
	 *            流程id
	 */
	public ResponseObject getBackUserList(String taskId, String workFlowId) throws Exception {
		// This endpoint names the key WORKFLOW_ID, while rollBack sends WORK_FLOW_ID; the key
		// spelling must match each endpoint.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
		reqParams.add(new BasicNameValuePair("WORKFLOW_ID", workFlowId));
		resultJSON = HttpClient.post("/nma/mbe/doc_rollback_info", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈回退〉
	 * 
	 * @param docId
	 *            公文id
	 * @param docKind
	 *            公文种类
	 * @param workFlowId
	 *            流程id
	 * @param taskId
	 *            任务id
	 * @param activityCode
	 *            节点code
	 * @param userIds
	 *            人员id
	 * @param rollBackOption
	 *            退回原因
	 * @param signOption
	 *            退回意见
	 */
	public ResponseObject rollBack(String docId, String docKind, String workFlowId,
			String taskId, String activityCode, String userIds,
			String rollBackOption, String signOption) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("DOC_ID", docId));
		reqParams.add(new BasicNameValuePair("DOC_KIND", docKind));
		// WORK_FLOW_ID here differs from the WORKFLOW_ID used by the other endpoints; renaming it
		// to match them would change what this server call receives.
		reqParams.add(new BasicNameValuePair("WORK_FLOW_ID", workFlowId));
		reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
		reqParams.add(new BasicNameValuePair("ACTIVITY_CODE", activityCode));
		reqParams.add(new BasicNameValuePair("USER_IDS", userIds));
		// rollBackOption goes out as ROLL_BACK_MES and signOption as DEAL_MESSAGE, so the two
		// texts must not be swapped.
		reqParams.add(new BasicNameValuePair("ROLL_BACK_MES", rollBackOption));
		reqParams.add(new BasicNameValuePair("DEAL_MESSAGE", signOption));
		resultJSON = HttpClient.post("/nma/mbe/doc_rollback", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈获取流转节点〉
	 * 
	 * @param docId
	 *            公文id
	 * @param taskId
	 *            任务id
	 * @param workflowId
	 *            流程id
	 * @param isBack
	 *            是否为退回后的节点选择
	 */
	public ResponseObject getUserList(String docId, String taskId, String workflowId,
			boolean isBack) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		// Starts empty and is always replaced in one of the two branches before the post.
		String path = "";
		// After a rollback the node choice needs no DOC_ID and uses a different endpoint;
		// otherwise DOC_ID is sent as well.
		if (isBack) {
			reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
			reqParams.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
			path = "/nma/mbe/doc_back_select_users";
		} else {
			reqParams.add(new BasicNameValuePair("DOC_ID", docId));
			reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
			reqParams.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
			path = "/nma/mbe/doc_selectUser";
		}
		resultJSON = HttpClient.post(path, reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈一键提交〉
	 * 
	 * @param docId
	 *            公文id
	 * @param docKind
	 *            公文种类
	 * @param workFlowId
	 *            流程id
	 * @param taskId
	 *            指定任务id
	 * @param isBeBack
	 *            传阅或者不传阅
	 * @param isEmptyParti
	 *            是否传阅的节点
	 * @param dealMsg
	 *            意见
	 */
	public ResponseObject submitDirect(String docId, String docKind, String workFlowId,
			String taskId, String isBeBack, String isEmptyParti, String dealMsg)
			throws Exception {
		// submitDirect and submitSelect send the same fields; submitSelect adds only DOC_ACTIVITY
		// and posts to a different endpoint.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("DOC_ID", docId));
		reqParams.add(new BasicNameValuePair("DOC_KIND", docKind));
		reqParams.add(new BasicNameValuePair("WORKFLOW_ID", workFlowId));
		reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
		reqParams.add(new BasicNameValuePair("IS_BEBACK", isBeBack));// 1为传阅
		reqParams.add(new BasicNameValuePair("IS_EMPTY_PARTI", isEmptyParti));
		// The opinion text travels under the key MODIFS.
		reqParams.add(new BasicNameValuePair("MODIFS", dealMsg));
		resultJSON = HttpClient.post("/nma/mbe/doc_submit", reqParams);

		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈指定下一个节点〉
	 * 
	 * @param docId
	 *            公文id
	 * @param docKind
	 *            公文种类
	 * @param workflowId
	 *            流程id
	 * @param taskId
	 *            指定任务id
	 * @param isBeBack
	 *            是否传阅
	 * @param isEmptyParti
	 *            是否传阅的节点
	 * @param dealMsg
	 *            意见
	 * @param docActivity
	 *            下一个节点
	 */
	public ResponseObject submitSelect(String docId, String docKind, String workflowId,
			String taskId, String isBeBack, String isEmptyParti, String dealMsg,
			String docActivity) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("DOC_ID", docId));
		reqParams.add(new BasicNameValuePair("DOC_KIND", docKind));
		reqParams.add(new BasicNameValuePair("WORKFLOW_ID", workflowId));
		reqParams.add(new BasicNameValuePair("TASK_ID", taskId));
		reqParams.add(new BasicNameValuePair("IS_BEBACK", isBeBack));// 1为传阅
		reqParams.add(new BasicNameValuePair("IS_EMPTY_PARTI", isEmptyParti));
		reqParams.add(new BasicNameValuePair("MODIFS", dealMsg));
		// The chosen next node; this is the only field that separates this call from submitDirect.
		reqParams.add(new BasicNameValuePair("DOC_ACTIVITY", docActivity));

		resultJSON = HttpClient.post("/nma/mbe/doc_selectSubmit", reqParams);
		return getResult(resultJSON);
	}

}
