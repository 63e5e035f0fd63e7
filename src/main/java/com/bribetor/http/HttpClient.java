/*
 * Sends form-encoded POST requests through an Apache HttpClient and returns the response body as a
 * string. Network failures and non-200 status codes become Exceptions with user-facing Chinese
 * messages. post prefixes the configured server URL to an API path, while postParticular takes a
 * full URL; otherwise both run the same steps. When the client.cache property is "true" and
 * isException allows it, saveData writes a successful body to a file. loadData reads a cached body
 * back under the same slash-to-underscore file name. loadResource opens a plain URLConnection and
 * returns its stream.
 */
package com.bribetor.http;

import android.content.Context;
import android.util.Log;

import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;
import com.bribetor.util.Constants;
import com.bribetor.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

/**
 * 1、POST
 * 2、读取数据缓存
 * 3、通用错误处理
 *
 */
public class HttpClient implements Serializable {

	 private final long serialVersionUID = -176092625883595547L;

	 private static final String LOGTAG = LogUtils.makeLogTag(HttpClient.class);

	// 系统是否开启缓存
	private static String cache = Configuration.getPropertyByStr("client.cache");
	
	/**
	 * Read once when the class loads, like cache above; post concatenates it directly with each
	 * API path, so it must hold everything that comes before that path.
	 */
	private static String SERVER_URL = Configuration.getPropertyByStr("server.url");

	/**
	 * Only OK counts as success; every other code goes through getErrorCause, whose cases use the
	 * remaining constants.
	 */
	private final static int OK = 200;
	private final static int NOT_MODIFIED = 304;
	private final static int BAD_REQUEST = 400;
	private final static int NOT_AUTHORIZED = 401;
	private final static int FORBIDDEN = 403;
	private final static int NOT_FOUND = 404;
	private final static int NOT_ACCEPTABLE = 406;
	private final static int INTERNAL_SERVER_ERROR = 500;
	private final static int BAD_GATEWAY = 502;
	private final static int SERVICE_UNAVAILABLE = 503;

