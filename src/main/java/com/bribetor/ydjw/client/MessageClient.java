/*
 * Sends a text message by posting the numbers, names and content to the message path, then returns
 * getResult's conversion of the reply it stores in resultJSON.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * 〈短信客户端〉
 */
public class MessageClient extends BaseClient {

	/**
	 * 
	 * 〈发送短信〉
	 * 
	 * @param mobiles
	 *            电话号码组
	 * @param names
	 *            姓名组
	 * @param content
	 *            短信内容
	 * 
	 * @return 是否发送成功
	 */
	public ResponseObject sendMsg(String mobiles, String names, String content)
			throws Exception {
		// mobiles and names are each passed as one string; this method does no splitting or
		// pairing of numbers with names.
		List<BasicNameValuePair> reqParams = createReqParam();
		reqParams.add(new BasicNameValuePair("MOBILES", mobiles));
		reqParams.add(new BasicNameValuePair("ACCNAMES", names));
		reqParams.add(new BasicNameValuePair("CONTENT", content));
		resultJSON = HttpClient.post("/nma/mbe/message", reqParams);
		return getResult(resultJSON);
	}
	
	
}
