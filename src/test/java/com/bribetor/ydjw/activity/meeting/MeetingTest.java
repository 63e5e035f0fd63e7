/*
 * Drives the meeting screens of the home tile through the shared `phone` driver and checks both
 * the screens and the "meetings" and "meeting_answers" tables of the server store. `remember` and
 * `forget` record both table sizes before each test and cut away every row appended during it, so
 * meetings added by `meeting()` or by the app do not leak into later tests. The list helpers build
 * rows from the adapter, read the week cells by weekday view IDs, and join view texts or row
 * values with "|" so that one comparison covers many fields. A test that needs a second user
 * replaces `phone` with a new `Phone` and logs in again, while the server store stays shared.
 */
package com.bribetor.ydjw.activity.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.phone.JobTest;
import com.bribetor.phone.Phone;
import com.bribetor.ydjw.activity.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Meetings from the home tile 会议. */
public class MeetingTest extends JobTest {

	/**
	 * These are the table sizes taken before each test. Only appended rows are removed afterwards;
	 * changes made to rows that already existed stay.
	 */
	private int meetings, answers;

	@Before
	public void remember() {
		meetings = server.store.table("meetings").size();
		answers = server.store.table("meeting_answers").size();
	}

	@After
	public void forget() {
		// Clearing the tail `subList` removes the added rows in place from the stored list.
		server.store.table("meetings").subList(meetings, server.store.table("meetings").size()).clear();
		server.store.table("meeting_answers").subList(answers, server.store.table("meeting_answers").size()).clear();
	}

	/** Today's meetings in this week, last week, next week, another day and back to this week. */
	@Test
	public void weekList() {
		// Every date is relative to today, so the test holds on any day.
		LocalDate today = LocalDate.now();
		meeting("本周协调会", today, "u002", "u001");
		meeting("上周协调会", today.minusWeeks(1), "u002", "u003");
		meeting("下周协调会", today.plusWeeks(1), "u002", "u003");
		loginAndOpen("zhangsan", "zs1234", "会议");
		// A cell shows the date as MM-DD: for example, `substring(5)` turns "2025-03-07" into
		// "03-07".
		assertEquals(today.toString().substring(5), cell(today));
		assertEquals(Arrays.asList("本周协调会"), titles("meet_meeting"));
		// The icon differs between a meeting whose users include u001 and one whose users do not,
		// as the last-week check shows.
		assertEquals(R.drawable.meeting_item_join, icon(rows("meet_meeting").get(0)));

		phone.tap("上周");
		// After `上周`, the cell for today's weekday shows the date one week earlier.
		assertEquals(today.minusWeeks(1).toString().substring(5), cell(today));
		assertEquals(Arrays.asList("上周协调会"), titles("meet_meeting"));
		assertEquals(R.drawable.meeting_item_non, icon(rows("meet_meeting").get(0)));
		phone.tap("下周");
		// Two taps from last week reach next week.
		phone.tap("下周");
		assertEquals(Arrays.asList("下周协调会"), titles("meet_meeting"));
		// The test picks a weekday other than today's: Monday, or Tuesday when today is Monday
		// (value 1). The inserted meetings all fall on today's weekday, so the chosen day shows
		// none.
		phone.tap(today.getDayOfWeek().getValue() == 1 ? "tuesday_text" : "monday_text");
		assertEquals(0, titles("meet_meeting").size());
		phone.tap("本周");
		assertEquals(today.toString().substring(5), cell(today));
		assertEquals(Arrays.asList("本周协调会"), titles("meet_meeting"));
	}

	/** A blank query, a search paged by 10, and a search without results. */
	@Test
	public void searchMeetings() {
		loginAndOpen("zhangsan", "zs1234", "会议");
		phone.tap("top_btn_search");
		phone.tap("search_image_btn");
		assertEquals("请输入查询条件!", phone.lastToast());
		phone.type("search_edit", "例会");
		phone.tap("search_image_btn");
		// The first page holds 10 rows, with 第11期 first.
		assertEquals(10, titles("listview").size());
		assertEquals("部门例会第11期", titles("listview").get(0));
		// Index 10 is the footer row after the 10 items, and tapping it loads the next page.
		phone.row("listview", 10);
		assertEquals(11, titles("listview").size());
		assertEquals("部门例会第1期", titles("listview").get(10));
		phone.type("search_edit", "没有这个会议");
		phone.tap("search_image_btn");
		assertEquals("没有查询结果!", phone.lastToast());
		// A search without results also empties the list.
		assertEquals(0, titles("listview").size());
	}

