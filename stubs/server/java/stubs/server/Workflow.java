/*
 * Stand-in for the office back end, written for this project: a small workflow engine (steps, a task
 * per handler, opinions, history) for official documents; approvals can run on it with their own tables.
 */
package stubs.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 流程引擎 on the tables of a prefix p. p_steps: step definitions {CODE, NAME, NEXT (codes that may
 * follow; "-1" = 办结, itself a row), USERS (its handlers; none = picked from the directory), SELECT ("true"
 * = the handler picks the next steps and handlers), SPLIT (AND / ONL / free), SIGNS (opinion fields),
 * BACK ("1" = may roll back)}. p_tasks: one per handler of a step of an instance {TASK_ID, WORKFLOW_ID,
 * STEP, USER_ID, STATE (00D pending / 00Y done), DEAL_TIME, DEAL_STATE (when rolled back), BATCH (tasks
 * given together: the first to open it takes it, TAKEN, and hands it in for all), BACK_STEP and BACK_USER
 * (where a rolled-back task may go back to)}. p_signs: the opinions, with the keys of the opinion list.
 */
public class Workflow {

	public static final String PENDING = "00D";
	public static final String DONE = "00Y";
	private static final String END = "-1";
	private static final ObjectMapper mapper = new ObjectMapper();

	private final Store store;
	private final String steps;
	private final String tasks;
	private final String signs;

	public Workflow(Store store, String prefix) {
		this.store = store;
		steps = prefix + "_steps";
		tasks = prefix + "_tasks";
		signs = prefix + "_signs";
	}

	public Map<String, String> task(String taskId) {
		return store.find(tasks, "TASK_ID", taskId);
	}

	/** The user's task in the state (00D / 00Y); else fails with msg. */
	public Map<String, String> task(String taskId, Map<String, String> user, String state, String msg) {
		Map<String, String> task = task(taskId);
		if (!mine(task, user, state)) {
			throw new Server.Failure(msg);
		}
		return task;
	}

