/*
 * Stand-in for the office back end, written for this project: one request to the stand-in, with its
 * form fields read the way the app sends them.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields of the query string and of a form-urlencoded or multipart/form-data body (UTF-8). A bare name,
 * "NAME=" and the text "null" all read as "" (protocol-a §0).
 */
public class Request {

	public final HttpExchange exchange;
	/** The logged-in user, set for endpoints registered with Server.user. */
	public Map<String, String> user;
	/** Message of a successful reply, for the screens that show it (e.g. "催办成功"). */
	public String msg = "";
	/** The file part of a multipart body (URL-decoded name, as FileUploadActivity encodes it), else null. */
	public String fileName;
	public byte[] fileData;
	private final Map<String, String> params = new HashMap<String, String>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type != null && type.startsWith("multipart/")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9));
		} else {
			parse(new String(body, "UTF-8"));
		}
	}

	/** The field's value, "" when missing. */
	public String param(String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	/** The fields of the names, in that order. */
	public Map<String, String> pick(String... names) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String name : names) {
			fields.put(name, param(name));
		}
		return fields;
	}

	/** The field's JSON array of objects; a refusal when it is not one. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String name) {
		try {
			return Server.mapper.readValue(param(name), List.class);
		} catch (IOException e) {
			throw new Server.Failure("数据格式错误: " + param(name));
		}
	}

	/** http://host:port the client used to reach the stand-in, for addresses handed back to it. */
	public String base() {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null || host.length() == 0) {
			host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
		}
		return "http://" + host;
	}

	/**
	 * One page of rows from PAGE_NO (1-based) and PAGE_SIZE (default 10), under listKey, with
	 * NEXT_PAGE = next page number, or "" on the last page.
	 */
	public Map<String, Object> page(String listKey, List<? extends Object> rows) {
		int no = number(param("PAGE_NO"), 1);
		int size = number(param("PAGE_SIZE"), 10);
		int from = Math.min((no - 1) * size, rows.size());
		int to = Math.min(from + size, rows.size());
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put(listKey, new ArrayList<Object>(rows.subList(from, to)));
		data.put("NEXT_PAGE", to < rows.size() ? String.valueOf(no + 1) : "");
		return data;
	}

	private static int number(String text, int otherwise) {
		try {
			int n = Integer.parseInt(text.trim());
			return n > 0 ? n : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private void parse(String text) throws UnsupportedEncodingException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.put(name, "null".equals(value) ? "" : value);
		}
	}

	/** The parts of a multipart body: text fields into the params, the part with a filename into fileName/fileData. */
	private void multipart(byte[] body, String boundary) throws UnsupportedEncodingException {
		// ISO-8859-1 keeps one char per byte, so the bytes come back unchanged
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0) {
				continue;
			}
			byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			String name = attribute(part.substring(0, head), "name");
			String file = attribute(part.substring(0, head), "filename");
			if (file != null) {
				fileName = URLDecoder.decode(new String(file.getBytes(StandardCharsets.ISO_8859_1), "UTF-8"), "UTF-8");
				fileData = content;
			} else if (name != null) {
				String value = new String(content, "UTF-8");
				params.put(name, "null".equals(value) ? "" : value);
			}
		}
	}

	/** The quoted value of key="..." in a part's headers, or null. */
	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