	/** A meeting found by search, its details and answers; its attachment downloaded. */
	@Test
	public void viewMeeting() throws Exception {
		loginAndOpen("zhangsan", "zs1234", "会议");
		search("启动");
		phone.tap("项目启动会");
		// One joined string compares nine views at once.
		assertEquals("项目启动会|2025-03-03|09:00  ~  10:30|第一会议室|李四|王五|张三,王五,赵六|请带笔记本|王五",
				texts("meeting_theme", "meeting_date", "meeting_time", "meeting_room", "meeting_apply", "meeting_record",
						"meeting_people", "meeting_explain", "meeting_people_add"));
		// The edit control stays hidden for a viewer who is not the applicant.
		assertFalse(shown(R.id.meeting_edit));

		phone.tap("会议议程.txt");
		phone.dialog("下载");
		assertTrue(downloaded().startsWith("会议议程"));
	}

	/** A participant declines (blank and '<' reasons refused), another accepts, the applicant sees both. */
	@Test
	public void answerMeeting() {
		openFirstSession("lisi", "ls1234");
		phone.tap("meeting_people_not_add_btn");
		// An empty reason is refused with a field error.
		assertEquals("请输入不参加的理由", phone.error("meeting_people_not_add_edt"));
		assertFieldError("meeting_people_not_add_edt", "<出差>", "meeting_people_not_add_btn", "请不要输入特殊字符");
		phone.type("meeting_people_not_add_edt", "出差");
		phone.tap("meeting_people_not_add_btn");
		// A decliner is listed with the reason in parentheses.
		assertEquals("李四(出差)", phone.text("meeting_people_not_add"));
		// Once a user has answered, the accept button is hidden.
		assertFalse(shown(R.id.meeting_people_add_btn));

		// A new `Phone` starts a fresh session for another user, while the server store is shared.
		phone = new Phone();
		openFirstSession("wangwu", "ww1234");
		phone.tap("meeting_people_add_btn");
		assertEquals("王五", phone.text("meeting_people_add"));

		phone = new Phone();
		openFirstSession("zhangsan", "zs1234");
		assertEquals("王五|李四(出差)", texts("meeting_people_add", "meeting_people_not_add"));
		assertFalse(shown(R.id.meeting_people_add_btn));
		// The applicant sees the edit control that other users do not.
		assertTrue(shown(R.id.meeting_edit));
	}

