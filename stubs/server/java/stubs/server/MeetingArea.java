/*
 * Stand-in for the office back end, written for this project: meetings, their rooms, participants and
 * the participants' answers.
 */
package stubs.server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议: the week list, search, details, booking and editing (the room must be free at that time),
 * the participants' answers and deletion by the applicant. Table "meetings" holds one row per meeting
 * (a repeated one takes place every day from MEET_DATE to REPEAT_DATE), "meeting_answers" the answers
 * (IS_CONFIRM 0 = attends, 1 = declines with MESSAGE "name(reason)"), "rooms" the meeting rooms.
 */
public class MeetingArea {

	private static final String MEETINGS = "meetings";
	private static final String ANSWERS = "meeting_answers";
	private static final String ROOMS = "rooms";
	private static final String[] WEEK_DAYS = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	/** Fields of meeting_save stored as sent. */
	private static final String[] SAVED = { "MEET_TITLE", "MEET_CONTENT", "MEET_PERSON", "MEET_RECORDER",
			"M_ROOM_CODE", "IS_REPEAT", "MEET_DATE", "MEET_START_TIME", "MEET_END_TIME", "MEET_DESC", "MEET_RECEIPT" };
	/** Fields of a meeting shown as stored in its details. */
	private static final String[] SHOWN = { "MEETING_ID", "MEET_TITLE", "MEET_DATE", "MEET_START_TIME",
			"MEET_END_TIME", "M_ROOM_CODE", "MEET_PERSON", "MEET_RECORDER", "MEET_USERIDS", "MEET_CONTENT",
			"MEET_DESC", "MEET_SUMMARY" };

	private final Store store;

	MeetingArea(Server server) {
		store = server.store;
		server.user("/nma/mbe/meeting_list", this::week);
		server.user("/nma/mbe/meeting_searchlist", this::search);
		server.user("/nma/mbe/meeting_detail", this::detail);
		server.user("/nma/mbe/room_list", this::rooms);
		server.user("/nma/mbe/meeting_save", this::save);
		server.user("/nma/mbe/meeting_confirm", this::confirm);
		server.user("/nma/mbe/meeting_delete", this::delete);
		store.unread.put("MEETING_COUNT", this::unanswered);
	}

	/**
	 * The seven days of week NUM (0 = this week, 1 = last week, -1 = next week), Monday first, each with
	 * its meetings; IS_TODAY marks the day asked for (MEET_DATE, else weekday IS_WEEK), else today, else Monday.
	 */
	private Map<String, Object> week(Request request) {
		LocalDate today = LocalDate.now();
		LocalDate monday = today.with(DayOfWeek.MONDAY).minusWeeks(number(request.param("NUM"), 0));
		int flagged = dayOf(monday, date(request.param("MEET_DATE")));
		if (flagged < 0) {
			flagged = number(request.param("IS_WEEK"), -1);
		}
		if (flagged < 0 || flagged > 6) {
			flagged = Math.max(dayOf(monday, today), 0);
		}
		List<Map<String, String>> meetings = meetings();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (int i = 0; i < 7; i++) {
			String day = monday.plusDays(i).toString();
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			for (Map<String, String> meeting : meetings) {
				if (day.compareTo(meeting.get("MEET_DATE")) >= 0 && day.compareTo(lastDay(meeting)) <= 0) {
					items.add(item(meeting, day, request.user));
				}
			}
			data.put(String.valueOf(i + 1), Store.map("WEEK_DAY", WEEK_DAYS[i], "MEET_DATE", day, "IS_TODAY",
					String.valueOf(i == flagged), "MEET_LIST", items));
		}
		return data;
	}

