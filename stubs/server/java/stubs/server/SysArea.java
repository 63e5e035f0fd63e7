/*
 * Stand-in for the office back end, written for this project: login, logoff, the user's card, the
 * unread counters, the org logo and the client package.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 登录、注销、本人名片、未读数、单位logo、客户端安装包. The addresses handed out at login point back at the stand-in
 * (the Host the login came to); the areas serving them use the paths below.
 */
public class SysArea {

	public static final String LOGIN = "/nma/esb/login_mobile_esb_service";
	public static final String LOGOFF = "/nma/esb/login_out_mobile_esb_service";
	public static final String USER_INFO = "/nma/esb/user_info";
	public static final String UNREAD = "/nma/mbe/unread_count";
	public static final String ORG_LOGO = "/nma/org/logo";
	public static final String CLIENT_DOWNLOAD = "/nma/client/";
	public static final String IMG = "/nma/upload/img/";
	public static final String ATTACHMENT_DOWNLOAD = "/nma/file/download";
	public static final String ATTACHMENT_UPLOAD = "/nma/file/upload";
	public static final String FILE_DELETE = "/nma/file/delete";
	public static final String DOCUMENT_DOWNLOAD = "/nma/document/download";
	public static final String DOCUMENT_UPLOAD = "/nma/document/upload";
	public static final String PHOTO_DOWNLOAD = "/nma/photo/download";
	public static final String PHOTO_UPLOAD = "/nma/photo/upload";
	public static final String OFFICE_DOWNLOAD = "/nma/office/download";

	/** Reply keys of the unread address, one per counter of the app's Cache. */
	private static final String[] UNREAD_KEYS = { "MAIL_COUNT", "MEETING_COUNT", "INFO_COUNT",
			"CALENDAR_COUNT", "DOC_IN_COUNT", "DOC_OUT_COUNT", "COL_UNDO_COUNT" };

	private final Store store;

	SysArea(Server server) {
		store = server.store;
		server.post(LOGIN, this::login);
		server.post(LOGOFF, this::logoff);
		server.user(USER_INFO, this::userInfo);
		server.user(UNREAD, this::unread);
		server.raw(ORG_LOGO, this::orgLogo);
		server.raw(CLIENT_DOWNLOAD, this::client);
	}

	private Map<String, Object> login(Request request) {
		Map<String, String> user = store.find("users", "LOGIN_NAME", request.param("LOGIN_NAME"));
		if (user == null || !user.get("PASSWORD").equals(request.param("PASSWORD"))) {
			throw new Server.Failure("用户名或密码错误");
		}
		Map<String, String> client = store.record("client");
		Map<String, String> org = store.record("org");
		String base = request.base();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("NEW_VERSION", client.get("NEW_VERSION"));
		data.put("UPDATE_MSG", client.get("UPDATE_MSG"));
		String apk = client.get("APK_FILE");
		data.put("DOWNLOAD_ADDRESS", apk.length() == 0 ? "" : base + CLIENT_DOWNLOAD + apk);
		data.put("IS_ENFORCE", client.get("IS_ENFORCE"));
		data.put("mus", client.get("UPLOAD_LIMIT_MB"));
		data.put("MENUS", new ArrayList<Map<String, String>>(store.table("menus")));
		data.put("SID", user.get("USER_ID"));
		data.put("user_name", user.get("USER_NAME"));
		data.put("user_phone", user.get("USER_PHONE"));
		data.put("OA_URL", base);
		data.put("fiu", IMG);
		data.put("ura", base + UNREAD);
		data.put("ada", base + ATTACHMENT_DOWNLOAD);
		data.put("aua", base + ATTACHMENT_UPLOAD);
		data.put("att_da", base + FILE_DELETE);
		data.put("dda", base + DOCUMENT_DOWNLOAD);
		data.put("dua", base + DOCUMENT_UPLOAD);
		data.put("pda", base + PHOTO_DOWNLOAD);
		data.put("pua", base + PHOTO_UPLOAD);
		data.put("dcda", base + OFFICE_DOWNLOAD);
		data.put("ORG_ID", org.get("ORG_ID"));
		data.put("ORG_FULL_NAME", org.get("ORG_FULL_NAME"));
		data.put("DEFAULT_ORG_LOGO", "");
		data.put("ORG_LOGO_DOWNLAD", base + ORG_LOGO + "?orgId=");
		data.put("SESSION_ID", store.openSession(user));
		return data;
	}

	/** Ends the session SESSION_ID of user SID and logs the client's messages. */
	private Map<String, Object> logoff(Request request) {
		String sid = request.param("SID");
		if (!sid.equals(store.sessions.get(request.param("SESSION_ID")))) {
			throw new Server.Failure("会话不存在");
		}
		store.sessions.remove(request.param("SESSION_ID"));
		System.out.println("logoff " + sid + ": USER_MSG=" + request.param("USER_MSG")
				+ " CLIENT_EXCEPTION_MSG=" + request.param("CLIENT_EXCEPTION_MSG"));
		return Store.map();
	}

	/** 本人名片: the user's directory entry, DEPT_NAME of the first department. */
	private Map<String, Object> userInfo(Request request) {
		Map<String, String> user = request.user;
		Map<String, Object> data = new LinkedHashMap<String, Object>(Store.pick(user, "USER_ID", "USER_NAME",
				"USER_PHONE", "OFFICE_TEL", "HOME_TEL", "USER_EMAIL"));
		Map<String, String> dept = store.find("departments", "DEPT_ID", user.get("DEPT_IDS").split(",")[0]);
		data.put("DEPT_NAME", dept == null ? "" : dept.get("DEPT_NAME"));
		return data;
	}

	/**
	 * Each counter the module areas registered, counted for the user; a kind nobody counts yet is 0. Then
	 * the counts by item the areas registered.
	 */
	private Map<String, Object> unread(Request request) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String key : UNREAD_KEYS) {
			Store.Counter counter = store.unread.get(key);
			data.put(key, String.valueOf(counter == null ? 0 : counter.count(request.user)));
		}
		for (Map.Entry<String, Server.Action> counts : store.unreadByItem.entrySet()) {
			data.put(counts.getKey(), counts.getValue().run(request));
		}
		return data;
	}

	/** GET CLIENT_DOWNLOAD + name: the client package of the "client" record (APK_FILE, in files/). */
	private void client(HttpExchange exchange) throws IOException {
		String apk = store.record("client").get("APK_FILE");
		File file = store.file("files/" + apk);
		if (apk.length() == 0 || !exchange.getRequestURI().getPath().equals(CLIENT_DOWNLOAD + apk) || !file.isFile()) {
			Server.notFound(exchange, "no such client package");
			return;
		}
		Server.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
	}

	/** GET ORG_LOGO?orgId=..: the org's logo file. */
	private void orgLogo(HttpExchange exchange) throws IOException {
		Map<String, String> org = store.record("org");
		if (!org.get("ORG_ID").equals(new Request(exchange).param("orgId"))) {
			Server.notFound(exchange, "no such org");
			return;
		}
		File logo = store.file(org.get("LOGO_FILE"));
		Server.send(exchange, 200, "image/png", Files.readAllBytes(logo.toPath()));
	}
}
