/*
 * Stand-in for the office back end, written for this project: a small working replacement of the
 * server the app talks to (server.url + /nma/..., and the addresses handed out at login), on the
 * JDK's HTTP server, with its data in memory seeded from stubs/server/data.json.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The server: routes each path to a handler and writes the reply envelope
 * {"success":0|1,"msg":"...","data":{...}} (protocol-a §0). Each module area registers its paths
 * in its constructor; add a new area to the list in the constructor below.
 */
public class Server {

	/** Work of one form endpoint: returns the reply's data, or throws Failure. */
	public interface Action {
		Map<String, Object> run(Request request);
	}

	/** A refused request: answered with HTTP 200, success=1 and this message (the app toasts it). */
	public static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public Failure(String msg) {
			super(msg);
		}
	}

	static final ObjectMapper mapper = new ObjectMapper();

	public final Store store;
	private final HttpServer http;
	private final Map<String, HttpHandler> routes = new HashMap<String, HttpHandler>();

	private Server(int port, Store store) throws IOException {
		this.store = store;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		// module areas
		new SysArea(this);
		new CalendarArea(this);
		new MeetingArea(this);
		new NoticeArea(this);
		new FileArea(this);
		new MailArea(this);
		new TaskArea(this);
		new ContactArea(this);
		new CollaborateArea(this);
		new DocArea(this);
		new SettingsArea(this);
		new OutMailArea(this);
		new LibraryArea(this);
	}

	/** Starts a stand-in on the port (0 = any free port) with the seed data of stubs/server. */
	public static Server start(int port) {
		try {
			Server server = new Server(port, Store.load(Store.DIR));
			server.http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server can't start on port " + port, e);
		}
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Registers a form endpoint answered with the envelope. */
	public void post(String path, final Action action) {
		routes.put(path, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Request request = new Request(exchange);
				try {
					Map<String, Object> data = action.run(request);
					reply(exchange, 0, request.msg, data);
				} catch (Failure e) {
					reply(exchange, 1, e.getMessage(), new HashMap<String, Object>());
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply(exchange, 1, "服务器内部错误: " + e, new HashMap<String, Object>());
				}
			}
		});
	}

	/**
	 * Registers a form endpoint for a logged-in user: SID must be the USER_ID of a user with an open
	 * session; the user's record is then in request.user.
	 */
	public void user(String path, final Action action) {
		post(path, new Action() {
			public Map<String, Object> run(Request request) {
				request.user = store.sessionUser(request.param("SID"));
				return action.run(request);
			}
		});
	}

	/** Registers a handler that writes its own reply (files, images); a path ending in "/" takes the paths under it. */
	public void raw(String path, HttpHandler handler) {
		routes.put(path, handler);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			HttpHandler handler = routes.containsKey(path) ? routes.get(path)
					: routes.get(path.substring(0, path.lastIndexOf('/') + 1));
			if (handler == null) {
				notFound(exchange, "no such address: " + path);
				return;
			}
			synchronized (store) {
				handler.handle(exchange);
			}
		} finally {
			exchange.close();
		}
	}

	/** Writes the envelope; every value inside data goes out as a string. */
	public static void reply(HttpExchange exchange, int success, String msg, Map<String, Object> data)
			throws IOException {
		Map<String, Object> envelope = new LinkedHashMap<String, Object>();
		envelope.put("success", success);
		envelope.put("msg", msg == null ? "" : msg);
		envelope.put("data", strings(data));
		send(exchange, 200, "application/json;charset=UTF-8", mapper.writeValueAsBytes(envelope));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Answers 404 with the text. */
	public static void notFound(HttpExchange exchange, String text) throws IOException {
		send(exchange, 404, "text/plain;charset=UTF-8", text.getBytes("UTF-8"));
	}

	/** The value as JSON text. */
	public static String json(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies maps and lists, turning every scalar into a string (null into ""). */
	@SuppressWarnings("unchecked")
	private static Object strings(Object value) {
		if (value instanceof Map) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				copy.put(e.getKey(), strings(e.getValue()));
			}
			return copy;
		}
		if (value instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object o : (List<Object>) value) {
				copy.add(strings(o));
			}
			return copy;
		}
		return value == null ? "" : value.toString();
	}

	/** Runs the stand-in: java stubs.server.Server [port], default 8686. */
	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
		Server server = start(port);
		System.out.println("office back end stand-in listening on http://127.0.0.1:" + server.port()
				+ "/ (data " + Store.DIR.getAbsolutePath() + ")");
	}
}