	/** Meetings whose title contains MEET_SEARCH, latest first, one page. */
	private Map<String, Object> search(Request request) {
		String text = request.param("MEET_SEARCH").trim();
		List<Map<String, String>> meetings = meetings();
		Collections.reverse(meetings);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> meeting : meetings) {
			if (meeting.get("MEET_TITLE").contains(text)) {
				rows.add(item(meeting, meeting.get("MEET_DATE"), request.user));
			}
		}
		return request.page("MEET_LIST", rows);
	}

	/**
	 * A meeting with names for ids, the answers of its participants, its files, IS_DELETE "ok" for its
	 * applicant and IS_CONFIRM "no" for a participant who has not answered.
	 */
	private Map<String, Object> detail(Request request) {
		Map<String, String> meeting = meeting(request.param("MEETING_ID"));
		String userId = request.user.get("USER_ID");
		Map<String, Object> data = new LinkedHashMap<String, Object>(Store.pick(meeting, SHOWN));
		data.put("M_ROOM_NAME", roomName(meeting));
		data.put("APPLY_NAME", name(meeting.get("APPLY_ID")));
		List<String> names = new ArrayList<String>();
		List<String> attending = new ArrayList<String>();
		List<String> declining = new ArrayList<String>();
		for (String id : participants(meeting)) {
			names.add(name(id));
			Map<String, String> answer = answer(meeting, id);
			if (answer != null && answer.get("IS_CONFIRM").equals("0")) {
				attending.add(name(id));
			} else if (answer != null) {
				declining.add(answer.get("MESSAGE"));
			}
		}
		data.put("MEET_USERS", String.join(",", names));
		data.put("MEET_CONFIRM_NAMES", String.join(",", attending));
		data.put("MEET_NO_CONFIRM_NAMES", String.join(",", declining));
		data.put("IS_DELETE", userId.equals(meeting.get("APPLY_ID")) ? "ok" : "no");
		data.put("IS_CONFIRM", participants(meeting).contains(userId) && answer(meeting, userId) == null ? "no" : "yes");
		data.put("MEET_FILE_LIST", files(meeting));
		return data;
	}

	private Map<String, Object> rooms(Request request) {
		return Store.map("ROOM_LIST", new ArrayList<Map<String, String>>(store.table(ROOMS)));
	}

	/**
	 * Books a meeting (MEETING_ID "") for the user, or changes one the user applied for; refused when
	 * another meeting holds the room at an overlapping time on a common day. Replies the week offset NUM
	 * and MEET_DATE of the meeting, for the list to show it.
	 */
	private Map<String, Object> save(Request request) {
		String id = request.param("MEETING_ID");
		Map<String, String> meeting = id.isEmpty() ? new LinkedHashMap<String, String>() : meeting(id);
		if (!id.isEmpty() && !request.user.get("USER_ID").equals(meeting.get("APPLY_ID"))) {
			throw new Server.Failure("只有会议申请人才能修改会议");
		}
		Map<String, String> row = new LinkedHashMap<String, String>(meeting);
		row.putAll(request.pick(SAVED));
		row.put("REPEAT_DATE", "1".equals(row.get("IS_REPEAT")) ? request.param("REPEAT_DATE") : "");
		row.put("MEET_USERIDS", request.param("MEET_ALL_STAFF"));
		Map<String, String> room = store.find(ROOMS, "M_ROOM_ID", row.get("M_ROOM_CODE"));
		LocalDate day = date(row.get("MEET_DATE"));
		if (room == null || day == null || date(lastDay(row)) == null) {
			throw new Server.Failure("会议室或会议日期不正确");
		}
		for (Map<String, String> other : store.table(MEETINGS)) {
			if (other != meeting && other.get("M_ROOM_CODE").equals(row.get("M_ROOM_CODE"))
					&& other.get("MEET_DATE").compareTo(lastDay(row)) <= 0
					&& row.get("MEET_DATE").compareTo(lastDay(other)) <= 0
					&& other.get("MEET_START_TIME").compareTo(row.get("MEET_END_TIME")) < 0
					&& row.get("MEET_START_TIME").compareTo(other.get("MEET_END_TIME")) < 0) {
				throw new Server.Failure(room.get("M_ROOM_NAME") + "在该时段已被预订：" + other.get("MEET_TITLE") + " "
						+ other.get("MEET_START_TIME") + "~" + other.get("MEET_END_TIME"));
			}
		}
		FileArea.attach(store, row, request.param("OBJECT_TEMP_ID"));
		if (id.isEmpty()) {
			row.put("MEETING_ID", store.nextId(MEETINGS, "MEETING_ID", "m"));
			row.put("APPLY_ID", request.user.get("USER_ID"));
			store.table(MEETINGS).add(row);
		} else {
			meeting.putAll(row);
		}
		LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
		return Store.map("NUM", String.valueOf(ChronoUnit.WEEKS.between(day.with(DayOfWeek.MONDAY), monday)),
				"MEET_DATE", day.toString());
	}

	/** A participant's answer: IS_CONFIRM 0 attends, 1 declines (MESSAGE "name(reason)"); once only. */
	private Map<String, Object> confirm(Request request) {
		Map<String, String> meeting = meeting(request.param("MEETING_ID"));
		String userId = request.user.get("USER_ID");
		if (!participants(meeting).contains(userId)) {
			throw new Server.Failure("您不是该会议的参会人员");
		}
		if (answer(meeting, userId) != null) {
			throw new Server.Failure("您已答复过该会议");
		}
		store.table(ANSWERS).add(Store.map("MEETING_ID", meeting.get("MEETING_ID"), "USER_ID", userId, "IS_CONFIRM",
				request.param("IS_CONFIRM").equals("1") ? "1" : "0", "MESSAGE", request.param("MESSAGE")));
		return Store.map();
	}

	/** Deletes a meeting of the user's with its answers. */
	private Map<String, Object> delete(Request request) {
		Map<String, String> meeting = meeting(request.param("MEETING_ID"));
		if (!request.user.get("USER_ID").equals(meeting.get("APPLY_ID"))) {
			throw new Server.Failure("只有会议申请人才能删除会议");
		}
		store.table(MEETINGS).remove(meeting);
		store.table(ANSWERS).removeIf(a -> a.get("MEETING_ID").equals(meeting.get("MEETING_ID")));
		return Store.map();
	}

	/** Meetings the user takes part in, has not answered and that are not over. */
	private int unanswered(Map<String, String> user) {
		int count = 0;
		for (Map<String, String> meeting : store.table(MEETINGS)) {
			if (participants(meeting).contains(user.get("USER_ID")) && answer(meeting, user.get("USER_ID")) == null
					&& lastDay(meeting).compareTo(LocalDate.now().toString()) >= 0) {
				count++;
			}
		}
		return count;
	}

	private List<Map<String, String>> files(Map<String, String> meeting) {
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (Map<String, String> file : FileArea.files(store, meeting.getOrDefault("OBJECT_ID", ""))) {
			String name = file.get("FILE_NAME");
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("MEET_FILE_ID", file.get("FILE_ID"));
			item.put("MEET_FILE_TITLE", name);
			item.put("MEET_FILE_TYPE", name.substring(name.lastIndexOf('.')).toLowerCase());
			item.put("MEET_FILE_SIZE", FileArea.size(file));
			files.add(item);
		}
		return files;
	}

	/** A row of the lists, on the given day; IS_USER_SELF "ok" when the user takes part. */
	private Map<String, String> item(Map<String, String> meeting, String day, Map<String, String> user) {
		Map<String, String> item = new LinkedHashMap<String, String>();
		item.put("MEETING_ID", meeting.get("MEETING_ID"));
		item.put("MEET_TITLE", meeting.get("MEET_TITLE"));
		item.put("M_ROOM_NAME", roomName(meeting));
		item.put("MEET_DATE", day);
		item.put("MEET_START_TIME", meeting.get("MEET_START_TIME"));
		item.put("MEET_END_TIME", meeting.get("MEET_END_TIME"));
		item.put("APPLY_PERSON", name(meeting.get("APPLY_ID")));
		item.put("IS_USER_SELF", participants(meeting).contains(user.get("USER_ID")) ? "ok" : "no");
		return item;
	}

	private Map<String, String> meeting(String id) {
		return store.get(MEETINGS, "MEETING_ID", id, "该会议不存在或已被删除");
	}

	private String roomName(Map<String, String> meeting) {
		return store.find(ROOMS, "M_ROOM_ID", meeting.get("M_ROOM_CODE")).get("M_ROOM_NAME");
	}

	/** All meetings by date and start time. */
	private List<Map<String, String>> meetings() {
		List<Map<String, String>> meetings = new ArrayList<Map<String, String>>(store.table(MEETINGS));
		meetings.sort(Comparator.comparing(m -> m.get("MEET_DATE") + m.get("MEET_START_TIME")));
		return meetings;
	}

	private static List<String> participants(Map<String, String> meeting) {
		return Store.items(meeting.get("MEET_USERIDS"), ",");
	}

	private Map<String, String> answer(Map<String, String> meeting, String userId) {
		for (Map<String, String> answer : store.table(ANSWERS)) {
			if (answer.get("MEETING_ID").equals(meeting.get("MEETING_ID")) && answer.get("USER_ID").equals(userId)) {
				return answer;
			}
		}
		return null;
	}

	private String name(String userId) {
		return store.userName(userId, userId);
	}

	private static String lastDay(Map<String, String> meeting) {
		return "1".equals(meeting.get("IS_REPEAT")) ? meeting.get("REPEAT_DATE") : meeting.get("MEET_DATE");
	}

	/** Index 0..6 of day in the week from monday, or -1. */
	private static int dayOf(LocalDate monday, LocalDate day) {
		long i = day == null ? -1 : ChronoUnit.DAYS.between(monday, day);
		return i >= 0 && i < 7 ? (int) i : -1;
	}

	private static LocalDate date(String text) {
		try {
			return LocalDate.parse(text);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
