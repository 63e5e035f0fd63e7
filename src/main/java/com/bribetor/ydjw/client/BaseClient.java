/*
 * Shared base for the request clients: createReqParam starts a new parameter list holding the
 * cached SID, subclasses add their own fields and post them, and getResult turns the returned JSON
 * into a ResponseObject through the agreement parser.
 */
package com.bribetor.ydjw.client;

import com.bribetor.nma.cs.agreement.parser.AgreementParserFactory;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BaseClient {
	
	/**
	 * Read once per instance from configuration and sent as PAGE_SIZE by paged list requests.
	 */
	public String pageSize=Configuration.getPropertyByStr("list.pagesize");
	
	public String resultJSON;
	
	public ResponseObject resInfo;
	
	public List<BasicNameValuePair> createReqParam(){
		List<BasicNameValuePair> nameValuePairs=new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("SID",Cache.SID));
		return nameValuePairs;
	}

	public ResponseObject getResult(String resultJSON) throws Exception {
	    try {
	    	ResponseObject resInfo=AgreementParserFactory.getAgreementParser().stringToResponse(resultJSON);
	    	return resInfo;
        } catch (Exception ex) {
        	ex.printStackTrace();
            // Any parse failure is rethrown as a checked exception with a fixed message, keeping
            // the original as its cause.
            throw new Exception("解析服务端响应数据出错!",ex);
        }
	}
}
