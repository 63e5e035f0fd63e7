/*
 * Stand-in for the office back end, written for this project: the stand-in's data, held in memory and
 * seeded from stubs/server/data.json.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Tables of the seed file: each top-level list ("users", "departments", "groups", "menus"...) is a
 * table of string records, each top-level object ("org", "client") a single record. Module areas read
 * and change them in place; the server runs one request at a time on this store.
 */
public class Store {

	/** Folder of the seed file and the served files; system property stubs.server.dir, else ./stubs/server. */
	public static final File DIR = new File(System.getProperty("stubs.server.dir", "stubs/server"));

	/** Counts one user's unread items of one kind. */
	public interface Counter {
		int count(Map<String, String> user);
	}

	public final File dir;
	private final Map<String, Object> data;
	/** SESSION_ID → USER_ID of the open sessions. */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** Unread counters by reply key of the unread address; each module area puts its own. */
	public final Map<String, Counter> unread = new LinkedHashMap<String, Counter>();
	/** Unread counts by item (item id → count) under their reply key of the unread address. */
	public final Map<String, Server.Action> unreadByItem = new LinkedHashMap<String, Server.Action>();
	/** Work of the file-delete address (att_da) by its field type: "1" attachments (FileArea), "2" the document library. */
	public final Map<String, Server.Action> fileDeleters = new HashMap<String, Server.Action>();

	private Store(File dir, Map<String, Object> data) {
		this.dir = dir;
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public static Store load(File dir) throws IOException {
		return new Store(dir, new ObjectMapper().readValue(new File(dir, "data.json"), LinkedHashMap.class));
	}

	/** The rows of a table; an absent table starts empty. */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> table(String name) {
		List<Map<String, String>> rows = (List<Map<String, String>>) data.get(name);
		if (rows == null) {
			rows = new ArrayList<Map<String, String>>();
			data.put(name, rows);
		}
		return rows;
	}

	/** A single record ("org", "client"). */
	@SuppressWarnings("unchecked")
	public Map<String, String> record(String name) {
		return (Map<String, String>) data.get(name);
	}

	/** The first row of the table whose key equals value, or null. */
	public Map<String, String> find(String table, String key, String value) {
		for (Map<String, String> row : table(table)) {
			if (value.equals(row.get(key))) {
				return row;
			}
		}
		return null;
	}

	/** The first row of the table whose key equals value; else fails with the message. */
	public Map<String, String> get(String table, String key, String value, String missing) {
		Map<String, String> row = find(table, key, value);
		if (row == null) {
			throw new Server.Failure(missing);
		}
		return row;
	}

	/** A new row of the table, added to it, holding only a new id under key (see nextId). */
	public Map<String, String> add(String table, String key, String prefix) {
		Map<String, String> row = map(key, nextId(table, key, prefix));
		table(table).add(row);
		return row;
	}

	/** A new id: prefix and one more than the highest number that follows prefix in the table's key (p1, p2...). */
	public String nextId(String table, String key, String prefix) {
		int max = 0;
		for (Map<String, String> row : table(table)) {
			String value = row.get(key);
			if (value != null && value.startsWith(prefix) && value.substring(prefix.length()).matches("\\d+")) {
				max = Math.max(max, Integer.parseInt(value.substring(prefix.length())));
			}
		}
		return prefix + (max + 1);
	}

	/** Opens a session for the user and returns its SESSION_ID. */
	public String openSession(Map<String, String> user) {
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, user.get("USER_ID"));
		return sessionId;
	}

	/** The user whose USER_ID is sid, when that user has an open session; else fails. */
	public Map<String, String> sessionUser(String sid) {
		Map<String, String> user = sessions.containsValue(sid) ? find("users", "USER_ID", sid) : null;
		if (user == null) {
			throw new Server.Failure("会话已失效，请重新登录");
		}
		return user;
	}

	/** The USER_NAME of user userId; otherwise when there is no such user. */
	public String userName(String userId, String otherwise) {
		Map<String, String> user = find("users", "USER_ID", userId);
		return user == null ? otherwise : user.get("USER_NAME");
	}

	/** A file of the stand-in's folder (logo...). */
	public File file(String name) {
		return new File(dir, name);
	}

	/** Now, as the tables keep times: "yyyy-MM-dd HH:mm:ss". */
	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Sorts rows kept in the order added newest first by the time under key; of equal times, the later added first. */
	public static void newestFirst(List<Map<String, String>> rows, final String key) {
		Collections.reverse(rows);
		rows.sort((a, b) -> b.get(key).compareTo(a.get(key)));
	}

	/** The trimmed, non-empty items of a list joined by separator ("a,b,"); none for null. */
	public static List<String> items(String list, String separator) {
		List<String> items = new ArrayList<String>();
		for (String item : list == null ? new String[0] : list.split(separator)) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/** A map of the keys and values given in turn: a row, or the data of a reply. */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> map(Object... keysAndValues) {
		Map<String, V> map = new LinkedHashMap<String, V>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return map;
	}

	/** The row's values of the keys, in that order. */
	public static Map<String, String> pick(Map<String, String> row, String... keys) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		for (String key : keys) {
			item.put(key, row.get(key));
		}
		return item;
	}
}
