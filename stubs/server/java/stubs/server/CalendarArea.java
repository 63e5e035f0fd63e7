/*
 * Stand-in for the office back end, written for this project: the personal calendar (schedules per
 * user, their sync with the phone's local copy, and delegation of schedules to other users).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 日程. Table "schedules": one row per schedule and owner (USER_ID), with the fields of the sync reply,
 * STATE "1" live / "2" deleted (a tombstone until the owner's phone acknowledges it) and PENDING "1"
 * while the owner's phone has not yet taken the row. Table "schedule_agents": who (USER_ID) may put
 * schedules into whose calendars (MANDATORY_IDS), under the id AGENT_ID.
 */
public class CalendarArea {

	private static final String[] FIELDS = { "TITLE", "REMARKS", "STARTTIME", "ENDTIME", "IMPORT",
			"REMIND_STATUS", "REMIND_TIME" };

	private final Store store;

	CalendarArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/schedule_save", this::save);
		server.user("/nma/mbe/schedule_delete", this::delete);
		server.user("/nma/mbe/schedule_list", this::list);
		server.user("/nma/mbe/schedule_update", this::update);
		server.user("/nma/mbe/schedule_agent", this::agent);
		server.user("/nma/mbe/schedule_agent_list", this::agentList);
		store.unread.put("CALENDAR_COUNT", user -> live(user.get("USER_ID")).size());
	}

	/**
	 * Saves the user's own schedule (new without CALENDAR_ID), or with MANDATORY_ID a new copy in each
	 * listed user's calendar, waiting there for that user's next sync.
	 */
	private Map<String, Object> save(Request request) {
		String userId = request.user.get("USER_ID");
		String id = request.param("CALENDAR_ID");
		Map<String, String> row = null;
		List<String> owners = Store.items(request.param("MANDATORY_ID"), ",");
		if (!owners.isEmpty()) {
			if (!mandatoryIds(agentOf(userId)).containsAll(owners)) {
				throw new Server.Failure("您无权为该用户委托日程");
			}
			for (String owner : owners) {
				Map<String, String> copy = fill(newRow(owner, "1"), request);
				row = row == null ? copy : row;
			}
		} else {
			row = fill(id.length() == 0 ? newRow(userId, "0") : own(userId, id), request);
		}
		return Store.map("CALENDAR_ID", row.get("CALENDAR_ID"));
	}

	/** Deletes the user's schedule: a tombstone that the user's next sync takes. */
	private Map<String, Object> delete(Request request) {
		Map<String, String> row = own(request.user.get("USER_ID"), request.param("CALENDAR_ID"));
		row.put("STATE", "2");
		row.put("PENDING", "1");
		return Store.map();
	}

	/** GET_ALL "0" (the phone holds nothing): every live schedule; else the rows the phone has not taken. */
	private Map<String, Object> list(Request request) {
		String userId = request.user.get("USER_ID");
		List<Map<String, String>> rows = live(userId);
		if (!"0".equals(request.param("GET_ALL"))) {
			rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : store.table("schedules")) {
				if (userId.equals(row.get("USER_ID")) && "1".equals(row.get("PENDING"))) {
					rows.add(row);
				}
			}
		}
		return Store.map("SCHEDULE", rows);
	}

	/** The phone took these rows (CALENDAR_ID "a,b,"): no longer pending; tombstones go. */
	private Map<String, Object> update(Request request) {
		String userId = request.user.get("USER_ID");
		for (String id : request.param("CALENDAR_ID").split(",")) {
			Map<String, String> row = store.find("schedules", "CALENDAR_ID", id);
			if (row != null && userId.equals(row.get("USER_ID"))) {
				row.put("PENDING", "0");
				if ("2".equals(row.get("STATE"))) {
					store.table("schedules").remove(row);
				}
			}
		}
		return Store.map();
	}

	/** Whether the user may delegate schedules: CAN_AGENT "true"/"false", and the AGENT_ID to list with. */
	private Map<String, Object> agent(Request request) {
		Map<String, String> agent = agentOf(request.user.get("USER_ID"));
		return Store.map("CAN_AGENT", String.valueOf(agent != null), "AGENT_ID", agent == null ? "" : agent.get("AGENT_ID"));
	}

	/** AGENT_LIST: the users the user's delegation right AGENT_ID covers. */
	private Map<String, Object> agentList(Request request) {
		Map<String, String> agent = agentOf(request.user.get("USER_ID"));
		if (agent == null || !agent.get("AGENT_ID").equals(request.param("AGENT_ID"))) {
			throw new Server.Failure("您没有委托日程的权限");
		}
		List<Map<String, String>> users = new ArrayList<Map<String, String>>();
		for (String id : mandatoryIds(agent)) {
			users.add(Store.map("MANDATORY_ID", id, "MANDATORY_NAME", store.userName(id, "")));
		}
		return Store.map("AGENT_LIST", users);
	}

	private List<Map<String, String>> live(String userId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : store.table("schedules")) {
			if (userId.equals(row.get("USER_ID")) && !"2".equals(row.get("STATE"))) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The user's live schedule with this id. */
	private Map<String, String> own(String userId, String id) {
		Map<String, String> row = store.find("schedules", "CALENDAR_ID", id);
		if (row == null || !userId.equals(row.get("USER_ID")) || "2".equals(row.get("STATE"))) {
			throw new Server.Failure("该日程不存在或已被删除");
		}
		return row;
	}

	private Map<String, String> agentOf(String userId) {
		return store.find("schedule_agents", "USER_ID", userId);
	}

	private static List<String> mandatoryIds(Map<String, String> agent) {
		return Store.items(agent == null ? null : agent.get("MANDATORY_IDS"), ",");
	}

	/** A new schedule of the owner, added to the table. */
	private Map<String, String> newRow(String owner, String pending) {
		Map<String, String> row = store.add("schedules", "CALENDAR_ID", "sc");
		row.put("USER_ID", owner);
		row.put("STATE", "1");
		row.put("PENDING", pending);
		return row;
	}

	private static Map<String, String> fill(Map<String, String> row, Request request) {
		row.putAll(request.pick(FIELDS));
		return row;
	}
}
