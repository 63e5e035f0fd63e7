/*
 * Sends one multipart/form-data POST that holds each entry of params as a text part, followed by
 * one file part, then reads the whole reply into a string. Part headers are encoded with
 * Constants.CHAR_SET, while the file bytes are copied unchanged. The body must be fully written
 * before the response code is read.
 */
package com.bribetor.http;

import com.bribetor.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data 方式提交表单字段与一个文件，返回响应正文.
 */
public class SocketHttpRequester {

	private static final String BOUNDARY = "---------------------------7da2137580612";

	public static String post(String path, Map<String, String> params, FormFile file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		// Chunked streaming sends the body as it is written, so a large file is not buffered and
		// no length is needed up front.
		conn.setChunkedStreamingMode(8192);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		StringBuilder text = new StringBuilder();
		// Each field becomes its own part: a boundary line, its header, a blank line, then the
		// value.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			text.append("--").append(BOUNDARY).append("\r\n");
			text.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
			text.append(entry.getValue()).append("\r\n");
		}
		text.append("--").append(BOUNDARY).append("\r\n");
		text.append("Content-Disposition: form-data; name=\"").append(file.getFormName())
				.append("\"; filename=\"").append(file.getFileName()).append("\"\r\n");
		text.append("Content-Type: ").append(file.getContentType()).append("\r\n\r\n");
		out.write(text.toString().getBytes(Constants.CHAR_SET));
		// The file is copied in 8 KB pieces straight into the request.
		InputStream in = new FileInputStream(file.getFile());
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// The closing boundary ends with -- to mark the last part.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(Constants.CHAR_SET));
		out.close();
		// Any status other than 200 is thrown with its code, and no body is read.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("服务响应错误: " + conn.getResponseCode());
		}
		InputStream reply = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		while ((len = reply.read(buffer)) != -1) {
			body.write(buffer, 0, len);
		}
		reply.close();
		conn.disconnect();
		// The reply is decoded with the same charset used for the request headers.
		return body.toString(Constants.CHAR_SET);
	}
}
