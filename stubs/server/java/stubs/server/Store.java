/*
 * Stand-in for the office back end, written for this project: the stand-in's data, held in memory and
 * seeded from stubs/server/data.json.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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

	/** The user whose USER_ID is sid, when that user has an open session; else null. */
	public Map<String, String> sessionUser(String sid) {
		return sessions.containsValue(sid) ? find("users", "USER_ID", sid) : null;
	}

	/** A file of the stand-in's folder (logo...). */
	public File file(String name) {
		return new File(dir, name);
	}
}
