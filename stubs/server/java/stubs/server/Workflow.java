/*
 * Stand-in for the office back end, written for this project: a small workflow engine (steps, a task
 * per handler, opinions, history) for official documents; approvals can run on it with their own tables.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程引擎 on the tables of a prefix p. p_steps: step definitions {CODE, NAME, NEXT (codes that may
 * follow; "-1" = 办结, itself a row), USERS (its handlers; none = picked from the directory), SELECT ("true"
 * = the handler picks the next steps and handlers), SPLIT (AND / ONL / free), SIGNS (opinion fields),
 * BACK ("1" = may roll back)}. p_tasks: one per handler of a step of an instance {TASK_ID, WORKFLOW_ID,
 * STEP, USER_ID, STATE (00D pending / 00Y done), DEAL_TIME, DEAL_STATE (when rolled back), BATCH (tasks
 * given together: the first to open it takes it, TAKEN, and hands it in for all), BACK_STEP and BACK_USER
 * (where a rolled-back task may go back to)}. p_signs: the opinions, with the keys of the opinion list;
 * p_ideals: the common opinions.
 */
public class Workflow {

	public static final String PENDING = "00D";
	public static final String DONE = "00Y";
	private static final String END = "-1";

	private final Store store;
	private final String steps;
	private final String tasks;
	private final String signs;
	private final String ideals;
	/** Refusal for a task that is not the user's in the state asked for. */
	private final String gone;

	public Workflow(Store store, String prefix, String gone) {
		this.store = store;
		steps = prefix + "_steps";
		tasks = prefix + "_tasks";
		signs = prefix + "_signs";
		ideals = prefix + "_ideals";
		this.gone = gone;
	}

	/**
	 * Registers the addresses the deal screens share: the next steps with their handlers, the steps to
	 * roll back to, and the rollback (ACTIVITY_CODE, USER_IDS, ROLL_BACK_MES) of the user's pending TASK_ID.
	 */
	public void serve(Server server, String next, String backNext, String rollbackInfo, String rollback) {
		server.user(next, r -> next(task(r.param("TASK_ID")), r.user, false));
		server.user(backNext, r -> next(task(r.param("TASK_ID")), r.user, true));
		server.user(rollbackInfo, r -> rollbackInfo(pending(r)));
		server.user(rollback, r -> {
			rollback(pending(r), r.user, r.param("ACTIVITY_CODE"), r.param("USER_IDS"), r.param("ROLL_BACK_MES"));
			return Store.map();
		});
	}

	public Map<String, String> task(String taskId) {
		return store.find(tasks, "TASK_ID", taskId);
	}

	/** The user's task in the state (00D / 00Y); else fails. */
	public Map<String, String> task(String taskId, Map<String, String> user, String state) {
		Map<String, String> task = task(taskId);
		if (!mine(task, user, state)) {
			throw new Server.Failure(gone);
		}
		return task;
	}

	/** The request user's pending task TASK_ID; else fails. */
	public Map<String, String> pending(Request request) {
		return task(request.param("TASK_ID"), request.user, PENDING);
	}

	/** A new instance: its first task, pending at the step for the user. */
	public Map<String, String> start(String workflowId, String code, String userId) {
		return give(Store.map("WORKFLOW_ID", workflowId), code, userId, null);
	}