	/**
	 * The discard question, the form's checks, a booked room; a repeated meeting with participants, SMS
	 * notice and attachment, seen in a participant's next week.
	 */
	@Test
	public void applyMeeting() throws Exception {
		// The meeting day lies one week ahead, so valid start dates are in the future.
		LocalDate today = LocalDate.now(), day = today.plusWeeks(1);
		loginAndOpen("zhangsan", "zs1234", "会议");
		phone.tap("申请会议");
		phone.type("meeting_title", "草稿");
		// Back with a typed title asks first, and `取消` keeps the apply form open.
		phone.back();
		phone.dialog("取消");
		assertTrue(phone.current() instanceof MeetingApplyActivity);

		phone.tap("更多设置");
		phone.tap("meeting_apply_repeat_text");
		// Answering `是` turns on repeating; this shows up below as IS_REPEAT "1" with the end date
		// as REPEAT_DATE.
		phone.dialog("是");
		// These are valid values for every checked field; after each mistake the field is set back
		// to its value here.
		Map<String, String> good = Map.of("meeting_title", "项目周会", "meeting_content", "讨论进度", "meeting_host", "张三",
				"meeting_record", "王五", "meeting_explain", "请准时", "meeting_date_start_text", day.toString(),
				"meeting_date_end_text", day.plusDays(2).toString());
		// Each row holds a field, a bad input and the expected message. Only one field is wrong at
		// a time, so each submit reports that field's message.
		String[][] mistakes = { { "meeting_title", "", "会议主题不能为空!" },
				{ "meeting_title", "<周会>", "请不要输入非法字符!" }, { "meeting_content", "<b>", "请不要输入非法字符!" },
				{ "meeting_host", "<张三>", "请不要输入非法字符!" }, { "meeting_date_start_text", "", "会议开始日期不能为空!" },
				{ "meeting_date_start_text", today.minusDays(1).toString(), "会议开始日期不能早于今天!" },
				{ "meeting_date_start_text", today.toString(), "会议开始时间不能早于、等于现在时间!" },
				{ "meeting_date_end_text", "", "会议结束日期不能为空!" },
				{ "meeting_date_end_text", day.toString(), "会议结束日期不能早于等于开始日期!" },
				{ "meeting_title", "周".repeat(33), "会议主题长度不能大于32个字符!" },
				{ "meeting_content", "议".repeat(129), "会议内容长度不能大于128个字符!" },
				{ "meeting_host", "张".repeat(17), "会议主持人长度不能大于16个字符!" },
				{ "meeting_record", "王".repeat(17), "会议记录人长度不能大于16个字符!" },
				{ "meeting_explain", "说".repeat(257), "会议记录人长度不能大于256个字符!" },
				{ "meeting_explain", "<注意>", "请不要输入特殊字符!" } };
		// Map.of has no fixed iteration order, but the fields are typed independently, so the
		// order does not matter.
		for (String id : good.keySet()) {
			phone.type(id, good.get(id));
		}
		for (String[] mistake : mistakes) {
			phone.type(mistake[0], mistake[1]);
			phone.tap("meeting_submit");
			// Some checks set a field error and others show a toast, so the error is read first
			// and the toast is the fallback.
			assertEquals(mistake[2], phone.error(mistake[0]) != null ? phone.error(mistake[0]) : phone.lastToast());
			// The good value goes back and the field error is cleared, so the next mistake does
			// not read a stale error.
			phone.type(mistake[0], good.get(mistake[0]));
			((EditText) phone.view(mistake[0])).setError(null);
		}
		pickTime("meeting_start_time", 14, 30);
		pickTime("meeting_end_time", 9, 0);
		phone.tap("meeting_submit");
		// With the start at 14:30 and the end at 9:00, the time check fails.
		assertEquals("结束时间不能早于开始时间!", phone.lastToast());
		pickTime("meeting_end_time", 16, 0);
		phone.tap("meeting_submit");
		assertEquals("会议参加人不能为空!", phone.lastToast());

		// Picking two participants shows their names joined by a comma; they are stored below as
		// u002,u003.
		pick("meeting_jion_btn", "李四", "王五");
		assertEquals("李四,王五", phone.text("meeting_jion_names"));
		phone.tap("meeting_apply_message_btn");
		phone.check("meeting_option_yes");
		phone.tap("meeting_option_btn_ok");
		// Choosing yes for the SMS notice shows `是` in the field.
		assertEquals("是", phone.text("meeting_apply_message_ed"));
		attachLocalFile("添加附件", "议程.txt");
		assertTrue(phone.text("议程.txt").startsWith("议程.txt"));

		// A booking is inserted after the form is filled, on day+1, inside the repeat range
		// day..day+2. It carries the times of the copied meeting, and the conflict check at submit
		// finds it: the toast shows 第二会议室 with 14:00~15:00.
		meeting("已有预订", day.plusDays(1), "u004", "u004");
		// The form starts with the default room.
		assertEquals("第一会议室", phone.text("meeting_choose_text"));
		phone.tap("meeting_choose_text");
		phone.dialog("第二会议室");
		phone.tap("meeting_submit");
		assertEquals("第二会议室在该时段已被预订：已有预订 14:00~15:00", phone.lastToast());
		phone.tap("meeting_choose_text");
		phone.dialog("小会议室");
		phone.tap("meeting_submit");
		assertEquals("申请会议成功!", phone.lastToast());
		assertTrue(phone.current() instanceof MeetingListActivity);
		// After success, the list shows the week of the new meeting.
		assertEquals(day.toString().substring(5), cell(day));
		assertEquals(Arrays.asList("项目周会"), titles("meet_meeting"));
		Map<String, String> saved = server.store.find("meetings", "MEET_TITLE", "项目周会");
		// All the stored fields are compared as one string; 小会议室 is stored as r3.
		assertEquals("u002,u003|r3|1|" + day.plusDays(2) + "|14:30|16:00|00Y", values(saved, "MEET_USERIDS",
				"M_ROOM_CODE", "IS_REPEAT", "REPEAT_DATE", "MEET_START_TIME", "MEET_END_TIME", "MEET_RECEIPT"));
		assertEquals("议程.txt", attachmentName(saved.get("OBJECT_ID")));

		phone = new Phone();
		login("lisi", "ls1234");
		// The count on the 会议 tile is read from the `tv_tip` inside the tile's parent.
		assertEquals("1", ((TextView) ((View) phone.view("会议").getParent()).findViewById(R.id.tv_tip)).getText().toString());
		phone.tap("会议");
		phone.tap("下周");
		assertEquals("项目周会", titles("meet_meeting").get(0));
		// The participant sees the join icon.
		assertEquals(R.drawable.meeting_item_join, icon(rows("meet_meeting").get(0)));
	}

