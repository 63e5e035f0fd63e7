/*
 * Stand-in for the office back end, written for this project: the unit and personal directories,
 * the backup of the phone's contacts and the group SMS.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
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
		server.user("/nma/mbe/orgDept_list", request -> Store.map("DEPT_LIST", depts()));
		server.user("/nma/mbe/orgUser_list", request -> Store.map("USER_LIST", deptUsers(), "VERSION", version()));
		server.user("/nma/mbe/sysGroup_list", request -> Store.map("GROUP_LIST", groups(), "GROUP_USER_LIST",
				groupUsers()));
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
		return Store.map("VERSION", version, "IS_SYNC", version.equals(request.param("VERSION")) ? "0" : "1");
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
			Map<String, String> item = Store.pick(dept, "DEPT_ID", "PAR_DEPT_ID", "DEPT_NAME", "DEPT_CODE");
			item.put("DEPT_SIZE", String.valueOf(people.size()));
			list.add(item);
		}
		return list;
	}

	/** One row per user and department. */
	private List<Map<String, String>> deptUsers() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> user : store.table("users")) {
			for (String deptId : Store.items(user.get("DEPT_IDS"), ",")) {
				Map<String, String> dept = store.find("departments", "DEPT_ID", deptId);
				if (dept != null) {
					Map<String, String> item = Store.pick(user, "USER_ID", "USER_NAME", "USER_PHONE", "OFFICE_TEL", "HOME_TEL",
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
			Map<String, String> item = Store.pick(group, "GROUP_ID", "GROUP_NAME", "GROUP_TYPE");
			item.put("GROUP_SIZE", String.valueOf(Store.items(group.get("USER_IDS"), ",").size()));
			list.add(item);
		}
		return list;
	}

	/** One row per group and member, the mail address under EMAIL. */
	private List<Map<String, String>> groupUsers() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> group : store.table("groups")) {
			for (String userId : Store.items(group.get("USER_IDS"), ",")) {
				Map<String, String> user = store.find("users", "USER_ID", userId);
				if (user != null) {
					Map<String, String> item = Store.pick(user, "USER_ID", "USER_NAME", "USER_PHONE", "OFFICE_TEL", "HOME_TEL",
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
				contacts.add(Store.pick(row, PERSON_KEYS));
			}
		}
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : store.table("personal_groups")) {
			if (owner.equals(row.get("OWNER_ID"))) {
				int size = 0;
				for (Map<String, String> contact : contacts) {
					size += contact.get("GROUP_ID").equals(row.get("GROUP_ID")) ? 1 : 0;
				}
				Map<String, String> item = Store.pick(row, "GROUP_ID", "GROUP_NAME");
				item.put("GROUP_SIZE", String.valueOf(size));
				groups.add(item);
			}
		}
		return Store.map("GROUP_LIST", groups, "GROUP_USER_LIST", contacts);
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
			contact = Store.map("OWNER_ID", owner);
			store.table("personal_contacts").add(contact);
		} else if (!owner.equals(contact.get("OWNER_ID"))) {
			throw new Server.Failure("联系人不存在");
		}
		contact.putAll(request.pick(PERSON_KEYS));
		return Store.map();
	}

	/** Deletes the user's contacts whose ADDRESS_IDs are listed in GROUP_IDS. */
	private Map<String, Object> personalDelete(Request request) {
		List<String> ids = Store.items(request.param("GROUP_IDS"), ",");
		Iterator<Map<String, String>> rows = store.table("personal_contacts").iterator();
		while (rows.hasNext()) {
			Map<String, String> row = rows.next();
			if (ids.contains(row.get("ADDRESS_ID")) && request.user.get("USER_ID").equals(row.get("OWNER_ID"))) {
				rows.remove();
			}
		}
		return Store.map();
	}

	/** Keeps BACKUP_CONTENT as sent, replacing the earlier backup of the same object and types. */
	private Map<String, Object> backupUpload(Request request) {
		Map<String, String> backup = backup(request);
		if (backup == null) {
			backup = request.pick("OBJECT_ID", "OBJECT_TYPE", "BACKUP_TYPE");
			store.table("backups").add(backup);
		}
		backup.put("BACKUP_CONTENT", request.param("BACKUP_CONTENT"));
		backup.put("LAST_UPDATE_TIME", Store.now());
		return Store.map();
	}

	private Map<String, Object> backupDownload(Request request) {
		Map<String, String> backup = backup(request);
		return Store.map("BACKUP_CONTENT", backup == null ? "" : backup.get("BACKUP_CONTENT"), "LAST_UPDATE_TIME",
				backup == null ? "" : backup.get("LAST_UPDATE_TIME"));
	}

	private Map<String, String> backup(Request request) {
		for (Map<String, String> row : store.table("backups")) {
			if (request.pick("OBJECT_ID", "OBJECT_TYPE", "BACKUP_TYPE").equals(
					Store.pick(row, "OBJECT_ID", "OBJECT_TYPE", "BACKUP_TYPE"))) {
				return row;
			}
		}
		return null;
	}

	/** Records one SMS per number of MOBILES, paired by position with ACCNAMES. */
	private Map<String, Object> message(Request request) {
		List<String> mobiles = Store.items(request.param("MOBILES"), ";");
		List<String> names = Store.items(request.param("ACCNAMES"), ";");
		if (mobiles.isEmpty() || mobiles.size() != names.size()) {
			throw new Server.Failure("请选择短信接收人");
		}
		if (request.param("CONTENT").trim().length() == 0) {
			throw new Server.Failure("短信内容不能为空");
		}
		String time = Store.now();
		for (int i = 0; i < mobiles.size(); i++) {
			store.table("sms").add(Store.map("SENDER_ID", request.user.get("USER_ID"), "MOBILE", mobiles.get(i),
					"ACCNAME", names.get(i), "CONTENT", request.param("CONTENT"), "SEND_TIME", time));
		}
		return Store.map();
	}
}
