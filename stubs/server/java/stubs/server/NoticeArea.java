/*
 * Stand-in for the office back end, written for this project: notices (信息发布) — types with their
 * sub-types and publishing rights, the notices of a type, reading and publishing.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 信息发布. Types ("noticeTypes") carry PARENT_ID ("" = top level), PUBLISHERS (user ids who may
 * publish) and NEED_ATTACH. A notice ("notices") keeps its readers (READERS, fixed when published from
 * its range), who has read it (READ_BY) and its click count; its body is HTML.
 */
public class NoticeArea {

	private static final String[] RANGES = { "", "本部门", "本单位" };

	private final Store store;

	NoticeArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/ebulletin_talkList", this::types);
		server.user("/nma/mbe/ebulletin_list", this::list);
		server.user("/nma/mbe/ebulletin_detail", this::detail);
		server.user("/nma/mbe/ebulletin_add", this::add);
		store.unread.put("INFO_COUNT", new Store.Counter() {
			public int count(Map<String, String> user) {
				int n = 0;
				for (Map<String, String> notice : store.table("notices")) {
					n += visible(notice, user) && !read(notice, user) ? 1 : 0;
				}
				return n;
			}
		});
	}

	/** Top-level types in TALK_LIST, the sub-types of each in TALK_SUB, with the user's right to publish. */
	private Map<String, Object> types(Request request) {
		List<Map<String, String>> top = new ArrayList<Map<String, String>>();
		Map<String, List<Map<String, String>>> sub = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> type : store.table("noticeTypes")) {
			if (type.get("PARENT_ID").length() == 0) {
				top.add(type(type, request.user));
				sub.put(type.get("TALK_TYPE_ID"), new ArrayList<Map<String, String>>());
			}
		}
		for (Map<String, String> type : store.table("noticeTypes")) {
			if (sub.containsKey(type.get("PARENT_ID"))) {
				sub.get(type.get("PARENT_ID")).add(type(type, request.user));
			}
		}
		return Store.map("TALK_LIST", top, "TALK_SUB", sub);
	}

	private static Map<String, String> type(Map<String, String> type, Map<String, String> user) {
		Map<String, String> row = Store.pick(type, "TALK_TYPE_ID", "TALK_TYPE_NAME");
		row.put("NEED_SEND_INFO", Store.items(type.get("PUBLISHERS"), ",").contains(user.get("USER_ID")) ? "1" : "0");
		row.put("NEED_ATTACH", type.get("NEED_ATTACH"));
		return row;
	}

	/**
	 * The notices the user may read of type BULLETIN_TYPE (with its sub-types; "" = all) whose title
	 * contains BULLETIN_TITLE, newest first, one page.
	 */
	private Map<String, Object> list(Request request) {
		String typeId = request.param("BULLETIN_TYPE");
		List<Map<String, String>> notices = new ArrayList<Map<String, String>>(store.table("notices"));
		Store.newestFirst(notices, "SEND_TIME");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> notice : notices) {
			Map<String, String> type = store.find("noticeTypes", "TALK_TYPE_ID", notice.get("BULLETIN_TYPE"));
			if (visible(notice, request.user) && notice.get("BULLETIN_TITLE").contains(request.param("BULLETIN_TITLE"))
					&& (typeId.length() == 0 || typeId.equals(type.get("TALK_TYPE_ID"))
							|| typeId.equals(type.get("PARENT_ID")))) {
				Map<String, String> row = Store.pick(notice, "BULLETIN_ID", "BULLETIN_TITLE", "SEND_TIME");
				row.put("BULLETIN_SENDER", store.userName(notice.get("SENDER_ID"), ""));
				row.put("BULLETIN_STATE", read(notice, request.user) ? "已读" : "未读");
				rows.add(row);
			}
		}
		return request.page("BULLETIN_LIST", rows);
	}

	/** One notice with its attachments; reading it marks it read for the user and counts the click. */
	private Map<String, Object> detail(Request request) {
		Map<String, String> notice = store.find("notices", "BULLETIN_ID", request.param("BULLETIN_ID"));
		if (notice == null || !visible(notice, request.user)) {
			throw new Server.Failure("该公告不存在或已被删除!");
		}
		if (!read(notice, request.user)) {
			notice.put("READ_BY", notice.get("READ_BY") + "," + request.user.get("USER_ID"));
		}
		notice.put("CLICK_NUM", String.valueOf(Integer.parseInt(notice.get("CLICK_NUM")) + 1));
		String scope = notice.get("SCOPE_STATE");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("BULLETIN_TITLE", notice.get("BULLETIN_TITLE"));
		data.put("SEND_TIME", notice.get("SEND_TIME"));
		data.put("AUDIT_STATE", "");
		data.put("BULLENIN_CONTENT", notice.get("BULLETIN_CONTENT"));
		data.put("SEND_PERSON", store.userName(notice.get("SENDER_ID"), ""));
		data.put("SCOPE_STATE", scope.equals("3") ? notice.get("USER_NAMES") : RANGES[Integer.parseInt(scope)]);
		data.put("CLICK_NUM", notice.get("CLICK_NUM"));
		data.put("INFO_FILE_LIST", FileArea.rows(store, notice.get("OBJECT_ID"), "INFO_FILE_ID", "INFO_FILE_TITLE", null,
				"INFO_FILE_SIZE"));
		return data;
	}

	/**
	 * Publishes a notice of a type the user may publish; its readers are the sender's departments
	 * (SCOPE_STATE 1), everybody (2) or USER_IDS (3), each unread until opened.
	 */
	private Map<String, Object> add(Request request) {
		Map<String, String> type = store.find("noticeTypes", "TALK_TYPE_ID", request.param("BULLETIN_TYPE"));
		String scope = request.param("SCOPE_STATE");
		String me = request.user.get("USER_ID");
		if (type == null || !Store.items(type.get("PUBLISHERS"), ",").contains(me)) {
			throw new Server.Failure("您没有发布该类型公告的权限!");
		}
		Set<String> readers = new LinkedHashSet<String>();
		for (Map<String, String> user : store.table("users")) {
			if (scope.equals("2") || scope.equals("1")
					&& !Collections.disjoint(Store.items(user.get("DEPT_IDS"), ","),
							Store.items(request.user.get("DEPT_IDS"), ","))) {
				readers.add(user.get("USER_ID"));
			}
		}
		if (scope.equals("3")) {
			readers.addAll(Store.items(request.param("USER_IDS"), ","));
		}
		Map<String, String> notice = store.add("notices", "BULLETIN_ID", "n");
		notice.put("BULLETIN_TYPE", type.get("TALK_TYPE_ID"));
		notice.put("BULLETIN_TITLE", request.param("BULLETIN_TITLE"));
		notice.put("BULLETIN_CONTENT", request.param("BULLETIN_CONTENT").replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\n", "<br/>"));
		notice.put("SENDER_ID", me);
		notice.put("SEND_TIME", Store.now());
		notice.put("SCOPE_STATE", scope);
		notice.put("USER_NAMES", request.param("USER_NAMES").replaceAll(",$", ""));
		notice.put("READERS", String.join(",", readers));
		notice.put("READ_BY", me);
		notice.put("CLICK_NUM", "0");
		notice.put("OBJECT_ID", type.get("NEED_ATTACH").equals("1") ? request.param("OBJECT_ID") : "");
		return Store.map();
	}

	/** The sender and the readers of a notice may read it. */
	private static boolean visible(Map<String, String> notice, Map<String, String> user) {
		return notice.get("SENDER_ID").equals(user.get("USER_ID"))
				|| Store.items(notice.get("READERS"), ",").contains(user.get("USER_ID"));
	}

	private static boolean read(Map<String, String> notice, Map<String, String> user) {
		return Store.items(notice.get("READ_BY"), ",").contains(user.get("USER_ID"));
	}
}
