/*
 * Client calls for meetings: listing by date range or by week, searching, deleting, listing rooms,
 * creating or editing, viewing and confirming. Each method fills the list from the inherited
 * createReqParam, posts it with HttpClient.post to a /nma/mbe path, keeps the raw reply in the
 * inherited resultJSON field and returns getResult's conversion of it. Both getMeetList overloads
 * share the meeting_list path and differ only in the fields sent; Java picks between them by
 * argument count. The methods need no call order.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 〈会议客户端〉
 */
public class MeetingClient extends BaseClient {

	/**
	 * 
	 * 〈会议列表〉
	 * 
	 * @param meetDate
	 *            会议日期
	 * @param meetStartDate
	 *            会议开始时间
	 * @param meetEndDate
	 *            会议结束时间
	 * @param isChanged
	 *            是否变更
	 * @return 会议列表
	 */
	public ResponseObject getMeetList(String meetDate, String meetStartDate,
			String meetEndDate, String isChanged) throws Exception {
		// This four-argument form sends a date, start and end times and a change flag; the
		// three-argument form below sends NUM and IS_WEEK instead, so one path receives two
		// different field sets.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MEET_DATE", meetDate));
		reqParams.add(new BasicNameValuePair("MEET_START_TIME", meetStartDate));
		reqParams.add(new BasicNameValuePair("MEET_END_TIME", meetEndDate));
		reqParams.add(new BasicNameValuePair("IS_CHANGED", isChanged));
		resultJSON = HttpClient.post("/nma/mbe/meeting_list", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈会议列表-按时间〉
	 * 
	 * @param num
	 *            刷新页面数
	 * @param date
	 *            日期
	 * @param isWeek
	 *            本周会议还是全部会议
	 * @return 会议列表
	 */
	public ResponseObject getMeetList(String num, String date, String isWeek)
			throws Exception {
		// Only MEET_DATE is shared with the other overload, and no PAGE_SIZE is sent here, unlike
		// getSearchList.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("NUM", num));
		reqParams.add(new BasicNameValuePair("MEET_DATE", date));
		reqParams.add(new BasicNameValuePair("IS_WEEK", isWeek));
		resultJSON = HttpClient.post("/nma/mbe/meeting_list", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈会议列表-搜索〉
	 * 
	 * @param page
	 *            页面数
	 * @param search
	 *            搜索条件
	 * @return 会议列表
	 */
	public ResponseObject getSearchList(String page, String search)
			throws Exception {
		// Unlike both list calls, search pages with PAGE_SIZE from the inherited pageSize and
		// PAGE_NO from page.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MEET_SEARCH", search));
		reqParams.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		reqParams.add(new BasicNameValuePair("PAGE_NO", page));
		resultJSON = HttpClient.post("/nma/mbe/meeting_searchlist", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈删除会议〉
	 * 
	 * @param id
	 *            会议id
	 */
	public ResponseObject meetDelete(String id) throws Exception {
		// The id goes out as MEETING_ID, the same key used by edit, detail and confirm.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MEETING_ID", id));
		resultJSON = HttpClient.post("/nma/mbe/meeting_delete", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈获取会议室列表〉
	 * 
	 * @return 会议室列表
	 */
	public ResponseObject getRoomList() throws Exception {
		// Sends only what createReqParam supplies; the room list takes no filter from the caller.
		List<BasicNameValuePair> reqParams = createReqParam();
		resultJSON = HttpClient.post("/nma/mbe/room_list", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈会议编辑〉
	 * 
	 * @param meetId
	 *            会议id 新增会议时为空
	 * @param meetTitle
	 *            会议主题
	 * @param meetContent
	 *            会议内容
	 * @param meetPersonName
	 *            会议主持人
	 * @param meetRecorderName
	 *            会议记录人
	 * @param addrId
	 *            会议室id
	 * @param isRepeat
	 *            是否重复
	 * @param startDate
	 *            起始日期
	 * @param meetDate
	 *            结束日期
	 * @param startHour
	 *            起始时间
	 * @param endHour
	 *            结束时间
	 * @param meetAllStaffId
	 *            外部参加人员
	 * @param meetAllStaffName
	 *            外部参加人员
	 * @param meetDesc
	 *            会议摘要
	 * @param objectTempId
	 *            文件
	 * @param messageString
	 *            通知方式:
	 *            0:无提醒;1:邮件;2:手机短信;3:邮件+手机短信;4:内部邮箱;5:内部邮箱+邮件;
	 *            6:内部邮箱+手机短信;7:内部邮箱+邮件+手机短信
	 */
	public ResponseObject meetEdit(String meetId, String meetTitle,
			String meetContent, String meetPersonName, String meetRecorderName,
			String addrId, String isRepeat, String startDate, String meetDate,
			String startHour, String endHour, String meetAllStaffId,
			String meetAllStaffName, String meetDesc, String objectTempId,
			String messageString) throws Exception {
		// Parameter names and keys do not line up one to one: startDate goes to MEET_DATE,
		// meetDate to REPEAT_DATE, startHour and endHour to MEET_START_TIME and MEET_END_TIME,
		// addrId to M_ROOM_CODE, meetAllStaffName to MEET_SHOW and messageString to MEET_RECEIPT.
		// Keep this mapping when adding or renaming fields. One meeting_save path serves both
		// create and edit, told apart by the MEETING_ID value.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MEETING_ID", meetId));
		reqParams.add(new BasicNameValuePair("MEET_TITLE", meetTitle));
		reqParams.add(new BasicNameValuePair("MEET_CONTENT", meetContent));
		reqParams.add(new BasicNameValuePair("MEET_PERSON", meetPersonName));
		reqParams.add(new BasicNameValuePair("MEET_RECORDER", meetRecorderName));
		reqParams.add(new BasicNameValuePair("M_ROOM_CODE", addrId));
		reqParams.add(new BasicNameValuePair("IS_REPEAT", isRepeat));
		reqParams.add(new BasicNameValuePair("MEET_DATE", startDate));
		reqParams.add(new BasicNameValuePair("REPEAT_DATE", meetDate));
		reqParams.add(new BasicNameValuePair("MEET_START_TIME", startHour));
		reqParams.add(new BasicNameValuePair("MEET_END_TIME", endHour));
		reqParams.add(new BasicNameValuePair("MEET_ALL_STAFF", meetAllStaffId));
		reqParams.add(new BasicNameValuePair("MEET_SHOW", meetAllStaffName));
		reqParams.add(new BasicNameValuePair("MEET_DESC", meetDesc));
		reqParams.add(new BasicNameValuePair("OBJECT_TEMP_ID", objectTempId));
		reqParams.add(new BasicNameValuePair("MEET_RECEIPT", messageString));
		resultJSON = HttpClient.post("/nma/mbe/meeting_save", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈会议详情〉
	 * 
	 * @param meetingId
	 *            会议id
	 */
	public ResponseObject getMeetView(String meetingId) throws Exception {
		// Fetches one meeting by MEETING_ID from meeting_detail.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MEETING_ID", meetingId));
		resultJSON = HttpClient.post("/nma/mbe/meeting_detail", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈确认会议〉
	 * 
	 * @param meetingId
	 *            会议id
	 *@param ifConfirm
	 *            是否确认会议
	 * @param msg
	 *            备注附言
	 */
	public ResponseObject checkMeeting(String meetingId, String ifConfirm, String msg) throws Exception {
		// ifConfirm and msg are sent unchanged as IS_CONFIRM and MESSAGE; this method does not
		// check the flag's value.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MEETING_ID", meetingId));
		reqParams.add(new BasicNameValuePair("IS_CONFIRM", ifConfirm));
		reqParams.add(new BasicNameValuePair("MESSAGE", msg ));
		resultJSON = HttpClient.post("/nma/mbe/meeting_confirm", reqParams);
		return getResult(resultJSON);
	}

}