	/** The applicant changes only a meeting's content; it keeps its room (第二会议室) and its day. */
	@Test
	public void editMeeting() {
		LocalDate day = LocalDate.now().plusWeeks(1);
		// The applicant is u001, so this user may edit the inserted meeting.
		Map<String, String> meeting = meeting("季度总结会", day, "u001", "u002,u003");
		loginAndOpen("zhangsan", "zs1234", "会议");
		phone.tap("下周");
		phone.tap("季度总结会");
		phone.tap("meeting_edit");
		// The edit form opens filled from the stored row.
		assertEquals("季度总结会|李四,王五|第二会议室", texts("meeting_title", "meeting_jion_names", "meeting_choose_text"));
		assertFieldError("meeting_title", "", "meeting_submit", "会议主题不能为空!");
		phone.type("meeting_title", "季度总结会");
		phone.type("meeting_content", "本季度工作总结");
		phone.tap("meeting_submit");
		assertEquals("申请会议成功!", phone.lastToast());
		assertTrue(phone.current() instanceof MeetingListActivity);
		assertEquals(day.toString().substring(5), cell(day));
		assertEquals(Arrays.asList("季度总结会"), titles("meet_meeting"));
		// `meeting` is the very map held in the table, so the edit must update that row in place;
		// the room and the start time stay as copied.
		assertEquals("本季度工作总结|r2|14:00|u002,u003", values(meeting, "MEET_CONTENT", "M_ROOM_CODE", "MEET_START_TIME", "MEET_USERIDS"));
	}

	/** The applicant deletes a meeting after confirming; it leaves the list and the server. */
	@Test
	public void deleteMeeting() {
		Map<String, String> meeting = meeting("临时碰头会", LocalDate.now(), "u001", "u002");
		loginAndOpen("zhangsan", "zs1234", "会议");
		phone.tap("临时碰头会");
		phone.tap("meeting_del");
		phone.dialog("确认");
		assertEquals("删除会议成功！", phone.lastToast());
		assertTrue(phone.current() instanceof MeetingListActivity);
		assertFalse(titles("meet_meeting").contains("临时碰头会"));
		// Looking the meeting up by its ID returns null once the server has removed it.
		assertNull(server.store.find("meetings", "MEETING_ID", meeting.get("MEETING_ID")));
	}

	/** The details of 部门例会第1期 (zhangsan's, with lisi and wangwu), opened from a search. */
	private void openFirstSession(String account, String password) {
		loginAndOpen(account, password, "会议");
		search("例会第1期");
		phone.tap("部门例会第1期");
	}

	/** A meeting put straight into the stand-in's data: a copy of 部门例会第1期 on another day. */
	private Map<String, String> meeting(String title, LocalDate day, String applicant, String users) {
		// Copying into a new HashMap leaves row m2 unchanged; the copy takes a fresh ID with
		// prefix "m" from `nextId`.
		Map<String, String> meeting = new HashMap<String, String>(server.store.find("meetings", "MEETING_ID", "m2"));
		meeting.put("MEETING_ID", server.store.nextId("meetings", "MEETING_ID", "m"));
		meeting.put("MEET_TITLE", title);
		meeting.put("MEET_DATE", day.toString());
		meeting.put("APPLY_ID", applicant);
		meeting.put("MEET_USERIDS", users);
		// The row is appended, so `forget` removes it after the test.
		server.store.table("meetings").add(meeting);
		return meeting;
	}

	/** Rows of a list as its adapter shows them (footer left out). */
	private List<View> rows(String list) {
		ListView view = (ListView) phone.view(list);
		List<View> rows = new ArrayList<View>();
		// `getCount` includes the footer, so the footer count is subtracted. Rows are built fresh
		// from the adapter with a null convertView, so rows that are not on screen count too.
		for (int i = 0; i < view.getCount() - view.getFooterViewsCount(); i++) {
			rows.add(view.getAdapter().getView(i, null, view));
		}
		return rows;
	}

	private List<String> titles(String list) {
		List<String> titles = new ArrayList<String>();
		for (View row : rows(list)) {
			titles.add(((TextView) row.findViewById(R.id.meet_title)).getText().toString());
		}
		return titles;
	}

	/** The date the week list shows in the cell of day's weekday. */
	private String cell(LocalDate day) {
		// The weekday name in lower case plus "_text" gives the view ID; for example, MONDAY
		// becomes "monday_text".
		return phone.text(day.getDayOfWeek().name().toLowerCase() + "_text");
	}

	private static int icon(View row) {
		// The Robolectric shadow reports the drawable resource that the row's join background was
		// created from.
		return shadowOf(row.findViewById(R.id.meet_join).getBackground()).getCreatedFromResId();
	}

	private boolean shown(int id) {
		// `isShown` is true only when the view and all its ancestors are visible.
		return phone.current().findViewById(id).isShown();
	}

	/** The texts of the views, joined by "|". */
	private String texts(String... ids) {
		return String.join("|", Arrays.stream(ids).map(phone::text).toArray(String[]::new));
	}

	private static String values(Map<String, String> row, String... keys) {
		return String.join("|", Arrays.stream(keys).map(row::get).toArray(String[]::new));
	}

	private void pickTime(String button, int hour, int minute) {
		phone.tap(button);
		((TimePickerDialog) phone.openDialog()).updateTime(hour, minute);
		phone.dialog("OK");
	}
}
