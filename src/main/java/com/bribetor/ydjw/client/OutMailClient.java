/*
 * Wraps the server's mail endpoints for inbox, outbox and mail-account data. Each method takes the
 * base list from createReqParam and appends its own form fields. It posts them to a fixed server
 * path with HttpClient.post and stores the reply in the inherited resultJSON field. getResult then
 * turns that reply into the returned ResponseObject. Paged lists take their size from the
 * inherited pageSize, and failures from the post or from getResult are not caught here.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class OutMailClient extends BaseClient {

	/**
	 * The state argument is sent as MAIL_ACCOUNT_ID and key as MAIL_FUZZY_KEY, so callers pass the
	 * account id first and the search text last.
	 */
	public ResponseObject getMailInBoxList(String state, String pageNum,
			String key) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_ID", state));
		params.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		params.add(new BasicNameValuePair("PAGE_NO", pageNum));
		params.add(new BasicNameValuePair("MAIL_FUZZY_KEY", key));
		// resultJSON is an instance field, so it holds this reply only until the next call on the
		// same client replaces it.
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailInbox_list", params);
		return getResult(resultJSON);
	}
	
	/**
	 * mailType goes out under the key MASSAGE_TYPE exactly as spelled, while saveMail uses
	 * MESSAGE_TYPE, so changing either spelling changes what the server receives.
	 */
	public ResponseObject getMailOutBoxList(String mailType, String accountid,
			String pageNum, String fuzzTitle) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MASSAGE_TYPE", mailType));
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_ID", accountid));
		params.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		params.add(new BasicNameValuePair("PAGE_NO", pageNum));
		params.add(new BasicNameValuePair("MAIL_FUZZY_KEY", fuzzTitle));
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailOutbox_list", params);
		return getResult(resultJSON);
	}
	
	public ResponseObject getAccountList() throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		// Account listing ignores the inherited pageSize and always requests page 1 with size 100,
		// so this method offers no way to ask for later pages.
		params.add(new BasicNameValuePair("PAGE_SIZE", "100"));
		params.add(new BasicNameValuePair("PAGE_NO", "1"));
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailAccount_list", params);
		return getResult(resultJSON);
	}

	/**
	 * Arguments map by position, not by name: temp is the account id, account the name, type the
	 * user account and boxname the site, and the password field is always sent blank.
	 */
	public ResponseObject newAccount(String temp, String account, String type,
			String boxname, String state, String makeMessage, String remMessage)
			throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_ID", temp));
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_NAME", account));
		params.add(new BasicNameValuePair("USER_ACCOUNT", type));
		params.add(new BasicNameValuePair("USER_PASSWORD", ""));
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_SITE", boxname));
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_STATE", remMessage));// 邮件账号状态
		params.add(new BasicNameValuePair("MAIL_SMS_STATE", makeMessage)); // 邮件短信提醒
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailAccount_save", params);
		return getResult(resultJSON);
	}

	public ResponseObject accountView(String mailAccountId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_ID", mailAccountId));
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailAccount_detail", params);
		return getResult(resultJSON);
	}

	public ResponseObject deleteAccount(String objIds) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_IDS", objIds));
		resultJSON = HttpClient
				.post("/nma/mbe/netMailAccount_delete", params);
		return getResult(resultJSON);
	}

	/**
	 * mailid sets MAIL_OUTBOX_ID, objId the account, addName the recipients, oldSendAddress the
	 * copy list and isDraft the MESSAGE_TYPE.
	 */
	public ResponseObject saveMail(String mailid, String objId, String objTempId,
			String addName, String oldSendAddress, String step, String mailTheme,
			String editText, String isDraft, String receiptType) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_OUTBOX_ID", mailid));
		params.add(new BasicNameValuePair("MAIL_ACCOUNT_ID", objId));
		params.add(new BasicNameValuePair("MESSAGE_ID", ""));
		params.add(new BasicNameValuePair("MESSAGE_SUBJECT", mailTheme));
		params.add(new BasicNameValuePair("ADDRESSES", addName));
		params.add(new BasicNameValuePair("BLIND_PERSON", ""));
		params.add(new BasicNameValuePair("COPY_PERSON", oldSendAddress));
		params.add(new BasicNameValuePair("OBJECT_TEMP_ID", objTempId));
		params.add(new BasicNameValuePair("MESSAGE_CONTENT", editText));
		params.add(new BasicNameValuePair("MESSAGE_TYPE", isDraft));
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailOutbox_save", params);
		return getResult(resultJSON);
	}

	/**
	 * Inbox detail keys its id as MAIL_INBOX_ID, while getMailOutView uses MAIL_OUTBOX_ID, so an
	 * id must go to the view for its own box.
	 */
	public ResponseObject getMailInView(String messageId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_INBOX_ID", messageId));
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailInbox_detail", params);
		return getResult(resultJSON);
	}

	public ResponseObject getMailOutView(String messageId) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		params.add(new BasicNameValuePair("MAIL_OUTBOX_ID", messageId));
		resultJSON = HttpClient.post(
				"/nma/mbe/netMailOutbox_detail", params);
		return getResult(resultJSON);
	}

	/**
	 * The box is chosen by an exact, case-sensitive match on "AN". With "AN", the ids go as
	 * MAIL_INBOX_IDS to the inbox delete path. Any other code, including "an" or null, sends
	 * MAIL_OUTBOX_IDS to the outbox path.
	 */
	public ResponseObject deleteMail(String messageId, String mailTypeCode) throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		if("AN".equals(mailTypeCode)){
			params.add(new BasicNameValuePair("MAIL_INBOX_IDS", messageId));
			resultJSON = HttpClient.post(
					"/nma/mbe/netMailInbox_delete", params);
		}else{
			params.add(new BasicNameValuePair("MAIL_OUTBOX_IDS", messageId));
			resultJSON = HttpClient.post(
					"/nma/mbe/netMailOutbox_delete", params);
		}
		return getResult(resultJSON);
	}
	
	
	
	
}