	// POST方式
	public static String post(String api, List<BasicNameValuePair> params) throws Exception {
		Log.d(LOGTAG, "Request:");
		Log.d(LOGTAG, "POST:" + SERVER_URL + api);

		// A client is obtained for each call, and its connection manager is shut down in the
		// finally block, so no connections carry over between requests.
		HttpClientPool httpClientPool = new SingleClient();
		org.apache.http.client.HttpClient httpClient = httpClientPool.getHttpClient();
        
		// 处理请求的参数
		for (BasicNameValuePair s : params) {
			// Only parameter names are logged, never their values.
			Log.d(LOGTAG, s.getName());
		}

		HttpPost httpPost = new HttpPost(SERVER_URL + api);
		try {
			// The checked encoding exception is rewrapped as a plain Exception, so callers handle
			// a single exception type.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			throw new Exception(e1.getMessage(), e1);
		}
		String strResult = "";
		try {
			// 以post方式请求API，获取返回结果
			HttpResponse response = httpClient.execute(httpPost);
			// On 200 the body is decoded with Constants.CHAR_SET. If caching is on and isException
			// returns false, the body is written to disk before it is logged; any other status
			// throws below.
			if (response.getStatusLine().getStatusCode() == OK) {

				// 解析返回数据
				strResult = EntityUtils.toString(response.getEntity(), Constants.CHAR_SET);
				//保存本地缓存，
				if (cache != null && cache.equals("true") && !isException(api))
					saveData(api, strResult);
				Log.d(LOGTAG, "Result:" + strResult);
			} else {
				Log.e(LOGTAG, "Error Response: " + response.getStatusLine().toString());
				// This plain Exception is not an IOException, so none of the catch clauses below
				// intercept it, and it reaches the caller after the finally block runs.
				throw new Exception("服务响应错误: "+getErrorCause(response.getStatusLine().getStatusCode()));
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException, HttpHostConnectException and SocketTimeoutException all
			// extend IOException, so their clauses must come before the IOException one, since
			// Java rejects a subclass catch placed after its superclass.
			e.printStackTrace();

			throw new Exception("网络连接错误,请检查您的网络！", e);
		} catch (HttpHostConnectException connectException) {
			throw new Exception("服务器连接失败，请联系管理员！", connectException);
		} catch (SocketTimeoutException timeoutException) {
			throw new Exception("连接超时，请重试！", timeoutException);
		} catch (IOException e) {
			e.printStackTrace();

			throw new Exception("网络连接错误，请检查您的网络！", e);
		} finally {
			// Runs on success and on every thrown path, closing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		// 返回结果
		return strResult;
	}

	/**
	 * Same flow as post, but url is used as given with no SERVER_URL prefix, and the whole URL
	 * serves both as the isException input and as the cache key.
	 */
	public static String postParticular(String url, List<BasicNameValuePair> params) throws Exception {
		Log.d(LOGTAG, "Request:");
		Log.d(LOGTAG, "POST Particular:" + url);

		HttpClientPool httpClientPool = new SingleClient();
		org.apache.http.client.HttpClient httpClient = httpClientPool.getHttpClient();


		HttpPost httpPost = new HttpPost(url);
		// 处理请求的参数
		for (BasicNameValuePair s : params) {
			Log.d(LOGTAG, s.getName());
		}

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();

			throw new Exception(e1.getMessage(), e1);
		}

		String strResult = "";
		try {
			// 以post方式请求API，获取返回结果
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == OK) {
				strResult = EntityUtils.toString(response.getEntity(), Constants.CHAR_SET);
				//保存本地缓存，
				if (cache != null && cache.equals("true") && !isException(url))
					saveData(url, strResult);
				Log.d(LOGTAG, "Result:" + strResult);
			} else {
				Log.e(LOGTAG, "Error Response: " + response.getStatusLine().toString());
				throw new Exception("服务响应错误: "+getErrorCause(response.getStatusLine().getStatusCode()));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			throw new Exception("网络连接错误,请检查您的网络！", e);
		} catch (HttpHostConnectException connectException) {
			throw new Exception("服务器连接失败，请联系管理员！", connectException);
		} catch (SocketTimeoutException timeoutException) {
			throw new Exception("连接超时，请重试！", timeoutException);
		} catch (IOException e) {
			e.printStackTrace();

			throw new Exception("网络连接错误，请检查您的网络！", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return strResult;
	}


	/**
	 * 保存返回的数据，用做缓存
	 * 
	 * @param api
	 * @param data
	 */
	public static void saveData(String api, String data) {
		try {
			
			// Each slash becomes an underscore to give a flat file name, e.g. /nma/mbe/task_list
			// becomes _nma_mbe_task_list.
			String fileName = api.replaceAll("/", "_");
			// A file under Cache.LOCAL_FOLDER; FileOutputStream overwrites any earlier file for
			// the same path.
			File f = new File(Cache.LOCAL_FOLDER + "/" + fileName);
			FileOutputStream outStream = new FileOutputStream(f);
			// String.getBytes() here encodes with the platform default charset.
			outStream.write(data.getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();

			// Failures are logged and swallowed, so a failed cache write never fails the request
			// that triggered it.
			Log.e(LOGTAG, "保存数据缓存出错：" + e.getMessage());
		}
	}

	/**
	 * 读取本地缓存的数据
	 * 
	 * @param context
	 * @param api
	 * @return
	 */
	public static String loadData(Context context, String api) {
		// Returned unchanged when anything fails, so callers get an empty string both for a
		// missing cache entry and for a read error.
		String data = "";
		try {
			String fileName = api.replaceAll("/", "_");
			// Context.openFileInput opens the name from the app's private files directory.
			FileInputStream in = context.openFileInput(fileName);
			// The buffer is sized from available() and filled by a single read call.
			int lenght = in.available();
			byte[] buffer = new byte[lenght];
			in.read(buffer);

			data = EncodingUtils.getString(buffer, Constants.CHAR_SET);
		} catch (Exception e) {
			e.printStackTrace();

			Log.e(LOGTAG, "读取数据缓存出错：" + e.getMessage());
		}

		return data;
	}

	/**
	 * Opens api as a full URL and hands back the connection's input stream, which the caller must
	 * close; IOException is rewrapped with a network message.
	 */
	public static InputStream loadResource(String api) throws Exception{
		try {
			URL url = new URL(api);
			URLConnection conn = url.openConnection();
			// Connect and read timeouts come from client.timeout and client.socketout, in
			// milliseconds as URLConnection expects.
			conn.setConnectTimeout(Configuration.getPropertyByInt("client.timeout"));
			conn.setReadTimeout(Configuration.getPropertyByInt("client.socketout"));
			return conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("网络连接错误，请检查您的网络！", e);
		}
	}

	//通用错误处理
	private static String getErrorCause(int statusCode) {
		// A 304 leaves this null, each listed error code gets its text, and any other code returns
		// an empty string.
		String errorCause = null;
		switch (statusCode) {
		case NOT_MODIFIED:
			break;
		case BAD_REQUEST:
			errorCause = "（错误请求）服务器不理解请求的语法.";
			break;
		case NOT_AUTHORIZED:
			errorCause = "（未授权） 请求要求进行身份验证.";
			break;
		case FORBIDDEN:
			errorCause = "（已禁止） 服务器拒绝请求.";
			break;
		case NOT_FOUND:
			errorCause = "（未找到） 服务器找不到请求的网页.";
			break;
		case NOT_ACCEPTABLE:
			errorCause = "（不接受） 无法使用请求的内容特性来响应.";
			break;
		case INTERNAL_SERVER_ERROR:
			errorCause = "（服务器内部错误）服务器遇到错误，无法完成请求.";
			break;
		case BAD_GATEWAY:
			errorCause = "（错误网关） 服务器作为网关或**，从上游服务器收到了无效的响应.";
			break;
		case SERVICE_UNAVAILABLE:
			errorCause = "（服务不可用） 目前无法使用服务器（由于超载或进行停机维护）.";
			break;
		default:
			errorCause = "";
		}
		return errorCause;
	}

	//不需要缓存结果的接口
	private static boolean isException(String api){
		// True means do not cache: the path contains one of the listed service paths, or lacks
		// "list" entirely. So /nma/mbe/task_list is cached, while /nma/mbe/orgUser_list and
		// /nma/esb/login_mobile_esb_service are not.
		return api.indexOf("/nma/esb/login_mobile_esb_service")!=-1||api.indexOf("/nma/mbe/orgUser_list")!=-1
				||api.indexOf("/nma/mbe/sysGroup_list")!=-1||api.indexOf("/nma/mbe/orgUser_list")!=-1
				||api.indexOf("/nma/mbe/orgUser_list")!=-1 || api.indexOf("list") ==-1 ;
	}

}