	/** The user's latest task in the state of each instance, newest (done: last handled) first. */
	public List<Map<String, String>> tasks(Map<String, String> user, String state) {
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> task : store.table(tasks)) {
			if (mine(task, user, state)) {
				mine.add(task);
			}
		}
		if (DONE.equals(state)) {
			Store.newestFirst(mine, "DEAL_TIME");
		} else {
			Collections.reverse(mine);
		}
		Set<String> seen = new HashSet<String>();
		mine.removeIf(task -> !seen.add(task.get("WORKFLOW_ID")));
		return mine;
	}

	/**
	 * How the task is handled (the keys of DOC_DETAIL): IS_SELECT, SPLIT_TYPE, IS_ROLL_BACK, IS_BEBACK,
	 * and IS_GETING, the name of who took its batch when that is someone else. Its first reader takes it.
	 */
	private Map<String, Object> detail(Map<String, String> task, Map<String, String> user) {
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
		detail.put("IS_GETING", taken == null || taken.equals(user.get("USER_ID")) ? "" : store.userName(taken, ""));
		detail.put("DOC_ACTIVITY", "[]");
		return detail;
	}

	/**
	 * Puts the task's handling (DOC_DETAIL, see detail), the opinion fields of its step (DOC_MODIFY) and the
	 * common opinions (DOC_IDEALS) into the data of a deal screen; returns the handling.
	 */
	public Map<String, Object> deal(Map<String, Object> data, Map<String, String> task, Map<String, String> user) {
		Map<String, Object> detail = detail(task, user);
		List<Map<String, String>> fields = new ArrayList<Map<String, String>>();
		for (String name : Store.items(step(task.get("STEP")).get("SIGNS"), ",")) {
			fields.add(Store.map("MODIF_NAME", name));
		}
		data.put("DOC_DETAIL", detail);
		data.put("DOC_MODIFY", fields);
		data.put("DOC_IDEALS", store.table(ideals));
		return detail;
	}

	/**
	 * The steps the user's pending task may go on to with their handlers, or (back) the step and user that
	 * rolled it back; IS_EXIST_DOC "-1" when it is no longer pending.
	 */
	private Map<String, Object> next(Map<String, String> task, Map<String, String> user, boolean back) {
		boolean open = mine(task, user, PENDING);
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>();
		List<String> codes = !open ? new ArrayList<String>()
				: Store.items(back ? task.get("BACK_STEP") : step(task.get("STEP")).get("NEXT"), ",");
		for (String code : codes) {
			List<Map<String, String>> users = new ArrayList<Map<String, String>>();
			for (String id : Store.items(back ? task.get("BACK_USER") : step(code).get("USERS"), ",")) {
				users.add(Store.map("USER_ID", id, "USER_NAME", store.userName(id, "")));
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
	 * Hands the task in with the request's opinions (MODIFS [{msgName, msgContent}]) and gives the next
	 * tasks: to the chosen steps and users (DOC_ACTIVITY [{activityCode, userList [{id | USER_ID}]}]), else
	 * back to who rolled it back (IS_BEBACK "true"), else to the handlers of the first next step.
	 */
	public void submit(Map<String, String> task, Request request) {
		close(task);
		for (Map<String, Object> m : read(request, "MODIFS")) {
			sign(task, request.user, (String) m.get("msgName"), (String) m.get("msgContent"));
		}
		List<Map<String, Object>> activities = read(request, "DOC_ACTIVITY");
		if (activities.size() > 0) {
			for (Map<String, Object> activity : activities) {
				String ids = "";
				for (Object u : (List<?>) activity.get("userList")) {
					Map<?, ?> m = (Map<?, ?>) u;
					ids += (m.containsKey("id") ? m.get("id") : m.get("USER_ID")) + ",";
				}
				give(task, (String) activity.get("activityCode"), ids, null);
			}
		} else if ("true".equals(request.param("IS_BEBACK"))) {
			give(task, task.get("BACK_STEP"), task.get("BACK_USER"), null);
		} else {
			String code = Store.items(step(task.get("STEP")).get("NEXT"), ",").get(0);
			give(task, code, step(code).get("USERS"), null);
		}
	}

	/** CURRENT_ACTIVITY_NAME and, as JSON text, the other steps handled so far with their users. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> rollbackInfo(Map<String, String> task) {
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
				Map<String, String> u = Store.map("id", t.get("USER_ID"), "name", store.userName(t.get("USER_ID"), ""));
				List<Object> users = (List<Object>) earlier.get(code).get("userList");
				if (!users.contains(u)) {
					users.add(u);
				}
			}
		}
		return Store.map("CURRENT_ACTIVITY_NAME", step(task.get("STEP")).get("NAME"), "DEF_NEXT_ACTIVITY",
				Server.json(earlier.values()));
	}

	/** Sends the task back to the step for the users ("a,b,"), the reason kept as an opinion. */
	private void rollback(Map<String, String> task, Map<String, String> user, String code, String userIds,
			String reason) {
		if (step(code) == null || Store.items(userIds, ",").isEmpty()) {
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
			Map<String, String> vo = Store.map("USER_NAME", store.userName(t.get("USER_ID"), ""));
			vo.put("DEAL_TIME", t.get("DEAL_TIME"));
			vo.put("DEAL_STATE", t.get("DEAL_STATE") != null ? t.get("DEAL_STATE") : pending ? "办理中" : "已办理");
			((List<Object>) flows.get(t.get("STEP")).get("FLOW_VO")).add(vo);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(flows.values());
		String code = inHand == null ? END : Store.items(step(inHand).get("NEXT"), ",").get(0);
		while (!END.equals(code) && !flows.containsKey(code)) {
			list.add(flow(code, "未办理"));
			code = Store.items(step(code).get("NEXT"), ",").get(0);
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

	boolean mine(Map<String, String> task, Map<String, String> user, String state) {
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
		task.put("DEAL_TIME", Store.now());
	}

	/**
	 * New pending tasks, one batch, at the step for the users; "back" is where they may go back to. Returns
	 * the last of them.
	 */
	private Map<String, String> give(Map<String, String> from, String code, String userIds, Map<String, String> back) {
		if (END.equals(code)) {
			return null;
		}
		String batch = store.nextId(tasks, "BATCH", "b");
		Map<String, String> t = null;
		for (String id : Store.items(userIds, ",")) {
			t = store.add(tasks, "TASK_ID", "t");
			t.put("WORKFLOW_ID", from.get("WORKFLOW_ID"));
			t.put("STEP", code);
			t.put("USER_ID", id);
			t.put("STATE", PENDING);
			t.put("BATCH", batch);
			if (back != null) {
				t.put("BACK_STEP", back.get("STEP"));
				t.put("BACK_USER", back.get("USER_ID"));
			}
		}
		return t;
	}

	private void sign(Map<String, String> task, Map<String, String> user, String type, String text) {
		Map<String, String> s = Store.map("WORKFLOW_ID", task.get("WORKFLOW_ID"));
		s.put("SIGN_TASK_NAME", step(task.get("STEP")).get("NAME"));
		s.put("SIGN_USER_NAME", user.get("USER_NAME"));
		s.put("SIGN_TIME", Store.now());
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
		flow.put("FLOW_SPLIT_TYPE", Store.items(step.get("NEXT"), ",").size() < 2 ? ""
				: "AND".equals(split) ? "全部环节" : "ONL".equals(split) ? "单一环节" : "自选环节");
		flow.put("FLOW_VO", new ArrayList<Object>());
		return flow;
	}

	private Map<String, String> step(String code) {
		return store.find(steps, "CODE", code);
	}

	/** The request's JSON array field; none for "". */
	private static List<Map<String, Object>> read(Request request, String name) {
		return request.param(name).trim().length() == 0 ? new ArrayList<Map<String, Object>>() : request.list(name);
	}
}
