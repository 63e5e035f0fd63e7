/*
 * Wraps the task and task-report endpoints of the server. Each method appends form fields to
 * createReqParam's base list and posts them to a fixed path. It stores the reply in the inherited
 * resultJSON and returns getResult's ResponseObject, with exceptions passed on to the caller.
 * Paged lists use the inherited pageSize. Some endpoints take a plural TASK_IDS key and others a
 * single TASK_ID, so an id string must go to a method whose key matches.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 任务功能client
 * 
 */
public class TaskClient extends BaseClient {

	// 任务查询列表
	public ResponseObject getTaskList(String listType, String pageNum, String fuzzyKey)
			throws Exception {
		// fuzzyKey filters under TASK_TITLE, while report listing uses FUZZY_KEY; listType is sent
		// under the same LIST_TYPE key getTaskViewDetail uses.
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("LIST_TYPE", listType));
		params.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		params.add(new BasicNameValuePair("PAGE_NO", pageNum));
		params.add(new BasicNameValuePair("TASK_TITLE", fuzzyKey));
		resultJSON = HttpClient.post(
				"/nma/mbe/task_list", params);
		return getResult(resultJSON);
	}

	// 新建任务保存
	public ResponseObject editTask(String taskId, String theme, String startDate,
			String endDate, String excutePeople, String sharepeople, String content, String isAttatch,
			String objectId, String taskState, String reportType, String complishTime) throws Exception {
		// startDate is sent as ARRANGE_TIME and endDate as END_TIME, while complishTime becomes
		// COMPLETE_TIME and objectId becomes OBJECT_TEMP_ID, all passed through unchanged.
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("TASK_TITLE", theme));
		params.add(new BasicNameValuePair("END_TIME", endDate));
		params.add(new BasicNameValuePair("EXECUTE_USER_IDS", excutePeople));
		params.add(new BasicNameValuePair("SHARE_USERS_IDS", sharepeople));
		params.add(new BasicNameValuePair("TASK_CONTENT", content));
		params.add(new BasicNameValuePair("IS_ATTACHS", isAttatch));
		params.add(new BasicNameValuePair("OBJECT_TEMP_ID", objectId));
		params.add(new BasicNameValuePair("TASK_STATE", taskState));
		params.add(new BasicNameValuePair("ARRANGE_TIME", startDate));
		params.add(new BasicNameValuePair("REPORT_TYPE", reportType));
		params.add(new BasicNameValuePair("COMPLETE_TIME", complishTime));
		resultJSON = HttpClient.post(
				"/nma/mbe/task_save", params);
		return getResult(resultJSON);
	}

	// 任务详情
	public ResponseObject getTaskViewDetail(String messageId, String type)
			throws Exception {
		// Uses the same TASK_ID and LIST_TYPE keys as the list calls, so a caller can pass along
		// the listType it listed with.
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("TASK_ID", messageId));
		params.add(new BasicNameValuePair("LIST_TYPE", type));
		resultJSON = HttpClient.post(
				"/nma/mbe/task_detail", params);
		return getResult(resultJSON);
	}

	// 任务汇报查询列表
	public ResponseObject getTaskViewReportList(String messageId,
			String pageNum, String fuzzTitle, String listType) throws Exception {
		// Reports of one task, paged by pageNum with the inherited pageSize and filtered by
		// fuzzTitle under FUZZY_KEY.
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("TASK_ID", messageId));
		params.add(new BasicNameValuePair("PAGE_NO", pageNum));
		params.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		params.add(new BasicNameValuePair("FUZZY_KEY", fuzzTitle));
		params.add(new BasicNameValuePair("LIST_TYPE", listType));
		resultJSON = HttpClient.post(
				"/nma/mbe/report_list", params);
		return getResult(resultJSON);
	}
	
	// 任务催办
	public ResponseObject hurryToDo(String messageId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		// messageId goes out unchanged under the plural TASK_IDS key, as in reverseTask.
		params.add(new BasicNameValuePair("TASK_IDS", messageId));
		resultJSON = HttpClient.post(
				"/nma/mbe/task_remind", params);
		return getResult(resultJSON);
	}
	

	// 汇报发布
	public ResponseObject publishTaskReport(String reportId, String taskId, String reportType,
			String reportContent, String isAttachs, String objId, String percentage) throws Exception {
		// reportId is sent as REPORT_ID along with the parent taskId, objId becomes OBJECT_TEMP_ID
		// as in editTask, and percentage passes through as a string.
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("REPORT_ID", reportId));
		params.add(new BasicNameValuePair("TASK_ID", taskId));
		params.add(new BasicNameValuePair("REPORT_TYPE", reportType));
		params.add(new BasicNameValuePair("REPORT_CONTENT", reportContent));
		params.add(new BasicNameValuePair("IS_ATTACHS", isAttachs));
		params.add(new BasicNameValuePair("OBJECT_TEMP_ID", objId));
		params.add(new BasicNameValuePair("PERCENTAGE", percentage));
		resultJSON = HttpClient.post(
				"/nma/mbe/report_save", params);
		return getResult(resultJSON);
	}

	// 任务的汇报详情
	public ResponseObject getTaskReportView(String messageId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("REPORT_ID", messageId));
		resultJSON = HttpClient.post(
				"/nma/mbe/report_detail", params);
		return getResult(resultJSON);
	}

	// 任务删除
	public ResponseObject deleteTask(String messageId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		// Deletion uses the single TASK_ID key, unlike hurryToDo and reverseTask, which send
		// TASK_IDS.
		params.add(new BasicNameValuePair("TASK_ID", messageId));
		resultJSON = HttpClient.post(
				"/nma/mbe/task_delete", params);
		return getResult(resultJSON);
	}

	// 任务作废
	public ResponseObject reverseTask(String messageId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("TASK_IDS", messageId));
		resultJSON = HttpClient.post(
				"/nma/mbe/task_revoke", params);
		return getResult(resultJSON);
	}
}
