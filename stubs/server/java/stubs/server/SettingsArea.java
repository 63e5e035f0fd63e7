/*
 * Stand-in for the office back end, written for this project: feedback threads (信息反馈), changing the
 * password and the first-login password change with its SMS code.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 信息反馈与密码. A feedback thread ("advices": owner USER_ID, category code ADVICE_TYPE, ADVICE_NEWEST
 * "00Y" while a reply is unseen) holds entries ("advice_entries"): the user's own are ADVICE_EX_TYPE
 * "00A", replies written at the stand-in "00B" by ADVICE_USER. SMS codes sent at the first login are
 * kept in "sms_codes" (USER_ID, CODE, VERIFIED) and printed, as the phone would receive them.
 */
public class SettingsArea {

	private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();
	static {
		String[] labels = { "使用建议", "短信", "改进建议", "使用故障", "UI", "其他" };
		for (int i = 0; i < labels.length; i++) {
			TYPES.put("00" + (char) ('A' + i), labels[i]);
		}
	}
	/** Accounts that are mobile numbers, which must prove the number with an SMS code. */
	private static final String MOBILE = "(189|133|153|180|181)[0-9]{8}";

	private final Store store;
	private final Random random = new Random();

	SettingsArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/feedback_add", this::feedbackAdd);
		server.user("/nma/mbe/feedback_list", this::feedbackList);
		server.user("/nma/mbe/feedback_detail", this::feedbackDetail);
		server.user("/nma/mbe/modfiy_submit", this::passwordChange);
		server.user("/nma/mbe/firstlogin_modfiy_password", this::firstLogin);
	}

	/** A new thread (ADVICE_ID empty, ADVICE_TYPE its category), or the user's entry in thread ADVICE_ID. */
	private Map<String, Object> feedbackAdd(Request request) {
		Map<String, String> thread;
		if (request.param("ADVICE_ID").length() == 0) {
			thread = store.add("advices", "ADVICE_ID", "a");
			thread.put("USER_ID", request.user.get("USER_ID"));
			thread.put("ADVICE_TYPE", request.param("ADVICE_TYPE"));
			thread.put("ADVICE_NEWEST", "00N");
		} else {
			thread = thread(request);
		}
		store.table("advice_entries").add(Store.map("ADVICE_ID", thread.get("ADVICE_ID"), "ADVICE_CONTENT",
				request.param("ADVICE_CONTENT"), "ADVICE_USER", request.user.get("USER_NAME"), "ADVICE_TIME", Store.now(),
				"ADVICE_EX_TYPE", "00A"));
		return Store.map();
	}

	/** The user's threads whose first entry contains ADVICE_CONTENT, newest first, one page. */
	private Map<String, Object> feedbackList(Request request) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> thread : store.table("advices")) {
			List<Map<String, String>> entries = entries(thread.get("ADVICE_ID"));
			if (thread.get("USER_ID").equals(request.user.get("USER_ID"))
					&& entries.get(0).get("ADVICE_CONTENT").contains(request.param("ADVICE_CONTENT"))) {
				Map<String, String> row = Store.pick(thread, "ADVICE_ID");
				row.put("ADVICE_CONTENT", entries.get(0).get("ADVICE_CONTENT"));
				String type = thread.get("ADVICE_TYPE");
				row.put("ADVICE_TYPE", TYPES.containsKey(type) ? TYPES.get(type) : type);
				row.put("ADVICE_NUMS", String.valueOf(entries.size()));
				row.put("ADVICE_TIME", entries.get(0).get("ADVICE_TIME"));
				row.put("ADVICE_NEWEST", thread.get("ADVICE_NEWEST"));
				rows.add(row);
			}
		}
		Store.newestFirst(rows, "ADVICE_TIME");
		return request.page("ADVICE_LIST", rows);
	}

	/** The entries of the user's thread ADVICE_ID, oldest first; its replies count as seen. */
	private Map<String, Object> feedbackDetail(Request request) {
		Map<String, String> thread = thread(request);
		thread.put("ADVICE_NEWEST", "00N");
		return Store.map("ADVICE_DETAIL_LIST", entries(thread.get("ADVICE_ID")));
	}

	private Map<String, String> thread(Request request) {
		Map<String, String> thread = store.find("advices", "ADVICE_ID", request.param("ADVICE_ID"));
		if (thread == null || !thread.get("USER_ID").equals(request.user.get("USER_ID"))) {
			throw new Server.Failure("该反馈不存在或已被删除!");
		}
		return thread;
	}

	private List<Map<String, String>> entries(String adviceId) {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : store.table("advice_entries")) {
			if (entry.get("ADVICE_ID").equals(adviceId)) {
				entries.add(entry);
			}
		}
		return entries;
	}

	/** CURRENT_PASSWORD must be the user's password; NEW_PASSWORD replaces it. */
	private Map<String, Object> passwordChange(Request request) {
		if (!request.user.get("PASSWORD").equals(request.param("CURRENT_PASSWORD"))) {
			throw new Server.Failure("原密码错误");
		}
		request.user.put("PASSWORD", request.param("NEW_PASSWORD"));
		return Store.map();
	}

	/**
	 * STEP 1 sends a new SMS code to the user's phone, STEP 2 checks CODE against it, STEP 3 sets
	 * NEW_PASSWORD (for a mobile-number account only once its code was checked).
	 */
	private Map<String, Object> firstLogin(Request request) {
		Map<String, String> user = request.user;
		Map<String, String> sms = store.find("sms_codes", "USER_ID", user.get("USER_ID"));
		String step = request.param("STEP");
		if (step.equals("1")) {
			if (sms == null) {
				sms = Store.map("USER_ID", user.get("USER_ID"));
				store.table("sms_codes").add(sms);
			}
			sms.put("CODE", String.format("%06d", random.nextInt(1000000)));
			sms.put("VERIFIED", "0");
			System.out.println("SMS to " + user.get("USER_PHONE") + ": 您的验证码是" + sms.get("CODE"));
		} else if (step.equals("2")) {
			if (sms == null || !sms.get("CODE").equals(request.param("CODE"))) {
				throw new Server.Failure("错误的验证码!");
			}
			sms.put("VERIFIED", "1");
		} else if (step.equals("3")) {
			if (user.get("LOGIN_NAME").matches(MOBILE) && (sms == null || !sms.get("VERIFIED").equals("1"))) {
				throw new Server.Failure("请先校验验证码!");
			}
			user.put("PASSWORD", request.param("NEW_PASSWORD"));
			store.table("sms_codes").remove(sms);
		} else {
			throw new Server.Failure("参数传递错误!");
		}
		return Store.map();
	}
}
