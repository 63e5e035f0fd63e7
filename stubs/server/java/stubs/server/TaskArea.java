/*
 * Stand-in for the office back end, written for this project: tasks (任务), their progress reports and
 * reminders.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务: table "tasks" (creator CREATE_USER_ID, executors EXECUTE_USER_IDS, sharers SHARE_USERS_IDS,
 * state 00A 未分配 / 00B 进行中 / 00C 已撤销 / 00D 已完成), "task_reports" (progress reports; the task's
 * progress is the highest reported PERCENTAGE, 100 completes it) and "task_reminds" (reminders sent).
 * Users in the record "task_purview" may create and monitor tasks. Lists: 00A tasks I execute, 00B tasks I
 * created, 00C tasks shared with me; drafts only in 00B.
 */
public class TaskArea {

	private static final long REMIND_INTERVAL = 12L * 3600 * 1000;

	private final Store store;

	TaskArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/task_list", this::list);
		server.user("/nma/mbe/task_detail", this::detail);
		server.user("/nma/mbe/task_save", this::save);
		server.user("/nma/mbe/task_remind", this::remind);
		server.user("/nma/mbe/task_revoke", this::revoke);
		server.user("/nma/mbe/task_delete", this::delete);
		server.user("/nma/mbe/report_list", this::reports);
		server.user("/nma/mbe/report_save", this::saveReport);
		server.user("/nma/mbe/report_detail", this::report);
	}

	private Map<String, Object> list(Request request) {
		String me = request.user.get("USER_ID");
		String type = request.param("LIST_TYPE");
		String key = request.param("TASK_TITLE");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		List<Map<String, String>> tasks = store.table("tasks");
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Map<String, String> task = tasks.get(i);
			boolean draft = task.get("TASK_STATE").equals("00A");
			boolean mine = type.equals("00A") ? !draft && has(task.get("EXECUTE_USER_IDS"), me)
					: type.equals("00B") ? me.equals(task.get("CREATE_USER_ID"))
							: !draft && has(task.get("SHARE_USERS_IDS"), me);
			if (mine && task.get("TASK_TITLE").contains(key)) {
				Map<String, String> row = Store.pick(task, "TASK_ID", "TASK_TITLE", "TASK_STATE", "ARRANGE_TIME", "END_TIME");
				row.put("CREATE_USER_NAME", store.userName(task.get("CREATE_USER_ID"), ""));
				row.put("PERCENTAGE", progress(task.get("TASK_ID")) + "%");
				rows.add(row);
			}
		}
		Map<String, Object> data = request.page("TASK_LIST", rows);
		data.put("IS_PURVIEW", String.valueOf(purview(me)));
		return data;
	}

	private Map<String, Object> detail(Request request) {
		Map<String, String> task = task(request.param("TASK_ID"));
		Map<String, Object> data = new LinkedHashMap<String, Object>(Store.pick(task, "TASK_TITLE", "TASK_CONTENT",
				"ARRANGE_TIME", "END_TIME", "TASK_STATE", "REPORT_TYPE", "EXECUTE_USER_IDS", "SHARE_USERS_IDS"));
		data.put("CREATE_USER_NAME", store.userName(task.get("CREATE_USER_ID"), ""));
		data.put("EXECUTE_USERS_NAME", names(task.get("EXECUTE_USER_IDS")));
		data.put("SHARE_USERS_NAME", names(task.get("SHARE_USERS_IDS")));
		data.put("MAX_PERCENTAGE", String.valueOf(progress(task.get("TASK_ID"))));
		data.put("TASK_FILE_LIST", files(task));
		return data;
	}

	/** Creates (TASK_ID "") or changes a task of the user's; TASK_STATE 00A keeps it a draft, 00B publishes it. */
	private Map<String, Object> save(Request request) {
		Map<String, String> user = request.user;
		if (!purview(user.get("USER_ID"))) {
			throw new Server.Failure("您没有发布任务的权限!");
		}
		Map<String, String> task;
		if (request.param("TASK_ID").length() == 0) {
			task = store.add("tasks", "TASK_ID", "t");
			task.put("CREATE_USER_ID", user.get("USER_ID"));
		} else {
			task = own(request, request.param("TASK_ID"), "00A", "00B");
		}
		task.putAll(request.pick("TASK_TITLE", "TASK_CONTENT", "ARRANGE_TIME", "END_TIME", "COMPLETE_TIME",
				"EXECUTE_USER_IDS", "SHARE_USERS_IDS", "TASK_STATE", "REPORT_TYPE"));
		FileArea.attach(store, task, request.param("OBJECT_TEMP_ID"));
		return Store.map();
	}

	/** Records a reminder to the executors; one per user and task in 12 hours. */
	private Map<String, Object> remind(Request request) {
		Map<String, String> task = task(request.param("TASK_IDS"));
		String me = request.user.get("USER_ID");
		long now = System.currentTimeMillis();
		for (Map<String, String> r : store.table("task_reminds")) {
			if (r.get("TASK_ID").equals(task.get("TASK_ID")) && r.get("USER_ID").equals(me)
					&& now - Long.parseLong(r.get("REMIND_MILLIS")) < REMIND_INTERVAL) {
				throw new Server.Failure("12个小时内只能催办一次!");
			}
		}
		store.table("task_reminds").add(Store.map("TASK_ID", task.get("TASK_ID"), "USER_ID", me, "EXECUTE_USER_IDS",
				task.get("EXECUTE_USER_IDS"), "REMIND_TIME", Store.now(), "REMIND_MILLIS", String.valueOf(now)));
		request.msg = "催办成功";
		return Store.map();
	}

	private Map<String, Object> revoke(Request request) {
		own(request, request.param("TASK_IDS"), "00B").put("TASK_STATE", "00C");
		return Store.map();
	}

	private Map<String, Object> delete(Request request) {
		store.table("tasks").remove(own(request, request.param("TASK_ID"), "00A"));
		return Store.map();
	}

	/** The task's reports, newest first, searched by FUZZY_KEY in content, progress and time. */
	private Map<String, Object> reports(Request request) {
		Map<String, String> task = task(request.param("TASK_ID"));
		String key = request.param("FUZZY_KEY");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		List<Map<String, String>> reports = store.table("task_reports");
		for (int i = reports.size() - 1; i >= 0; i--) {
			Map<String, String> report = reports.get(i);
			if (report.get("TASK_ID").equals(task.get("TASK_ID")) && (report.get("REPORT_CONTENT").contains(key)
					|| report.get("PERCENTAGE").contains(key) || report.get("CREATE_TIME").contains(key))) {
				Map<String, String> row = Store.pick(report, "REPORT_ID", "CREATE_TIME", "REPORT_TYPE", "PERCENTAGE");
				row.put("CREATE_USER_NAME", store.userName(report.get("CREATE_USER_ID"), ""));
				rows.add(row);
			}
		}
		Map<String, Object> data = request.page("REPORT_LIST", rows);
		data.put("MAX_PERCENTAGE", String.valueOf(progress(task.get("TASK_ID"))));
		return data;
	}

	/** An executor's report on a task in progress; at 100% the task is completed. */
	private Map<String, Object> saveReport(Request request) {
		Map<String, String> task = task(request.param("TASK_ID"));
		String me = request.user.get("USER_ID");
		if (!task.get("TASK_STATE").equals("00B") || !has(task.get("EXECUTE_USER_IDS"), me)) {
			throw new Server.Failure("只能为进行中的本人任务填报!");
		}
		int percentage = Integer.parseInt(request.param("PERCENTAGE"));
		if (percentage <= progress(task.get("TASK_ID")) || percentage > 100) {
			throw new Server.Failure("填报进度须大于已有进度且不大于100%!");
		}
		Map<String, String> report = store.add("task_reports", "REPORT_ID", "r");
		report.put("TASK_ID", task.get("TASK_ID"));
		report.putAll(request.pick("REPORT_TYPE", "REPORT_CONTENT"));
		report.put("PERCENTAGE", String.valueOf(percentage));
		report.put("CREATE_USER_ID", me);
		report.put("CREATE_TIME", Store.now());
		FileArea.attach(store, report, request.param("OBJECT_TEMP_ID"));
		if (percentage == 100) {
			task.put("TASK_STATE", "00D");
		}
		return Store.map();
	}

	private Map<String, Object> report(Request request) {
		Map<String, String> report = store.get("task_reports", "REPORT_ID", request.param("REPORT_ID"), "报告不存在!");
		Map<String, Object> data = new LinkedHashMap<String, Object>(Store.pick(report, "REPORT_TYPE",
				"REPORT_CONTENT", "PERCENTAGE"));
		data.put("CREATE_USER_NAME", store.userName(report.get("CREATE_USER_ID"), ""));
		List<Map<String, String>> files = files(report);
		data.put("IS_ATTACHS", files.isEmpty() ? "00B" : "00A");
		data.put("REPORT_FILE_LIST", files);
		return data;
	}

	private Map<String, String> task(String id) {
		return store.get("tasks", "TASK_ID", id, "任务不存在!");
	}

	/** The task created by the user, in one of the states. */
	private Map<String, String> own(Request request, String id, String... states) {
		Map<String, String> task = task(id);
		if (!task.get("CREATE_USER_ID").equals(request.user.get("USER_ID"))) {
			throw new Server.Failure("只能操作本人发布的任务!");
		}
		if (!Arrays.asList(states).contains(task.get("TASK_STATE"))) {
			throw new Server.Failure("任务当前状态不允许此操作!");
		}
		return task;
	}

	/** The highest reported percentage of the task, 0 without reports. */
	private int progress(String taskId) {
		int max = 0;
		for (Map<String, String> report : store.table("task_reports")) {
			if (report.get("TASK_ID").equals(taskId)) {
				max = Math.max(max, Integer.parseInt(report.get("PERCENTAGE")));
			}
		}
		return max;
	}

	private boolean purview(String userId) {
		return has(store.record("task_purview").get("USER_IDS"), userId);
	}

	private static boolean has(String ids, String id) {
		return Store.items(ids, ",").contains(id);
	}

	/** Names of the users of a comma list, each followed by a comma ("张三,李四,"); "" for none. */
	private String names(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : Store.items(ids, ",")) {
			sb.append(store.userName(id, "")).append(",");
		}
		return sb.toString();
	}

	/** The row's attachments as FILE_ID, FILE_NAME, FILE_SIZE, FILE_TYPE (extension). */
	private List<Map<String, String>> files(Map<String, String> row) {
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map<String, String> file : FileArea.files(store, row.get("OBJECT_ID"))) {
			String name = file.get("FILE_NAME");
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("FILE_ID", file.get("FILE_ID"));
			item.put("FILE_NAME", name);
			item.put("FILE_SIZE", FileArea.size(file));
			item.put("FILE_TYPE", name.substring(name.lastIndexOf('.') + 1).toLowerCase());
			files.add(item);
		}
		return files;
	}
}
