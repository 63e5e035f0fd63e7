/*
 * Stand-in for the office back end, written for this project: external mail, each user's mail accounts
 * (189, 163...) with their inbox, sent box and drafts.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 外部邮件. Table "net_mail_accounts": MAIL_ACCOUNT_ID, USER_ID (owner), MAIL_ACCOUNT_NAME, USER_ACCOUNT
 * (an address, or its part before "@" on the site's domain), USER_PASSWORD, MAIL_ACCOUNT_SITE (00A..00J),
 * MAIL_ACCOUNT_STATE, MAIL_SMS_STATE. Table "net_mail_inbox": MAIL_INBOX_ID, MAIL_ACCOUNT_ID,
 * MESSAGE_FROM, MESSAGE_SUBJECT, MESSAGE_CONTENT, MESSAGE_SEND_TIME, MESSAGE_IS_SEEN, OBJECT_ID
 * (attachment group). Table "net_mail_outbox": MAIL_OUTBOX_ID, MAIL_ACCOUNT_ID, MESSAGE_TYPE (00A sent,
 * 00B draft), MESSAGE_SUBJECT, MESSAGE_CONTENT, ADDRESSES, COPY_PERSON ("<a@x>,<b@y>"), CREATE_TIME; its
 * attachments are the group named by MAIL_OUTBOX_ID. A sent mail lands in the inbox of every stored
 * account with one of its addresses; a recipient without "@" is a directory user's name (the contact
 * picker gives names) and reaches all of that user's accounts.
 */
public class OutMailArea {

	/** Domains of the site codes 00A..00J, in the order of the app's out_mail_type. */
	private static final String[] DOMAINS = { "189.cn", "163.com", "126.com", "qq.com", "yahoo.cn", "sohu.com",
			"gmail.com", "yahoo.com.cn", "sina.com", "hotmail.com" };
	private static final String ACCOUNTS = "net_mail_accounts", INBOX = "net_mail_inbox", OUTBOX = "net_mail_outbox";

	private final Store store;

	OutMailArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/netMailAccount_list", this::accountList);
		server.user("/nma/mbe/netMailAccount_detail", this::accountDetail);
		server.user("/nma/mbe/netMailAccount_save", this::accountSave);
		server.user("/nma/mbe/netMailAccount_delete", this::accountDelete);
		server.user("/nma/mbe/netMailInbox_list", this::inboxList);
		server.user("/nma/mbe/netMailOutbox_list", this::outboxList);
		server.user("/nma/mbe/netMailInbox_detail", this::inboxDetail);
		server.user("/nma/mbe/netMailOutbox_detail", this::outboxDetail);
		server.user("/nma/mbe/netMailOutbox_save", this::outboxSave);
		server.user("/nma/mbe/netMailInbox_delete", request -> delete(request, INBOX, "MAIL_INBOX_ID"));
		server.user("/nma/mbe/netMailOutbox_delete", request -> delete(request, OUTBOX, "MAIL_OUTBOX_ID"));
	}

	private Map<String, Object> accountList(Request request) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> account : store.table(ACCOUNTS)) {
			if (account.get("USER_ID").equals(request.user.get("USER_ID"))) {
				items.add(Store.pick(account, "MAIL_ACCOUNT_ID", "MAIL_ACCOUNT_NAME", "MAIL_ACCOUNT_SITE", "USER_ACCOUNT"));
			}
		}
		return request.page("MAIL_ACCOUNT_LIST", items);
	}

	private Map<String, Object> accountDetail(Request request) {
		return new LinkedHashMap<String, Object>(Store.pick(account(request, request.param("MAIL_ACCOUNT_ID")),
				"MAIL_ACCOUNT_ID", "MAIL_ACCOUNT_NAME", "USER_ACCOUNT", "MAIL_ACCOUNT_SITE", "MAIL_ACCOUNT_STATE",
				"MAIL_SMS_STATE"));
	}

	/** A new account without MAIL_ACCOUNT_ID, else the user's account updated; an empty password keeps the old one. */
	private Map<String, Object> accountSave(Request request) {
		Map<String, String> account;
		if (request.param("MAIL_ACCOUNT_ID").length() == 0) {
			account = store.add(ACCOUNTS, "MAIL_ACCOUNT_ID", "na");
			account.put("USER_ID", request.user.get("USER_ID"));
			account.put("USER_PASSWORD", "");
		} else {
			account = account(request, request.param("MAIL_ACCOUNT_ID"));
		}
		for (String key : new String[] { "MAIL_ACCOUNT_NAME", "USER_ACCOUNT", "USER_PASSWORD", "MAIL_ACCOUNT_SITE",
				"MAIL_ACCOUNT_STATE", "MAIL_SMS_STATE" }) {
			if (!key.equals("USER_PASSWORD") || request.param(key).length() > 0) {
				account.put(key, request.param(key));
			}
		}
		return Store.map();
	}

	/** The accounts of MAIL_ACCOUNT_IDS with their mails and the sent mails' attachments. */
	private Map<String, Object> accountDelete(Request request) {
		for (String id : request.param("MAIL_ACCOUNT_IDS").split(",")) {
			if (id.length() > 0) {
				store.table(ACCOUNTS).remove(account(request, id));
				for (Map<String, String> mail : mails(INBOX, id)) {
					store.table(INBOX).remove(mail);
				}
				for (Map<String, String> mail : mails(OUTBOX, id)) {
					removeOutbox(mail);
				}
			}
		}
		return Store.map();
	}

	/** One page of the account's inbox, newest first, subjects containing MAIL_FUZZY_KEY. */
	private Map<String, Object> inboxList(Request request) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> mail : found(request, INBOX, "MESSAGE_SEND_TIME")) {
			Map<String, String> item = Store.pick(mail, "MAIL_INBOX_ID", "MESSAGE_SUBJECT", "MESSAGE_SEND_TIME",
					"MESSAGE_IS_SEEN", "MESSAGE_FROM");
			item.put("ATTACHMENT_NUM", attachments(mail.get("OBJECT_ID")));
			items.add(item);
		}
		return request.page("MAIL_INBOX_LIST", items);
	}

	/** One page of the account's sent mails (MASSAGE_TYPE 00A) or drafts (00B), as the inbox. */
	private Map<String, Object> outboxList(Request request) {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		for (Map<String, String> mail : found(request, OUTBOX, "CREATE_TIME")) {
			if (mail.get("MESSAGE_TYPE").equals(request.param("MASSAGE_TYPE"))) {
				Map<String, String> item = Store.pick(mail, "MAIL_OUTBOX_ID", "MESSAGE_SUBJECT", "CREATE_TIME");
				item.put("ATTACHMENT_NUM", attachments(mail.get("MAIL_OUTBOX_ID")));
				items.add(item);
			}
		}
		return request.page("MAIL_OUTBOX_LIST", items);
	}

	/** The inbox mail, now marked seen. */
	private Map<String, Object> inboxDetail(Request request) {
		Map<String, String> mail = mail(request, INBOX, "MAIL_INBOX_ID", request.param("MAIL_INBOX_ID"));
		mail.put("MESSAGE_IS_SEEN", "1");
		return new LinkedHashMap<String, Object>(mail);
	}

	/** The sent mail or draft with its attachments. */
	private Map<String, Object> outboxDetail(Request request) {
		Map<String, String> mail = mail(request, OUTBOX, "MAIL_OUTBOX_ID", request.param("MAIL_OUTBOX_ID"));
		Map<String, Object> data = new LinkedHashMap<String, Object>(mail);
		data.put("MAIL_OUTBOX_FILE_LIST", FileArea.rows(store, mail.get("MAIL_OUTBOX_ID"), "FILE_ID", "FILE_NAME",
				"FILE_TYPE", "FILE_SIZE"));
		return data;
	}

	/**
	 * MESSAGE_TYPE 00A sends, 00B saves a draft: MAIL_OUTBOX_ID's draft is updated, else a new mail made;
	 * the attachments of group OBJECT_TEMP_ID move under the mail's id (copied when that group is another
	 * mail's). A sent mail lands in the inboxes of its main and copy recipients.
	 */
	private Map<String, Object> outboxSave(Request request) {
		Map<String, String> sender = account(request, request.param("MAIL_ACCOUNT_ID"));
		Map<String, String> mail = store.find(OUTBOX, "MAIL_OUTBOX_ID", request.param("MAIL_OUTBOX_ID"));
		if (mail == null || !"00B".equals(mail.get("MESSAGE_TYPE")) || !owned(request, mail)) {
			mail = store.add(OUTBOX, "MAIL_OUTBOX_ID", "no");
		}
		String id = mail.get("MAIL_OUTBOX_ID"), group = request.param("OBJECT_TEMP_ID");
		if (!group.equals(id) && store.find(OUTBOX, "MAIL_OUTBOX_ID", group) != null) {
			group = FileArea.copy(store, group);
		}
		for (Map<String, String> file : FileArea.files(store, group)) {
			file.put("OBJECT_ID", id);
		}
		mail.put("MAIL_ACCOUNT_ID", sender.get("MAIL_ACCOUNT_ID"));
		mail.putAll(request.pick("MESSAGE_TYPE", "MESSAGE_SUBJECT", "MESSAGE_CONTENT", "ADDRESSES", "COPY_PERSON"));
		mail.put("CREATE_TIME", Store.now());
		if ("00A".equals(mail.get("MESSAGE_TYPE"))) {
			for (Map<String, String> account : receivers(mail.get("ADDRESSES") + "," + mail.get("COPY_PERSON"))) {
				Map<String, String> received = store.add(INBOX, "MAIL_INBOX_ID", "ni");
				received.put("MAIL_ACCOUNT_ID", account.get("MAIL_ACCOUNT_ID"));
				received.put("MESSAGE_FROM", address(sender));
				received.put("MESSAGE_SUBJECT", mail.get("MESSAGE_SUBJECT"));
				received.put("MESSAGE_CONTENT", mail.get("MESSAGE_CONTENT"));
				received.put("MESSAGE_SEND_TIME", mail.get("CREATE_TIME"));
				received.put("MESSAGE_IS_SEEN", "0");
				received.put("OBJECT_ID", FileArea.copy(store, id));
			}
		}
		return Store.map();
	}

	/** Deletes the user's mails among the ids of the request's idKey + "S". */
	private Map<String, Object> delete(Request request, String table, String idKey) {
		for (String id : request.param(idKey + "S").split(",")) {
			if (id.length() > 0) {
				Map<String, String> mail = mail(request, table, idKey, id);
				if (table.equals(OUTBOX)) {
					removeOutbox(mail);
				} else {
					store.table(INBOX).remove(mail);
				}
			}
		}
		return Store.map();
	}

	private void removeOutbox(Map<String, String> mail) {
		store.table(OUTBOX).remove(mail);
		for (Map<String, String> file : FileArea.files(store, mail.get("MAIL_OUTBOX_ID"))) {
			FileArea.remove(store, file);
		}
	}

	/** The stored accounts the "<a@x>,<name>" recipients reach, each once. */
	private Set<Map<String, String>> receivers(String recipients) {
		Set<Map<String, String>> accounts = new LinkedHashSet<Map<String, String>>();
		for (String recipient : recipients.split(",")) {
			recipient = recipient.replace("<", "").replace(">", "").trim();
			Map<String, String> user = store.find("users", "USER_NAME", recipient);
			for (Map<String, String> account : store.table(ACCOUNTS)) {
				if (recipient.length() > 0 && (recipient.equalsIgnoreCase(address(account))
						|| user != null && user.get("USER_ID").equals(account.get("USER_ID")))) {
					accounts.add(account);
				}
			}
		}
		return accounts;
	}

	/** The account's address: USER_ACCOUNT, with the site's domain when it has no "@". */
	private static String address(Map<String, String> account) {
		String user = account.get("USER_ACCOUNT");
		return user.contains("@") ? user : user + "@" + DOMAINS[account.get("MAIL_ACCOUNT_SITE").charAt(2) - 'A'];
	}

	/** The user's account of that id; refused when it is not there. */
	private Map<String, String> account(Request request, String id) {
		Map<String, String> account = store.find(ACCOUNTS, "MAIL_ACCOUNT_ID", id);
		if (account == null || !account.get("USER_ID").equals(request.user.get("USER_ID"))) {
			throw new Server.Failure("邮箱账户不存在或已被删除");
		}
		return account;
	}

	/** Whether the mail is of one of the user's accounts. */
	private boolean owned(Request request, Map<String, String> mail) {
		Map<String, String> account = store.find(ACCOUNTS, "MAIL_ACCOUNT_ID", mail.get("MAIL_ACCOUNT_ID"));
		return account != null && account.get("USER_ID").equals(request.user.get("USER_ID"));
	}

	/** The user's mail of that id in the table; refused when it is not there. */
	private Map<String, String> mail(Request request, String table, String idKey, String id) {
		Map<String, String> mail = store.find(table, idKey, id);
		if (mail == null || !owned(request, mail)) {
			throw new Server.Failure("邮件不存在或已被删除");
		}
		return mail;
	}

	private List<Map<String, String>> mails(String table, String accountId) {
		List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
		for (Map<String, String> mail : store.table(table)) {
			if (mail.get("MAIL_ACCOUNT_ID").equals(accountId)) {
				mails.add(mail);
			}
		}
		return mails;
	}

	/** The mails of the user's account MAIL_ACCOUNT_ID whose subject contains MAIL_FUZZY_KEY, newest first. */
	private List<Map<String, String>> found(Request request, String table, String timeKey) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		account(request, request.param("MAIL_ACCOUNT_ID"));
		for (Map<String, String> mail : mails(table, request.param("MAIL_ACCOUNT_ID"))) {
			if (mail.get("MESSAGE_SUBJECT").contains(request.param("MAIL_FUZZY_KEY"))) {
				found.add(mail);
			}
		}
		found.sort(Comparator.comparing((Map<String, String> mail) -> mail.get(timeKey)).reversed());
		return found;
	}

	/** "00A" when the group holds files, else "00B". */
	private String attachments(String objectId) {
		return FileArea.files(store, objectId).isEmpty() ? "00B" : "00A";
	}
}
