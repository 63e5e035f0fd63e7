/*
 * Posts only the base request parameters to the path held in the service field and returns the
 * parsed reply as a ResponseObject.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 推荐应用client
 * 
 */
public class RecomClient extends BaseClient {

	private String service = "";
	
	public ResponseObject getList() throws Exception {
		List<BasicNameValuePair> params = this.createReqParam();
		resultJSON = HttpClient.post(service, params);
		return getResult(resultJSON);

	}
}