	/** The user's latest task in the state of each instance, newest (done: last handled) first. */
	public List<Map<String, String>> tasks(Map<String, String> user, String state) {
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> task : store.table(tasks)) {
			if (mine(task, user, state)) {
				mine.add(0, task);
			}
		}
		if (DONE.equals(state)) {
			mine.sort((a, b) -> b.get("DEAL_TIME").compareTo(a.get("DEAL_TIME")));
		}
		Set<String> seen = new HashSet<String>();
		mine.removeIf(task -> !seen.add(task.get("WORKFLOW_ID")));
		return mine;
	}

	/**
	 * How the task is handled (the keys of DOC_DETAIL): IS_SELECT, SPLIT_TYPE, IS_ROLL_BACK, IS_BEBACK,
	 * and IS_GETING, the name of who took its batch when that is someone else. Its first reader takes it.
	 */
	public Map<String, Object> detail(Map<String, String> task, Map<String, String> user) {
		if (PENDING.equals(task.get("STATE")) && task.get("TAKEN") == null) {
			for (Map<String, String> t : batch(task)) {
				t.put("TAKEN", user.get("USER_ID"));
			}
		}
		Map<String, String> step = step(task.get("STEP"));
		String taken = task.get("TAKEN");
		Map<String, Object> detail = new LinkedHashMap<String, Object>();
		detail.put("TASK_ID", task.get("TASK_ID"));
		detail.put("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		detail.put("TASK_NAME", step.get("NAME"));
		detail.put("IS_SELECT", String.valueOf("true".equals(step.get("SELECT"))));
		detail.put("SPLIT_TYPE", step.get("SPLIT"));
		detail.put("IS_ROLL_BACK", "1".equals(step.get("BACK")) ? "1" : "0");
		detail.put("IS_BEBACK", String.valueOf(task.get("BACK_USER") != null));
		detail.put("IS_EMPTY_PARTI", "false");
		detail.put("IS_GETING", taken == null || taken.equals(user.get("USER_ID")) ? "" : name(taken));
		detail.put("DOC_ACTIVITY", "[]");
		return detail;
	}

	/** The opinion fields of the task's step (DOC_MODIFY). */
	public List<Map<String, String>> signFields(Map<String, String> task) {
		List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
		for (String name : csv(step(task.get("STEP")).get("SIGNS"))) {
			fields.add(row("MODIF_NAME", name));
		}
		return fields;
	}

	/**
	 * The steps the user's pending task may go on to with their handlers, or (back) the step and user that
	 * rolled it back; IS_EXIST_DOC "-1" when it is no longer pending.
	 */
	public Map<String, Object> next(Map<String, String> task, Map<String, String> user, boolean back) {
		boolean open = mine(task, user, PENDING);
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
		List<String> codes = !open ? new ArrayList<String>()
				: csv(back ? task.get("BACK_STEP") : step(task.get("STEP")).get("NEXT"));
		for (String code : codes) {
			List<Map<String, String>> users = new ArrayList<Map<String, String>>();
			for (String id : csv(back ? task.get("BACK_USER") : step(code).get("USERS"))) {
				Map<String, String> u = row("USER_ID", id);
				u.put("USER_NAME", name(id));
				users.add(u);
			}
			Map<String, Object> activity = new LinkedHashMap<String, Object>();
			activity.put("ACTIVITY_CODE", code);
			activity.put("ACTIVITY_NAME", step(code).get("NAME"));
			activity.put("USER_LIST", users);
			activity.put("ORG_LIST", new ArrayList<Object>());
			next.add(activity);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("IS_EXIST_DOC", open ? "1" : "-1");
		data.put("DOC_ACTIVITY", next);
		return data;
	}

	/**
	 * Hands the task in with its opinions (MODIFS [{msgName, msgContent}]) and gives the next tasks: to the
	 * chosen steps and users (DOC_ACTIVITY [{activityCode, userList [{id | USER_ID}]}]), else back to who
	 * rolled it back (isBeBack "true"), else to the handlers of the first next step.
	 */
	public void submit(Map<String, String> task, Map<String, String> user, String modifs, String isBeBack,
			String chosen) {
		close(task);
		for (Map<String, Object> m : read(modifs)) {
			sign(task, user, (String) m.get("msgName"), (String) m.get("msgContent"));
		}
		List<Map<String, Object>> activities = read(chosen);
		if (activities.size() > 0) {
			for (Map<String, Object> activity : activities) {
				String ids = "";
				for (Object u : (List<?>) activity.get("userList")) {
					Map<?, ?> m = (Map<?, ?>) u;
					ids += (m.containsKey("id") ? m.get("id") : m.get("USER_ID")) + ",";
				}
				give(task, (String) activity.get("activityCode"), ids, null);
			}
		} else if ("true".equals(isBeBack)) {
			give(task, task.get("BACK_STEP"), task.get("BACK_USER"), null);
		} else {
			String code = csv(step(task.get("STEP")).get("NEXT")).get(0);
			give(task, code, step(code).get("USERS"), null);
		}
	}

	/** CURRENT_ACTIVITY_NAME and, as JSON text, the other steps handled so far with their users. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> rollbackInfo(Map<String, String> task) {
		Map<String, Map<String, Object>> earlier = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, String> t : store.table(tasks)) {
			String code = t.get("STEP");
			if (t.get("WORKFLOW_ID").equals(task.get("WORKFLOW_ID")) && DONE.equals(t.get("STATE"))
					&& !code.equals(task.get("STEP"))) {
				if (!earlier.containsKey(code)) {
					Map<String, Object> activity = new LinkedHashMap<String, Object>();
					activity.put("activityCode", code);
					activity.put("activityName", step(code).get("NAME"));
					activity.put("userList", new ArrayList<Map<String, String>>());
					earlier.put(code, activity);
				}
				Map<String, String> u = row("id", t.get("USER_ID"));
				u.put("name", name(t.get("USER_ID")));
				List<Object> users = (List<Object>) earlier.get(code).get("userList");
				if (!users.contains(u)) {
					users.add(u);
				}
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("CURRENT_ACTIVITY_NAME", step(task.get("STEP")).get("NAME"));
		try {
			data.put("DEF_NEXT_ACTIVITY", mapper.writeValueAsString(earlier.values()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return data;
	}

	/** Sends the task back to the step for the users ("a,b,"), the reason kept as an opinion. */
	public void rollback(Map<String, String> task, Map<String, String> user, String code, String userIds,
			String reason) {
		if (step(code) == null || csv(userIds).isEmpty()) {
			throw new Server.Failure("请选择回退环节及其办理人");
		}
		close(task);
		task.put("DEAL_STATE", "已回退");
		sign(task, user, "回退意见", reason);
		give(task, code, userIds, task);
	}

	/**
	 * The instance's steps in the order reached (FLOWS), each with its handlers; then the steps still to
	 * come after the one in hand.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> flows(String workflowId) {
		Map<String, Map<String, Object>> flows = new LinkedHashMap<String, Map<String, Object>>();
		String inHand = null;
		for (Map<String, String> t : store.table(tasks)) {
			if (!t.get("WORKFLOW_ID").equals(workflowId)) {
				continue;
			}
			boolean pending = PENDING.equals(t.get("STATE"));
			if (!flows.containsKey(t.get("STEP"))) {
				flows.put(t.get("STEP"), flow(t.get("STEP"), "办理完"));
			}
			if (pending) {
				flows.get(t.get("STEP")).put("FLOW_STATE", "办理中");
				inHand = t.get("STEP");
			}
			Map<String, String> vo = row("USER_NAME", name(t.get("USER_ID")));
			vo.put("DEAL_TIME", t.get("DEAL_TIME"));
			vo.put("DEAL_STATE", t.get("DEAL_STATE") != null ? t.get("DEAL_STATE") : pending ? "办理中" : "已办理");
			((List<Object>) flows.get(t.get("STEP")).get("FLOW_VO")).add(vo);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(flows.values());
		String code = inHand == null ? END : csv(step(inHand).get("NEXT")).get(0);
		while (!END.equals(code) && !flows.containsKey(code)) {
			list.add(flow(code, "未办理"));
			code = csv(step(code).get("NEXT")).get(0);
		}
		return list;
	}

	/** The opinions given in the instance, oldest first (SIGNS). */
	public List<Map<String, String>> signs(String workflowId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> s : store.table(signs)) {
			if (workflowId.equals(s.get("WORKFLOW_ID"))) {
				list.add(s);
			}
		}
		return list;
	}

	private boolean mine(Map<String, String> task, Map<String, String> user, String state) {
		return task != null && state.equals(task.get("STATE")) && user.get("USER_ID").equals(task.get("USER_ID"));
	}

	/** The task and the other pending tasks of its batch. */
	private List<Map<String, String>> batch(Map<String, String> task) {
		List<Map<String, String>> batch = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : store.table(tasks)) {
			if (t == task || task.get("BATCH") != null && task.get("BATCH").equals(t.get("BATCH"))
					&& PENDING.equals(t.get("STATE"))) {
				batch.add(t);
			}
		}
		return batch;
	}

	/** Marks the task done; the rest of its batch is dropped. */
	private void close(Map<String, String> task) {
		for (Map<String, String> t : batch(task)) {
			if (t != task) {
				store.table(tasks).remove(t);
			}
		}
		task.put("STATE", DONE);
		task.put("DEAL_TIME", now());
	}

	/** New pending tasks, one batch, at the step for the users; "back" is where they may go back to. */
	private void give(Map<String, String> from, String code, String userIds, Map<String, String> back) {
		if (END.equals(code)) {
			return;
		}
		String batch = store.nextId(tasks, "BATCH", "b");
		for (String id : csv(userIds)) {
			Map<String, String> t = row("TASK_ID", store.nextId(tasks, "TASK_ID", "t"));
			t.put("WORKFLOW_ID", from.get("WORKFLOW_ID"));
			t.put("STEP", code);
			t.put("USER_ID", id);
			t.put("STATE", PENDING);
			t.put("BATCH", batch);
			if (back != null) {
				t.put("BACK_STEP", back.get("STEP"));
				t.put("BACK_USER", back.get("USER_ID"));
			}
			store.table(tasks).add(t);
		}
	}

	private void sign(Map<String, String> task, Map<String, String> user, String type, String text) {
		Map<String, String> s = row("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		s.put("SIGN_TASK_NAME", step(task.get("STEP")).get("NAME"));
		s.put("SIGN_USER_NAME", user.get("USER_NAME"));
		s.put("SIGN_TIME", now());
		s.put("SIGN_TYPE", type);
		s.put("SIGN_OPIONION", text);
		store.table(signs).add(s);
	}

	private Map<String, Object> flow(String code, String state) {
		Map<String, String> step = step(code);
		Map<String, Object> flow = new LinkedHashMap<String, Object>();
		flow.put("FLOW_NAME", step.get("NAME"));
		flow.put("FLOW_STATE", state);
		String split = step.get("SPLIT");
		flow.put("FLOW_SPLIT_TYPE", csv(step.get("NEXT")).size() < 2 ? ""
				: "AND".equals(split) ? "全部环节" : "ONL".equals(split) ? "单一环节" : "自选环节");
		flow.put("FLOW_VO", new ArrayList<Object>());
		return flow;
	}

	private Map<String, String> step(String code) {
		return store.find(steps, "CODE", code);
	}

	private String name(String userId) {
		Map<String, String> user = store.find("users", "USER_ID", userId);
		return user == null ? "" : user.get("USER_NAME");
	}

	private static Map<String, String> row(String key, String value) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put(key, value);
		return row;
	}

	/** The items of "a,b,"; none for null or "". */
	private static List<String> csv(String text) {
		List<String> items = new ArrayList<String>();
		for (String item : text == null ? new String[0] : text.split(",")) {
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return items;
	}

	/** The objects of a JSON array text; none for "". */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> read(String json) {
		try {
			return json.trim().length() == 0 ? new ArrayList<Map<String, Object>>() : mapper.readValue(json, List.class);
		} catch (IOException e) {
			throw new Server.Failure("数据格式错误: " + json);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
