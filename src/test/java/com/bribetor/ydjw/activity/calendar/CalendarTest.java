/*
 * UI tests that drive the calendar screens through the inherited phone harness against a fake
 * server store. Each test logs in and seeds schedules with event(), which writes each row both at
 * the server and in the phone's local database. It then opens the calendar from the home screen
 * and checks screen text, toasts, CalendarHelper's static month cache, Cache.calendarCount and the
 * server's rows. Static calendar state is reset before each test, so tests do not see each other's
 * data.
 */
package com.bribetor.ydjw.activity.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ListView;

import com.bribetor.phone.JobTest;
import com.bribetor.util.Cache;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.db.CalendarDBHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** 日程, from the home tile. */
public class CalendarTest extends JobTest {

	private final Calendar now = Calendar.getInstance();
	/**
	 * month is 1-based (Calendar.MONTH counts from 0), matching the "年M月" header and the
	 * "year-month" keys of CalendarHelper.schedules.
	 */
	private final int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
	/** A day of this month that is not today. */
	private final int day = now.get(Calendar.DAY_OF_MONTH) % 27 + 1;
	private final String today = TimeHelper.getCurrentDate();

	@Before
	public void resetCalendar() throws Exception {
		// CalendarHelper keeps its month data in static fields, so without this reset one test's
		// marked days and change flag would leak into the next.
		CalendarHelper.clear();
		CalendarHelper.DATA_CHANGED = false;
		// The field is static, which is why the null target works. Clearing it makes the helper's
		// next use build a fresh database helper instead of reusing the previous test's.
		Field db = CalendarHelper.class.getDeclaredField("dbHelper");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Marked days, a tap lists the day, months by arrows and swipes, today, and the jump's range. */
	@Test
	public void monthView() {
		login("zhangsan", "zs1234");
		event("月中例会", date(year, month, day));
		event("下月评审", date(year, month + 1, day));
		open();
		assertEquals(year + "年" + month + "月", phone.text("tv_month"));
		// The cache key is "year-month" with no zero padding, for example "2030-5", and the value
		// holds the marked day numbers.
		assertTrue(CalendarHelper.schedules.get(year + "-" + month).contains(day));
		tapDay(day, 1);
		assertEquals(1, list().getCount());
		assertEquals("月中例会", phone.text("tv_title"));

		phone.tap("iv_next_month");
		phone.waitFor(1);
		String next = date(year, month + 1, 1);
		assertEquals(TimeHelper.formatDate(next, "yyyy年M月"), phone.text("tv_month"));
		assertEquals("下月评审", phone.text("tv_title"));
		phone.tap("iv_pre_month");
		phone.waitFor(1);
		assertEquals("月中例会", phone.text("tv_title"));

		View board = phone.view("calendar_view");
		phone.swipe("calendar_view", board.getWidth() * 0.9f, board.getHeight() / 2, board.getWidth() * 0.1f, board.getHeight() / 2);
		assertEquals(TimeHelper.formatDate(next, "yyyy年M月"), phone.text("tv_month"));
		phone.swipe("calendar_view", board.getWidth() * 0.1f, board.getHeight() / 2, board.getWidth() * 0.9f, board.getHeight() / 2);
		assertEquals(year + "年" + month + "月", phone.text("tv_month"));
		phone.tap("iv_next_month");
		phone.waitFor(1);
		phone.tap("btn_today");
		assertEquals(year + "年" + month + "月", phone.text("tv_month"));
		// The list is empty here because the seeded day is never today.
		assertEquals(0, list().getCount());

		// 2050 lies outside the picker's allowed range, so a message naming the range appears and
		// must be dismissed.
		jump(2050, 0, 1);
		phone.view("跳转日期范围(1901/1/1-2049/12/31)");
		phone.dialog("确认");
		jump(2030, 4, 20);
		phone.waitFor(1);
		assertEquals("2030年5月", phone.text("tv_month"));
	}

	/** A double tap opens the day's list, stepped through; keyword search with its checks, and an event added from its results. */
	@Test
	public void dayListAndSearch() {
		login("zhangsan", "zs1234");
		event("周例会", date(year, month, day));
		event("项目评审", date(year, month, day + 1));
		open();
		// A double tap opens the day list instead of only selecting the day. On that screen the
		// arrow steps one day, which brings up the day+1 event.
		tapDay(day, 2);
		assertTrue(phone.current() instanceof CalendarListActivity);
		assertEquals(TimeHelper.formatDate(date(year, month, day), "yyyy年MM月dd日"), phone.text("tv_month"));
		assertEquals("周例会", phone.text("tv_title"));
		phone.tap("iv_next_month");
		assertEquals("项目评审", phone.text("tv_title"));
		phone.tap("btn_today");
		assertEquals(TimeHelper.formatDate(today, "yyyy年MM月dd日"), phone.text("tv_month"));
		phone.back();

		phone.tap("top_btn_search");
		phone.tap("search_image_btn");
		assertEquals("请输入查询关键字!", phone.lastToast());
		phone.type("search_edit", "年会");
		phone.tap("search_image_btn");
		assertEquals("无查询结果", phone.lastToast());
		phone.back();
		search("评审");
		assertEquals(1, list().getCount());
		assertEquals("项目评审", phone.text("tv_title"));
		assertEquals(date(year, month, day + 1), phone.text("tv_time"));
		phone.tap("btn_add");
		phone.type("et_title", "临时会议");
		phone.tap("btn_save");
		assertTrue(phone.current() instanceof CalendarListActivity);
		assertEquals("临时会议", phone.text("tv_title"));
	}

	/** A weekly event with a reminder, after the field checks and the discard question; 今天 after another day's tap makes it today's. */
	@Test
	public void createEvent() {
		login("zhangsan", "zs1234");
		open();
		tapDay(day, 1);
		phone.tap("btn_today");
		int count = Cache.calendarCount;
		phone.tap("btn_add");
		phone.tap("btn_save");
		assertEquals("日程标题不能为空！", phone.error("et_title"));
		assertFieldError("et_title", "周会<", "btn_save", "请不要输入非法字符！");
		phone.type("et_title", "部门周会");
		assertFieldError("et_content", "汇报<进度>", "btn_save", "请不要输入非法字符！");
		phone.type("et_content", "汇报进度");
		phone.back();
		// Back on a form with input asks before discarding; 取消 keeps the form open for the steps
		// that follow.
		phone.view("离开后您填写的数据将会丢弃，您确定要离开吗?");
		phone.dialog("取消");

		phone.tap("et_remindType");
		// Picking a weekly repeat asks for an end date and opens a picker. Choosing yesterday
		// makes the save fail with the end-before-start toast.
		phone.dialog("每周");
		assertEquals("请设置日程重复结束日期!", phone.lastToast());
		pickDate(TimeHelper.addDay(today, -1));
		phone.tap("btn_save");
		assertEquals("结束时间不能早于开始时间！", phone.lastToast());
		phone.tap("btn_end_date");
		String end = TimeHelper.addDay(today, 14);
		pickDate(end);
		phone.tap("et_remindTime");
		phone.dialog("提前15分钟");
		phone.tap("et_import");
		phone.dialog("重要");
		phone.tap("btn_save");
		assertEquals("保存日程成功!", phone.lastToast());
		assertTrue(phone.current() instanceof CalendarActivity);
		assertEquals(count + 1, Cache.calendarCount);

		Map<String, String> row = server.store.find("schedules", "TITLE", "部门周会");
		assertEquals("u001", row.get("USER_ID"));
		assertEquals("汇报进度", row.get("REMARKS"));
		assertEquals("week", row.get("REMIND_STATUS"));
		assertEquals("15", row.get("REMIND_TIME"));
		assertEquals("1", row.get("IMPORT"));
		assertTrue(row.get("STARTTIME").startsWith(today));
		// The repeat end date is stored with the time 23:59:59.
		assertEquals(end + " 23:59:59", row.get("ENDTIME"));
		phone.waitFor(1);
		assertEquals("部门周会", phone.text("tv_title"));
		// Weeks 0 to 2 cover today, +7 and +14; the end date is today+14. Only dates still in this
		// month are checked, by comparing the 8-character "yyyy-MM-" prefix. The day is then
		// parsed from the text, so "09" gives 9.
		for (int week = 0; week < 3; week++) {
			String d = TimeHelper.addDay(today, 7 * week);
			if (d.startsWith(today.substring(0, 8))) {
				assertTrue(CalendarHelper.schedules.get(year + "-" + month).contains(Integer.parseInt(d.substring(8))));
			}
		}
	}

	/** A row opens the event; editing it saves under the same id. */
	@Test
	public void viewAndEdit() {
		login("zhangsan", "zs1234");
		String id = event("周例会", today);
		open();
		phone.row("calendar_list_view", 0);
		assertEquals("周例会", phone.text("tv_title"));
		// The 09:00 start comes from event().
		assertEquals(today + " 09:00", phone.text("tv_startTime"));
		assertEquals("一般", phone.text("tv_isImport"));
		assertEquals("不重复", phone.text("tv_remindType"));
		phone.tap("btn_edit");
		assertEquals("周例会", phone.text("et_title"));
		phone.type("et_title", "周例会（延期）");
		phone.tap("et_import");
		phone.dialog("重要");
		phone.tap("btn_save");
		assertEquals("保存日程成功!", phone.lastToast());
		assertTrue(phone.current() instanceof CalendarViewActivity);
		assertEquals("周例会（延期）", phone.text("tv_title"));
		assertEquals("重要", phone.text("tv_isImport"));
		Map<String, String> row = server.store.find("schedules", "CALENDAR_ID", id);
		assertEquals("周例会（延期）", row.get("TITLE"));
		assertEquals("1", row.get("IMPORT"));
	}

	/** Deleting an event by a long press on its row, and from its view, after the question; gone from the day's list, a tombstone at the server. */
	@Test
	public void deleteEvent() {
		login("zhangsan", "zs1234");
		String id = event("周例会", today);
		String other = event("月度总结", today);
		open();
		int count = Cache.calendarCount;
		phone.longtap("月度总结");
		phone.view("您确认要删除该日程吗？");
		phone.dialog("确定");
		assertEquals("删除日程成功！", phone.lastToast());
		// Deletion keeps the server row and sets STATE to "2".
		assertEquals("2", server.store.find("schedules", "CALENDAR_ID", other).get("STATE"));
		phone.waitFor(1);
		assertEquals(1, list().getCount());
		phone.row("calendar_list_view", 0);
		phone.tap("btn_del");
		phone.view("您确定要删除本条日程吗？");
		phone.dialog("确定");
		assertEquals("删除日程成功！", phone.lastToast());
		assertTrue(phone.current() instanceof CalendarActivity);
		phone.waitFor(1);
		assertEquals(0, list().getCount());
		// Both deletions lowered the count, one by the long press and one from the view screen.
		assertEquals(count - 2, Cache.calendarCount);
		assertEquals("2", server.store.find("schedules", "CALENDAR_ID", id).get("STATE"));
	}

	/** The server's schedules come down; one deleted at the server goes at the next sync. */
	@Test
	public void sync() {
		login("zhaoliu", "zl1234");
		open();
		// This user gets no delegate button, unlike zhangsan in delegate().
		assertEquals(View.GONE, phone.current().findViewById(R.id.btn_agent).getVisibility());
		phone.tap("btn_sync");
		assertEquals("同步日程数据成功!", phone.lastToast());
		phone.waitFor(1);
		// After a sync the server row's PENDING flag reads "0".
		assertEquals("0", server.store.find("schedules", "CALENDAR_ID", "sc1").get("PENDING"));
		search("工作总结");
		assertEquals("季度工作总结", phone.text("tv_title"));
		phone.back();

		// Marking the row as deleted and pending at the server makes the next sync remove it both
		// there and on the phone.
		Map<String, String> gone = server.store.find("schedules", "CALENDAR_ID", "sc1");
		gone.put("STATE", "2");
		gone.put("PENDING", "1");
		phone.tap("btn_sync");
		assertEquals("同步日程数据成功!", phone.lastToast());
		phone.waitFor(1);
		assertNull(server.store.find("schedules", "CALENDAR_ID", "sc1"));
		search("工作总结");
		assertEquals("无查询结果", phone.lastToast());
		phone.back();
		search("巡查");
		assertEquals("安全巡查", phone.text("tv_title"));
	}

	/** Delegating an event to a user the right covers, after the empty choice is refused. */
	@Test
	public void delegate() {
		login("zhangsan", "zs1234");
		open();
		phone.tap("btn_agent");
		// Two users are listed for zhangsan. The first tap on top_btn_opt, with none ticked, is
		// refused; after ticking cb_state the edit form opens.
		assertEquals(2, list().getCount());
		phone.tap("top_btn_opt");
		assertEquals("请选择要委托日程的用户!", phone.lastToast());
		phone.check("cb_state");
		phone.tap("top_btn_opt");
		assertTrue(phone.current() instanceof CalendarEditActivity);
		phone.type("et_title", "接待检查组");
		phone.tap("btn_save");
		assertEquals("委托日程成功!", phone.lastToast());
		assertTrue(phone.current() instanceof CalendarActivity);
		Map<String, String> row = server.store.find("schedules", "TITLE", "接待检查组");
		// The delegated event is saved under the chosen user's id, not the logged-in user's, and
		// stays pending.
		assertEquals("u002", row.get("USER_ID"));
		assertEquals("1", row.get("PENDING"));
		assertEquals("0", new CalendarDBHelper(RuntimeEnvironment.getApplication()).syncAll());
	}

	// ---- helpers ----

	/** Opens the calendar from its home tile, once the month is loaded. */
	private void open() {
		// menu_info is tapped first, then the 日程 tile.
		phone.tap("menu_info");
		phone.tap("日程");
		phone.waitFor(1);
	}

	/** A one-day schedule of the logged-in user at 09:00, at the server and in the phone's copy; its id. */
	private String event(String title, String date) {
		// Ids come from the server store with the prefix "sc", so tests can also refer to seeded
		// rows such as sc1 by id.
		String id = server.store.nextId("schedules", "CALENDAR_ID", "sc");
		Map<String, String> row = new LinkedHashMap<String, String>();
		// Values line up index by index with keys. The local insert reuses the start (index 6) and
		// end (index 7) texts, with IMPORT and REMIND_TIME both 0.
		String[] values = { id, Cache.SID, "1", "0", title, "", date + " 09:00:00", date + " 23:59:59", "0", "", "0" };
		String[] keys = { "CALENDAR_ID", "USER_ID", "STATE", "PENDING", "TITLE", "REMARKS", "STARTTIME", "ENDTIME",
				"IMPORT", "REMIND_STATUS", "REMIND_TIME" };
		for (int i = 0; i < keys.length; i++) {
			row.put(keys[i], values[i]);
		}
		server.store.table("schedules").add(row);
		try {
			new CalendarDBHelper(RuntimeEnvironment.getApplication()).insert(title, "", values[6], values[7], 0, "", 0, id);
		} catch (Exception e) {
			// The checked exception from the database insert is rethrown unchecked, so a failed
			// seed fails the test.
			throw new AssertionError(e);
		}
		return id;
	}

	/** Taps (or double taps) a day of this month on the board. */
	private void tapDay(int dayOfMonth, int times) {
		View board = phone.view("calendar_view");
		Calendar first = Calendar.getInstance();
		// clear() drops the current time fields so only the date set next counts; Calendar wants a
		// 0-based month.
		first.clear();
		first.set(year, month - 1, 1);
		// This is the day's cell index in a grid that starts on the locale's first weekday.
		// Example: a month starting on Wednesday (4) with Sunday (1) as the first weekday gives an
		// offset of 3, so day 10 falls in cell 12, which is column 5, row 1.
		int cell = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + dayOfMonth - 1;
		float w = board.getWidth() / 7f, h = board.getHeight() / 7f;
		// The board is treated as seven equal rows with day rows starting at the second one. The
		// tap hits the cell's center: for cell 12, x is 5.5w and y is 2.5h.
		phone.tapAt("calendar_view", (cell % 7 + 0.5f) * w, (cell / 7 + 1.5f) * h, times);
	}

	/** The month header's date picker, set to a day (month from 0). */
	private void jump(int y, int m, int d) {
		// btn_switch opens the header's date picker, whose updateDate takes a 0-based month.
		phone.tap("btn_switch");
		((DatePickerDialog) phone.openDialog()).updateDate(y, m, d);
		phone.dialog("OK");
	}

	/** Sets the open date picker to a yyyy-MM-dd day. */
	private void pickDate(String date) {
		// "yyyy-MM-dd" splits into three parts; the month is lowered by one for the picker.
		String[] ymd = date.split("-");
		((DatePickerDialog) phone.openDialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
				Integer.parseInt(ymd[2]));
		phone.dialog("OK");
	}

	private ListView list() {
		return (ListView) phone.view("calendar_list_view");
	}

	private static String date(int year, int month, int day) {
		// Callers pass a 1-based month, as the tests' own month field is, and get a yyyy-MM-dd
		// string that matches the server rows and the tv_time text.
		return TimeHelper.getDateFormatForString(TimeHelper.parseDate(year, month, day).getTime(), "yyyy-MM-dd");
	}
}
