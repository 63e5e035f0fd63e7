/*
 * Fetches bulletin data. Both methods post to the same list endpoint: one sends only the SID, the
 * other adds a type and title filter, and both parse the reply through getResult.
 */
package com.bribetor.ydjw.client;

import com.bribetor.http.HttpClient;
import com.bribetor.nma.cs.agreement.pojo.ResponseObject;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BulletinClient extends BaseClient{

	public ResponseObject getBulletinSort() throws Exception{
		List<BasicNameValuePair> nameValueParis=createReqParam();
		resultJSON= HttpClient.post("/nma/mbe/ebulletin_list",nameValueParis);
		return getResult(resultJSON);
	}
	
	public ResponseObject getBulletinList(String articleType, String searchkey) throws Exception {
		List<BasicNameValuePair> nameValueParis=createReqParam();
		nameValueParis.add(new BasicNameValuePair("BULLETIN_TYPE", articleType));
		// searchkey is sent as the BULLETIN_TITLE filter alongside the type.
		nameValueParis.add(new BasicNameValuePair("BULLETIN_TITLE", searchkey));
		resultJSON= HttpClient.post("/nma/mbe/ebulletin_list",nameValueParis);
		return getResult(resultJSON);
	}
}
