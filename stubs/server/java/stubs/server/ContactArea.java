/*
 * Stand-in for the office back end, written for this project: the unit and personal directories,
 * the backup of the phone's contacts and the group SMS.
 */
package stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录、云端备份与短信群发. The unit directory is read off "users", "departments" and "groups"; its
 * VERSION is a digest of what orgDept_list, orgUser_list and sysGroup_list send, so it changes with
 * the directory. Personal directories ("personal_groups", "personal_contacts") belong to OWNER_ID;
 * backups are kept in "backups", the SMS the stand-in was asked to send in "sms".
 */
public class ContactArea {

	private static final String[] PERSON_KEYS = { "ADDRESS_ID", "USER_NAME", "MOBILE", "OFFICE_TEL", "HOME_TEL",
			"EMAIL", "NAME_FIRST_SPELL", "NAME_ALL_SPELL", "GROUP_ID" };

	private final Store store;

	ContactArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/contact_sync", this::sync);
		server.user("/nma/mbe/orgDept_list", request -> data("DEPT_LIST", depts()));
		server.user("/nma/mbe/orgUser_list", request -> {
			Map<String, Object> data = data("USER_LIST", deptUsers());
			data.put("VERSION", version());
			return data;
		});
		server.user("/nma/mbe/sysGroup_list", request -> {
			Map<String, Object> data = data("GROUP_LIST", groups());
			data.put("GROUP_USER_LIST", groupUsers());
			return data;
		});
		server.user("/nma/mbe/personalGroup_list", this::personal);
		server.user("/nma/mbe/personalAdd_list", this::personalAdd);
		server.user("/nma/mbe/personaldel_list", this::personalDelete);
		server.user("/nma/esb/backup_upload_service", this::backupUpload);
		server.user("/nma/esb/backup_download_service", this::backupDownload);
		server.user("/nma/mbe/message", this::message);
	}

	/** IS_SYNC "1" when the client's VERSION is not the directory's. */
	private Map<String, Object> sync(Request request) {
		String version = version();
		Map<String, Object> data = data("VERSION", version);
		data.put("IS_SYNC", version.equals(request.param("VERSION")) ? "0" : "1");
		return data;
	}

	private String version() {
		return Integer.toHexString(Arrays.asList(depts(), deptUsers(), groups(), groupUsers()).hashCode());
	}

	/** The departments; DEPT_SIZE counts the people of the department and of those under it (by code). */
	private List<Map<String, String>> depts() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> dept : store.table("departments")) {
			Set<String> people = new LinkedHashSet<String>();
			for (Map<String, String> row : deptUsers()) {
				if (row.get("DEPT_CODE").startsWith(dept.get("DEPT_CODE"))) {
					people.add(row.get("USER_ID"));
				}
			}
			Map<String, String> item = pick(dept, "DEPT_ID", "PAR_DEPT_ID", "DEPT_NAME", "DEPT_CODE");
			item.put("DEPT_SIZE", String.valueOf(people.size()));
			list.add(item);
		}
		return list;
	}

	/** One row per user and department. */
	private List<Map<String, String>> deptUsers() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> user : store.table("users")) {
			for (String deptId : ids(user.get("DEPT_IDS"), ",")) {
				Map<String, String> dept = store.find("departments", "DEPT_ID", deptId);
				if (dept != null) {
					Map<String, String> item = pick(user, "USER_ID", "USER_NAME", "USER_PHONE", "OFFICE_TEL", "HOME_TEL",
							"USER_EMAIL", "NAME_FIRST_SPELL", "NAME_ALL_SPELL");
					item.put("DEPT_NAME", dept.get("DEPT_NAME"));
					item.put("DEPT_CODE", dept.get("DEPT_CODE"));
					list.add(item);
				}
			}
		}
		return list;
	}

	private List<Map<String, String>> groups() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> group : store.table("groups")) {
			Map<String, String> item = pick(group, "GROUP_ID", "GROUP_NAME", "GROUP_TYPE");
			item.put("GROUP_SIZE", String.valueOf(ids(group.get("USER_IDS"), ",").size()));
			list.add(item);
		}
		return list;
	}

	/** One row per group and member, the mail address under EMAIL. */
	private List<Map<String, String>> groupUsers() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> group : store.table("groups")) {
			for (String userId : ids(group.get("USER_IDS"), ",")) {
				Map<String, String> user = store.find("users", "USER_ID", userId);
				if (user != null) {
					Map<String, String> item = pick(user, "USER_ID", "USER_NAME", "USER_PHONE", "OFFICE_TEL", "HOME_TEL",
							"NAME_FIRST_SPELL", "NAME_ALL_SPELL");
					item.put("EMAIL", user.get("USER_EMAIL"));
					item.put("GROUP_ID", group.get("GROUP_ID"));
					list.add(item);
				}
			}
		}
		return list;
	}

	/** The user's personal groups with their sizes, and their contacts. */
	private Map<String, Object> personal(Request request) {
		String owner = request.user.get("USER_ID");
		List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : store.table("personal_contacts")) {
			if (owner.equals(row.get("OWNER_ID"))) {
				contacts.add(pick(row, PERSON_KEYS));
			}
		}
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : store.table("personal_groups")) {
			if (owner.equals(row.get("OWNER_ID"))) {
				int size = 0;
				for (Map<String, String> contact : contacts) {
					size += contact.get("GROUP_ID").equals(row.get("GROUP_ID")) ? 1 : 0;
				}
				Map<String, String> item = pick(row, "GROUP_ID", "GROUP_NAME");
				item.put("GROUP_SIZE", String.valueOf(size));
				groups.add(item);
			}
		}
		Map<String, Object> data = data("GROUP_LIST", groups);
		data.put("GROUP_USER_LIST", contacts);
		return data;
	}

	/** Adds the contact ADDRESS_ID of one of the user's groups, or changes it (a new GROUP_ID moves it). */
	private Map<String, Object> personalAdd(Request request) {
		String owner = request.user.get("USER_ID");
		Map<String, String> group = store.find("personal_groups", "GROUP_ID", request.param("GROUP_ID"));
		if (group == null || !owner.equals(group.get("OWNER_ID"))) {
			throw new Server.Failure("请选择分组");
		}
		if (request.param("ADDRESS_ID").length() == 0 || request.param("USER_NAME").length() == 0) {
			throw new Server.Failure("联系人信息不完整");
		}
		Map<String, String> contact = store.find("personal_contacts", "ADDRESS_ID", request.param("ADDRESS_ID"));
		if (contact == null) {
			contact = new LinkedHashMap<String, String>();
			contact.put("OWNER_ID", owner);
			store.table("personal_contacts").add(contact);
		} else if (!owner.equals(contact.get("OWNER_ID"))) {
			throw new Server.Failure("联系人不存在");
		}
		for (String key : PERSON_KEYS) {
			contact.put(key, request.param(key));
		}
		return data();
	}

	/** Deletes the user's contacts whose ADDRESS_IDs are listed in GROUP_IDS. */
	private Map<String, Object> personalDelete(Request request) {
		List<String> ids = ids(request.param("GROUP_IDS"), ",");
		Iterator<Map<String, String>> rows = store.table("personal_contacts").iterator();
		while (rows.hasNext()) {
			Map<String, String> row = rows.next();
			if (ids.contains(row.get("ADDRESS_ID")) && request.user.get("USER_ID").equals(row.get("OWNER_ID"))) {
				rows.remove();
			}
		}
		return data();
	}

	/** Keeps BACKUP_CONTENT as sent, replacing the earlier backup of the same object and types. */
	private Map<String, Object> backupUpload(Request request) {
		Map<String, String> backup = backup(request);
		if (backup == null) {
			backup = pick(request, "OBJECT_ID", "OBJECT_TYPE", "BACKUP_TYPE");
			store.table("backups").add(backup);
		}
		backup.put("BACKUP_CONTENT", request.param("BACKUP_CONTENT"));
		backup.put("LAST_UPDATE_TIME", now());
		return data();
	}

	private Map<String, Object> backupDownload(Request request) {
		Map<String, String> backup = backup(request);
		Map<String, Object> data = data("BACKUP_CONTENT", backup == null ? "" : backup.get("BACKUP_CONTENT"));
		data.put("LAST_UPDATE_TIME", backup == null ? "" : backup.get("LAST_UPDATE_TIME"));
		return data;
	}

	private Map<String, String> backup(Request request) {
		for (Map<String, String> row : store.table("backups")) {
			if (pick(request, "OBJECT_ID", "OBJECT_TYPE", "BACKUP_TYPE").equals(
					pick(row, "OBJECT_ID", "OBJECT_TYPE", "BACKUP_TYPE"))) {
				return row;
			}
		}
		return null;
	}

	/** Records one SMS per number of MOBILES, paired by position with ACCNAMES. */
	private Map<String, Object> message(Request request) {
		List<String> mobiles = ids(request.param("MOBILES"), ";");
		List<String> names = ids(request.param("ACCNAMES"), ";");
		if (mobiles.isEmpty() || mobiles.size() != names.size()) {
			throw new Server.Failure("请选择短信接收人");
		}
		if (request.param("CONTENT").trim().length() == 0) {
			throw new Server.Failure("短信内容不能为空");
		}
		String time = now();
		for (int i = 0; i < mobiles.size(); i++) {
			Map<String, String> sms = new LinkedHashMap<String, String>();
			sms.put("SENDER_ID", request.user.get("USER_ID"));
			sms.put("MOBILE", mobiles.get(i));
			sms.put("ACCNAME", names.get(i));
			sms.put("CONTENT", request.param("CONTENT"));
			sms.put("SEND_TIME", time);
			store.table("sms").add(sms);
		}
		return data();
	}

	/** The non-empty parts of a list joined by separator. */
	private static List<String> ids(String list, String separator) {
		List<String> ids = new ArrayList<String>();
		for (String id : list.split(separator)) {
			if (id.trim().length() > 0) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static Map<String, String> pick(Map<String, String> row, String... keys) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		for (String key : keys) {
			item.put(key, row.get(key));
		}
		return item;
	}

	private static Map<String, String> pick(Request request, String... keys) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		for (String key : keys) {
			item.put(key, request.param(key));
		}
		return item;
	}

	private static Map<String, Object> data(Object... keyValues) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			data.put((String) keyValues[i], keyValues[i + 1]);
		}
		return data;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
