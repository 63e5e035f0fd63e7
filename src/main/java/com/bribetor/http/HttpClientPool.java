/*
 * Supplies the Apache HttpClient that each HttpClient POST call uses.
 */
package com.bribetor.http;

public interface HttpClientPool {
	public org.apache.http.client.HttpClient getHttpClient();
}
