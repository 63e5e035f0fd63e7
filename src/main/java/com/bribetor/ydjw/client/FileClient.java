/*
 * Asks the server to delete a file by id and type, reusing BaseClient's parameter list and
 * getResult, but posting to a full URL from Cache through HttpClient.postParticular.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 
 *        <p>
 *        〈文件删除客户端〉
 *  
 */
public class FileClient extends BaseClient{
	
		
	/**
	 * Read from Cache when the instance is built, so a later change to Cache.FILE_DELETE_URL does
	 * not reach existing instances.
	 */
	private String url = Cache.FILE_DELETE_URL;
	
	/**
	 * 
	 * 〈删除〉
	 */
	public ResponseObject deleteFile(String fileId, String type) throws Exception {
		List<BasicNameValuePair> reqParams = this.createReqParam();
		reqParams.add(new BasicNameValuePair("fileId",fileId));
		reqParams.add(new BasicNameValuePair("type",type));
		resultJSON = HttpClient.postParticular(url, reqParams);
		return getResult(resultJSON);
	}
	
}
