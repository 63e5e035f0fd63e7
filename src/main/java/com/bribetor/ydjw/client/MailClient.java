/*
 * Client calls for internal mail: paged listing by mailbox, reading, deleting and saving or
 * sending a mail. Each method fills the list from the inherited createReqParam, posts it to a
 * /nma/mbe path with HttpClient.post, keeps the raw reply in the inherited resultJSON field and
 * returns getResult's conversion of it. Constants name the mailbox and operation codes, and the
 * static fields hold attachment and recipient selections shared by every instance.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.ydjw.domain.Contact;
import com.bribetor.ydjw.domain.FileInfo;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 〈邮件客户端〉
 */
public class MailClient extends BaseClient {
	public static final String MAIL_OPT = "opt";
	/**
	 * 收件箱-标识
	 */
	public static final String MAIL_TYPE_RECEIVER = "AN";
	/**
	 * 发件箱-标识
	 */
	public static final String MAIL_TYPE_SEND = "BN";
	/**
	 * 草稿箱-标识
	 */
	public static final String MAIL_TYPE_DRAFT = "CN";

	/**
	 * 添加
	 */
	public static final int MAIL_OPT＿ADD = 1;
	/**
	 * 回复
	 */
	public static final int MAIL_OPT_REPLY = 3;
	/**
	 * 重发
	 */
	public static final int MAIL_OPT_RESEND = 2;

	/**
	 * 完全发送
	 */
	public static final int MAIL_OPT_SENDBOX = 4;

	/**
	 * 新发邮件
	 */
	public static final String MAIL_CREATE_NEW = "301";

	/**
	 * 草稿
	 */
	public static final String MAIL_CREATE_DRAFT = "302";

	/**
	 * 从草稿发件
	 */
	public static final String MAIL_CREATE_SEND_DRAFT = "303";

	/**
	 * Static and without an initializer, so it is null until some caller assigns it, and from then
	 * on one list is shared by every MailClient; the same holds for the two recipient maps below.
	 */
	public static List<FileInfo> fileList;
	/**
	 * 主送缓存
	 */
	public static Map<String, Contact> mainSendSel;
	/**
	 * 抄送缓存
	 */
	public static Map<String, Contact> copySendSel;

	/**
	 * 
	 * 〈邮件列表〉
	 * 
	 * @param mailType
	 *            邮件类型
	 * @param pageNum
	 *            页码
	 * @param mailTitle
	 *            检索词
	 * @return 邮件列表
	 */
	public ResponseObject getMailList(String mailType, String pageNum,
			String mailTitle) throws Exception {
		// mailType is sent unchanged; the MAIL_TYPE_ constants above are the inbox, outbox and
		// draft codes. PAGE_SIZE comes from the inherited pageSize, so callers choose only the
		// page number and title filter.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MAIL_TYPE", mailType));
		reqParams.add(new BasicNameValuePair("PAGE_SIZE", pageSize));
		reqParams.add(new BasicNameValuePair("PAGE_NO", pageNum));
		reqParams.add(new BasicNameValuePair("MAIL_TITLE", mailTitle));
		resultJSON = HttpClient.post("/nma/mbe/mail_list", reqParams);
		return getResult(resultJSON);
	}


	/**
	 * Uses the same mail_detail path and single MAIL_ID field as getMailView, so the two methods
	 * send identical requests for the same id.
	 */
	public ResponseObject readMail(String mailId) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MAIL_ID", mailId));
		resultJSON = HttpClient.post("/nma/mbe/mail_detail", reqParams);
		return getResult(resultJSON);
	}
	
	
	/**
	 * 邮件详情
	 * 
	 * @param mailId
	 *            邮件id
	 * 
	 * @return 邮件详情
	 */
	public ResponseObject getMailView(String mailId) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MAIL_ID", mailId));
		resultJSON = HttpClient.post("/nma/mbe/mail_detail", reqParams);
		return getResult(resultJSON);
	}

	/**
	 * 
	 * 〈删除邮件〉
	 * 
	 * @param mailId
	 *            邮件id
	 * 
	 * @return 是否删除成功
	 */
	public ResponseObject deleteMail(String mailId) throws Exception {
		List<BasicNameValuePair> reqParams = createReqParam();
		// The single id string is sent under the plural key MAIL_IDS as given, without splitting.
		reqParams.add(new BasicNameValuePair("MAIL_IDS", mailId));
		resultJSON = HttpClient.post("/nma/mbe/mail_del", reqParams);
		return getResult(resultJSON);
	}
	
	/**
	 *
	 * @param mailId
	 *            邮件id
	 * @param objId
	 *            文档id
	 * 
	 * @param mainSendIds
	 *            主送人员id 多个以逗号分隔
	 * @param copySendIds
	 *            抄送人员id 多个以逗号分隔
	 * @param step
	 *            操作 1:新建 3:回复
	 * @param title
	 *            主题
	 * @param content
	 *            邮件内容
	 * @param isSave
	 *            非存草稿 0：存入草稿箱 1：正常发送
	 * @param state
	 *            状态 共用：0：邮件已接收 1邮件已读 右上角：是否回执邮件：
	 * @param isReceipt
	 *            是否回执 0:不需要回执 1:需要回执 注：0,1时发件人自己发的邮件
	 * 
	 * @return 是否保存成功
	 */
	public ResponseObject saveMail(String mailId, String objId, String mainSendIds,
			String copySendIds, String step, String title, String content,
			String isSave, String state, String isReceipt)
			throws Exception {
		// step is a string, so the int step constants above must be converted first, for example
		// String.valueOf(MAIL_OPT_REPLY) gives 3 for a reply. objId is declared second but
		// appended last as OBJECT_ID; the order of pairs does not change which value each key
		// carries.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MAIL_ID", mailId));
		reqParams.add(new BasicNameValuePair("ADDRESSEE", mainSendIds));
		reqParams.add(new BasicNameValuePair("COPY_PERSON", copySendIds));
		reqParams.add(new BasicNameValuePair("MAIL_STEP", step));
		reqParams.add(new BasicNameValuePair("MAIL_TITLE", title));
		reqParams.add(new BasicNameValuePair("MAIL_CONTENT", content));
		reqParams.add(new BasicNameValuePair("MAIL_IS_SAVE", isSave));
		reqParams.add(new BasicNameValuePair("MAIL_STATE", state));
		reqParams.add(new BasicNameValuePair("IS_RECEIPT", isReceipt));
		reqParams.add(new BasicNameValuePair("OBJECT_ID", objId));

		// Drafts and sent mail go to the same mail_add path; only the MAIL_IS_SAVE value separates
		// them.
		resultJSON = HttpClient.post("/nma/mbe/mail_add", reqParams);
		return getResult(resultJSON);
	}
	
}
