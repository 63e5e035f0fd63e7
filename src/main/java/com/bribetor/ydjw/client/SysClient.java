/*
 * Wraps the settings and session endpoints: feedback, password changes, user info, login, logout
 * and an unread count. Most methods extend createReqParam's list, post to a fixed path, keep the
 * reply in the inherited resultJSON and return getResult's ResponseObject, letting exceptions
 * reach the caller. Two methods break that pattern. logOff builds a bare list and swallows
 * failures, and getUserUnread posts to a full URL and returns null on failure. Login and the
 * unread query read static Cache values at call time.
 */
package com.bribetor.ydjw.client;

import android.util.Log;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.StringHelper;
import com.bribetor.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 设置功能client
 * 
 */
public class SysClient extends BaseClient {

	// 增加反馈意见
	public ResponseObject newFeedback(String adType, String adTitle) throws Exception {
		// ADVICE_ID is sent blank here, while insertFeedbackInView posts the same three fields to
		// the same feedback_add path with a given id.
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("ADVICE_TYPE", adType));
		params.add(new BasicNameValuePair("ADVICE_CONTENT", adTitle));
		params.add(new BasicNameValuePair("ADVICE_ID", ""));
		resultJSON = HttpClient.post(
				"/nma/mbe/feedback_add", params);
		return getResult(resultJSON);
	}

	// 反馈意见列表
	public ResponseObject getFeedbackList(String pageNum, String fuzzyKey) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		params.add(new BasicNameValuePair("PAGE_NO", pageNum));
		// The search text travels under ADVICE_CONTENT, the same key newFeedback uses for the
		// feedback body.
		params.add(new BasicNameValuePair("ADVICE_CONTENT", fuzzyKey));
		resultJSON = HttpClient.post(
				"/nma/mbe/feedback_list", params);
		return getResult(resultJSON);
	}
	
	// 反馈意见详细信息以及回复列表
	public ResponseObject getFeedbackViewList(String adid) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("ADVICE_ID", adid));
		resultJSON = HttpClient.post(
				"/nma/mbe/feedback_detail", params);
		return getResult(resultJSON);
	}

	// 增加反馈意见评论
	public ResponseObject insertFeedbackInView(String adid, String adviceMessage, String adType) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("ADVICE_ID", adid));
		params.add(new BasicNameValuePair("ADVICE_CONTENT", adviceMessage));
		params.add(new BasicNameValuePair("ADVICE_TYPE", adType));
		resultJSON = HttpClient.post(
				"/nma/mbe/feedback_add", params);
		return getResult(resultJSON);
	}

	// 获取密码修改的首选项
	public ResponseObject getModifyPasswordResponse() throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		resultJSON = HttpClient.post(
				"/nma/mbe/modfiy_choose", params);
		return getResult(resultJSON);
	}

	// 修改密码
	public ResponseObject modifyPassword(String currentPsw, String newPsw) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("CURRENT_PASSWORD", currentPsw));
		params.add(new BasicNameValuePair("NEW_PASSWORD", newPsw));
		resultJSON = HttpClient.post("/nma/mbe/modfiy_submit", params);
		return getResult(resultJSON);
	}
	
	

	//获取本人名片信息
	public ResponseObject getUserInfo() throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		resultJSON = HttpClient.post("/nma/esb/user_info", params);
		return getResult(resultJSON);
	}

	//用户认证
	public ResponseObject userAuth(String userName, String pwd) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		// CLIENT_TIME is taken at call time and the device fields come from static Cache values,
		// so whatever Cache holds when this runs is what the server receives.
		params.add(new BasicNameValuePair("CLIENT_TIME", TimeHelper
				.getCurrentTime()));
		params.add(new BasicNameValuePair("HAND_MODEL", Cache.HANDMODEL));
		params.add(new BasicNameValuePair("HAND_IMSI", Cache.IMSI));
		params.add(new BasicNameValuePair("HAND_RRSOLUTION", Cache.RESOLUTION));
		params.add(new BasicNameValuePair("NMA_VERSION", Cache.NMAVERSION));
		params.add(new BasicNameValuePair("HAND_SYSTEM", "android"));
		params.add(new BasicNameValuePair("HAND_SYSTEM_VERSION", Cache.HANDSYS));
		params.add(new BasicNameValuePair("LOGIN_NAME", userName));
		params.add(new BasicNameValuePair("PASSWORD", pwd));
		resultJSON = HttpClient.post(
				"/nma/esb/login_mobile_esb_service", params);
		return getResult(resultJSON);
	}
	
	//注销
	public void logOff(String Sid, String exceptionMessage, String userMessage, String sessionId){
		try{
			// A fresh list is used instead of createReqParam, so no base parameters are attached
			// and only these four fields are sent.
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("SID", Sid));
			params.add(new BasicNameValuePair("CLIENT_EXCEPTION_MSG", exceptionMessage));
			params.add(new BasicNameValuePair("USER_MSG", userMessage));
			params.add(new BasicNameValuePair("SESSION_ID", sessionId));
			// The reply is discarded, so resultJSON keeps whatever the previous call left in it.
			HttpClient.post("/nma/esb/login_out_mobile_esb_service", params);
		} catch(Exception e) {
			// Any failure is printed and logged under the NMA tag, then ignored, so logout never
			// throws to its caller.
			e.printStackTrace();
			Log.e("NMA","用户注销出错:" + e.getMessage());
		}
	}
	
	//获取用户待办及未读
	public ResponseObject getUserUnread() {
		try {
			ResponseObject obj = null;
			// The built-in default is replaced by Cache.UNREAD_URL whenever that is non-blank, and
			// in both cases Cache.SID is appended as the userId query value.
			String url = "http://203.0.113.1:8088/nma-s-mask/statistics!getNoReadCount.do?userId="+Cache.SID;
			if(!StringHelper.isBlank(Cache.UNREAD_URL)){
				url = Cache.UNREAD_URL+"?userId="+Cache.SID;
			}
			List<BasicNameValuePair> params = this.createReqParam();
			// postParticular receives a complete URL, where the other methods give post a server
			// path.
			resultJSON = HttpClient.postParticular(url, params);
			obj = this.getResult(resultJSON);
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("NMA", "获取用户待办及未读数据出错:" + e.getMessage());
			// Callers must check for null, because any failure here is logged and turned into a
			// null return.
			return null;
		}
	}
	
	/**
	 * ss is sent as STEP and ssid as CODE, together with the new password, to the first-login
	 * password path.
	 */
	public ResponseObject gainValidation(String ss, String ssid,
			String newPassword) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("STEP", ss));
		params.add(new BasicNameValuePair("CODE", ssid));
		params.add(new BasicNameValuePair("NEW_PASSWORD", newPassword));
		resultJSON = HttpClient
				.post("/nma/mbe/firstlogin_modfiy_password", params);
		return getResult(resultJSON);
	}
	
	
}
