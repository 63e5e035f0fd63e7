/*
 * Builds a new DefaultHttpClient on every call, with connect and read timeouts taken from
 * Configuration.
 */
package com.bribetor.http;

import com.bribetor.util.Configuration;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 每次请求新建一个客户端，超时取自配置；用完由调用者关闭其连接管理器.
 */
public class SingleClient implements HttpClientPool {

	public org.apache.http.client.HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Both values are milliseconds; a missing or non-numeric key throws NumberFormatException
		// here and no client is returned.
		HttpConnectionParams.setConnectionTimeout(params, Integer.parseInt(Configuration.getPropertyByStr("client.timeout")));
		HttpConnectionParams.setSoTimeout(params, Integer.parseInt(Configuration.getPropertyByStr("client.socketout")));
		return new DefaultHttpClient(params);
	}
}
