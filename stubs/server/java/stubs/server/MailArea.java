/*
 * Stand-in for the office back end, written for this project: internal mail, each user's inbox, sent
 * box and drafts.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 内部邮件. Table "mails" holds one row per mailbox entry: MAIL_ID, USER_ID (the box's owner), BOX (AN
 * inbox, BN sent, CN drafts), READ_FLAG, ADDRESSER ("" for the system), ADDRESSEE and COPY_PERSON (user
 * ids), MAIL_TITLE, MAIL_CONTENT, MAIL_STEP, IS_RECEIPT, OBJECT_ID (attachment group) and SEND_TIME. A
 * sent mail's entries share its attachment group; a detail hands out a copy of it, so that attachments
 * removed while forwarding or editing leave the mail as it was.
 */
public class MailArea {

	private final Store store;

	MailArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/mail_list", this::list);
		server.user("/nma/mbe/mail_detail", this::detail);
		server.user("/nma/mbe/mail_add", this::add);
		server.user("/nma/mbe/mail_del", this::delete);
		store.unread.put("MAIL_COUNT", new Store.Counter() {
			public int count(Map<String, String> user) {
				int unread = 0;
				for (Map<String, String> mail : store.table("mails")) {
					unread += owned(mail, user, "AN") && "0".equals(mail.get("READ_FLAG")) ? 1 : 0;
				}
				return unread;
			}
		});
	}

	/** One page of box MAIL_TYPE, newest first, titles containing MAIL_TITLE. */
	private Map<String, Object> list(Request request) {
		List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
		for (Map<String, String> mail : store.table("mails")) {
			if (owned(mail, request.user, request.param("MAIL_TYPE"))
					&& mail.get("MAIL_TITLE").contains(request.param("MAIL_TITLE"))) {
				mails.add(mail);
			}
		}
		Store.newestFirst(mails, "SEND_TIME");
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> mail : mails) {
			Map<String, String> item = Store.pick(mail, "MAIL_ID", "MAIL_TITLE", "SEND_TIME", "READ_FLAG", "MAIL_STEP");
			item.put("ATTACHS", FileArea.files(store, mail.get("OBJECT_ID")).isEmpty() ? "0" : "1");
			item.put("MAIL_SEND", name(mail.get("ADDRESSER")));
			items.add(item);
		}
		return request.page("MAIL_LIST", items);
	}

	/** The mail of MAIL_ID with names, attachments (a copy) and receipt: reading an inbox entry marks it read. */
	private Map<String, Object> detail(Request request) {
		Map<String, String> mail = mail(request, request.param("MAIL_ID"));
		if (mail == null) {
			throw new Server.Failure("邮件不存在或已被删除");
		}
		if ("AN".equals(mail.get("BOX")) && "0".equals(mail.get("READ_FLAG"))) {
			mail.put("READ_FLAG", "1");
			if ("1".equals(mail.get("IS_RECEIPT")) && store.find("users", "USER_ID", mail.get("ADDRESSER")) != null) {
				Map<String, String> receipt = entry(mail.get("ADDRESSER"), "AN", "");
				receipt.put("READ_FLAG", "0");
				receipt.put("ADDRESSEE", mail.get("ADDRESSER"));
				receipt.put("MAIL_TITLE", "已读回执：" + mail.get("MAIL_TITLE"));
				receipt.put("MAIL_CONTENT", "您发给" + request.user.get("USER_NAME") + "的邮件已于" + Store.now() + "被阅读。");
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>(mail);
		data.put("SEND_USER_NAME", name(mail.get("ADDRESSER")));
		data.put("ADDR_TEXT", names(mail.get("ADDRESSEE")));
		data.put("COPY_TEXT", names(mail.get("COPY_PERSON")));
		String objectId = FileArea.copy(store, mail.get("OBJECT_ID"));
		data.put("OBJECT_ID", objectId);
		data.put("MAIL_FILE_LIST", FileArea.rows(store, objectId, "MAIL_FILE_ID", "MAIL_FILE_TITLE", "MAIL_FILE_TYPE",
				"MAIL_FILE_SIZE"));
		return data;
	}

	/**
	 * MAIL_STATE 301 sends: an unread inbox entry for each main and copy recipient, and a sent-box entry
	 * unless MAIL_IS_SAVE is "0". 302/303 save a draft: MAIL_ID's own draft is updated, otherwise a new one
	 * is made.
	 */
	private Map<String, Object> add(Request request) {
		String user = request.user.get("USER_ID");
		if (!"301".equals(request.param("MAIL_STATE"))) {
			Map<String, String> draft = mail(request, request.param("MAIL_ID"));
			if (draft == null || !"CN".equals(draft.get("BOX"))) {
				draft = entry(user, "CN", user);
			}
			fill(draft, request);
			return Store.map();
		}
		if (Store.items(request.param("ADDRESSEE"), ",").isEmpty()) {
			throw new Server.Failure("请选择邮件主送人");
		}
		Set<String> receivers = new LinkedHashSet<String>();
		for (String id : Store.items(request.param("ADDRESSEE") + "," + request.param("COPY_PERSON"), ",")) {
			if (store.find("users", "USER_ID", id) == null) {
				throw new Server.Failure("收件人不存在: " + id);
			}
			receivers.add(id);
		}
		for (String id : receivers) {
			fill(entry(id, "AN", user), request).put("READ_FLAG", "0");
		}
		if (!"0".equals(request.param("MAIL_IS_SAVE"))) {
			fill(entry(user, "BN", user), request);
		}
		return Store.map();
	}

	/** Deletes the user's entries among MAIL_IDS; MAIL_DEL_OK_IDS lists those deleted, in request order. */
	private Map<String, Object> delete(Request request) {
		StringBuilder deleted = new StringBuilder();
		for (String id : request.param("MAIL_IDS").split(",")) {
			Map<String, String> mail = mail(request, id);
			if (mail != null) {
				store.table("mails").remove(mail);
				deleted.append(id).append(',');
			}
		}
		if (deleted.length() == 0) {
			throw new Server.Failure("邮件不存在或已被删除");
		}
		return Store.map("MAIL_DEL_OK_IDS", deleted.toString());
	}

	/** A new mailbox entry of owner from addresser, read, sent now, with no recipients, text or options. */
	private Map<String, String> entry(String owner, String box, String addresser) {
		Map<String, String> mail = store.add("mails", "MAIL_ID", "m");
		mail.put("USER_ID", owner);
		mail.put("BOX", box);
		mail.put("READ_FLAG", "1");
		mail.put("ADDRESSER", addresser);
		for (String key : new String[] { "ADDRESSEE", "COPY_PERSON", "MAIL_TITLE", "MAIL_CONTENT", "OBJECT_ID" }) {
			mail.put(key, "");
		}
		mail.put("MAIL_STEP", "3");
		mail.put("IS_RECEIPT", "0");
		mail.put("SEND_TIME", Store.now());
		return mail;
	}

	/** Puts the request's recipients, title, content, options and attachments into an entry. */
	private static Map<String, String> fill(Map<String, String> mail, Request request) {
		mail.put("ADDRESSEE", ids(request.param("ADDRESSEE")));
		mail.put("COPY_PERSON", ids(request.param("COPY_PERSON")));
		mail.putAll(request.pick("MAIL_TITLE", "MAIL_CONTENT", "OBJECT_ID"));
		mail.put("MAIL_STEP", request.param("MAIL_STEP").length() == 0 ? "3" : request.param("MAIL_STEP"));
		mail.put("IS_RECEIPT", "1".equals(request.param("IS_RECEIPT")) ? "1" : "0");
		mail.put("SEND_TIME", Store.now());
		return mail;
	}

	/** The request user's entry id, or null. */
	private Map<String, String> mail(Request request, String id) {
		Map<String, String> mail = store.find("mails", "MAIL_ID", id);
		return mail != null && mail.get("USER_ID").equals(request.user.get("USER_ID")) ? mail : null;
	}

	private static boolean owned(Map<String, String> mail, Map<String, String> user, String box) {
		return mail.get("USER_ID").equals(user.get("USER_ID")) && mail.get("BOX").equals(box);
	}

	/** Comma-joined ids without empty parts ("a,b," → "a,b"). */
	private static String ids(String text) {
		return String.join(",", Store.items(text, ","));
	}

	/** The names of comma-joined user ids, comma-joined in the same order. */
	private String names(String ids) {
		List<String> names = new ArrayList<String>();
		for (String id : Store.items(ids, ",")) {
			names.add(name(id));
		}
		return String.join(",", names);
	}

	/** A user's name; "系统" for the system's own mails. */
	private String name(String id) {
		return store.userName(id, "系统");
	}
}
