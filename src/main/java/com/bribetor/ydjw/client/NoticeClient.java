/*
 * Client calls for notices: paged listing by category and title, fetching the category list,
 * adding or editing a notice and viewing one. Each method fills the list from the inherited
 * createReqParam, posts it with HttpClient.post to a /nma/mbe path, keeps the raw reply in the
 * inherited resultJSON field and returns getResult's conversion of it. The methods need no call
 * order, but each call overwrites resultJSON.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 〈通知公告客户端〉
 */
public class NoticeClient extends BaseClient{
	
	/**
	 * 
	 * 〈通知公告列表〉
	 * 
	 * @param typeId 分类id
	 * @param title 标题
	 * @param page 页码
	 */
	public ResponseObject getNoticeList(String typeId, String title,String page) throws Exception {
		// Page size comes from the inherited pageSize; the caller supplies only the page number,
		// category and title filter.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("BULLETIN_TYPE", typeId));
		reqParams.add(new BasicNameValuePair("BULLETIN_TITLE", title));
		reqParams.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		reqParams.add(new BasicNameValuePair("PAGE_NO", page));
		
		resultJSON = HttpClient.post("/nma/mbe/ebulletin_list", reqParams);
		return getResult(resultJSON);
	}
	
	/**
	 * 
	 * 〈获取公告类型〉
	 */
	public ResponseObject getNoticeType() throws Exception {
		// Sends only what createReqParam supplies; the category list takes no filter from the
		// caller.
		List<BasicNameValuePair> reqParams = createReqParam();
		
		resultJSON = HttpClient.post("/nma/mbe/ebulletin_talkList", reqParams);
		return getResult(resultJSON);
	}
	
	
	/**
	 * 
	 * 〈公告新增/编辑〉
	 * 
	 * @param noticeId 公告id
	 * @param noticeTitle 公告标题
	 * @param noticeType 公告分类
	 * @param noticeRange 通知范围
	 * @param noticeUserId 人员id
	 * @param noticeUserName 人员名字
	 * @param noticeContent 公告内容
	 * @param objectId 附件object_id
	 */
	public ResponseObject noticeAdd(String noticeId, String noticeTitle, String noticeType, String noticeRange,
			String noticeUserId, String noticeUserName, String noticeContent, String objectId) throws Exception {
		// One ebulletin_add path serves both add and edit, told apart by BULLETIN_ID. noticeRange
		// goes out as SCOPE_STATE, and user ids and names travel as separate USER_IDS and
		// USER_NAMES strings.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("BULLETIN_ID", noticeId));
		reqParams.add(new BasicNameValuePair("BULLETIN_TITLE", noticeTitle));
		reqParams.add(new BasicNameValuePair("BULLETIN_TYPE", noticeType));
		reqParams.add(new BasicNameValuePair("SCOPE_STATE", noticeRange));
		reqParams.add(new BasicNameValuePair("USER_IDS", noticeUserId));
		reqParams.add(new BasicNameValuePair("USER_NAMES", noticeUserName));
		reqParams.add(new BasicNameValuePair("BULLETIN_CONTENT", noticeContent));
		reqParams.add(new BasicNameValuePair("OBJECT_ID", objectId));

		resultJSON = HttpClient.post("/nma/mbe/ebulletin_add", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈公告查看〉
	 * 
	 * @param noticeId 公告id
	 */
	public ResponseObject noticeView(String noticeId) throws Exception {
		// Fetches one notice by BULLETIN_ID from ebulletin_detail.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("BULLETIN_ID", noticeId));

		resultJSON = HttpClient.post("/nma/mbe/ebulletin_detail", reqParams);
		return getResult(resultJSON);
	}
	
}
