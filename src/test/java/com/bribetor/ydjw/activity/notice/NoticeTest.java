/*
 * Exercises the notice screens reached through `menu_info` and the 信息公告 tile: the type list, each
 * type's paged list, title search, reading a notice and publishing one, with publishing rights
 * that differ per user. Results are checked on screen and in the "noticeTypes" and "notices"
 * tables of the server store. `rows` reads the list's child views, so it sees only the rows
 * currently laid out, not the whole adapter.
 */
package com.bribetor.ydjw.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.phone.JobTest;
import com.bribetor.phone.Phone;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Notices: types and lists, reading and publishing. */
public class NoticeTest extends JobTest {

	/** No types closes the screen; types with sub-types; a type's pages; title search. */
	@Test
	public void typesAndList() {
		login("zhangsan", "zs1234");
		phone.tap("menu_info");
		// The types table is emptied only for the single tap. The `finally` block restores it even
		// if the tap throws, so later steps and tests still see the types.
		List<Map<String, String>> types = server.store.table("noticeTypes");
		List<Map<String, String>> saved = new ArrayList<Map<String, String>>(types);
		types.clear();
		try {
			phone.tap("信息公告");
		} finally {
			types.addAll(saved);
		}
		assertEquals("暂无公告类型，请在PC端添加公告类型后再进行该功能的操作!", phone.lastToast());
		// Without types, the screen does not open and the app stays on `MainActivity`.
		assertTrue(phone.current() instanceof MainActivity);

		phone.tap("信息公告");
		assertEquals("[通知公告, 会议通知, 人事任免, 新闻动态]", rows("listview", R.id.notice_kind).toString());
		phone.tap("会议通知");
		assertEquals("[周一例会改期]", rows("listview", R.id.notice_title).toString());
		phone.back();
		phone.tap("新闻动态");
		assertEquals("新闻动态", phone.text("top_title"));
		ListView list = (ListView) phone.view("listview");
		// The adapter count minus the footer gives the first page of 10 rows.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("新闻第11期", rows("listview", R.id.notice_title).get(0));
		phone.scrollToEnd("listview");
		// Once every page is loaded there are 11 rows and the footer is gone, which shows that no
		// more pages are left.
		assertEquals(11, list.getCount());
		assertEquals(0, list.getFooterViewsCount());

		phone.tap("btn_start_search");
		assertEquals("请输入查询条件!", phone.lastToast());
		phone.type("search_edit", "第1");
		phone.tap("btn_start_search");
		// "第1" matches three titles, listed in the list's order.
		assertEquals("[新闻第11期, 新闻第10期, 新闻第1期]", rows("listview", R.id.notice_title).toString());
		phone.type("search_edit", "年报");
		// The second search button also runs the search.
		phone.tap("search_image_btn");
		assertEquals("没有更多的公告数据!", phone.lastToast());
	}

	/** An unread notice opened from its list, with its attachment; read at the server, badge down by one. */
	@Test
	public void readNotice() throws Exception {
		login("zhangsan", "zs1234");
		phone.tap("menu_info");
		// The badge count is taken before the notice is opened.
		int unread = Cache.infoCount;
		phone.tap("信息公告");
		phone.tap("通知公告");
		phone.tap("关于清明节放假的通知");
		assertEquals("关于清明节放假的通知", phone.text("noitce_view_title"));
		assertEquals("2024-03-20 10:30:00", phone.text("notice_view_date_content"));
		assertEquals("李四", phone.text("notice_view_issue_content"));
		assertEquals("本部门", phone.text("notice_view_range_content"));
		// The click count reads 1 after this first opening.
		assertEquals("1", phone.text("notice_view_click_time"));
		assertTrue(phone.page("notice_view_content").contains("共3天"));
		assertEquals(unread - 1, Cache.infoCount);
		// The notice's READ_BY gains u001.
		assertTrue(server.store.find("notices", "BULLETIN_ID", "n12").get("READ_BY").contains("u001"));

		phone.tap("值班安排.txt");
		phone.dialog("下载");
		assertTrue(downloaded().startsWith("清明节值班安排"));
		phone.back();
		int row = rows("listview", R.id.notice_title).indexOf("关于清明节放假的通知");
		// Back in the list, the row's unread marker is invisible; the child at the same index as
		// the row is used, which assumes the row is laid out there.
		assertEquals(View.INVISIBLE, ((ListView) phone.view("listview")).getChildAt(row).findViewById(R.id.notice_isread)
				.getVisibility());
		phone.back();
		phone.back();
		View tile = (View) phone.view("信息公告").getParent();
		// The home tile's badge shows the lowered count.
		assertEquals(String.valueOf(unread - 1), ((TextView) tile.findViewById(R.id.tv_tip)).getText().toString());
	}

	/**
	 * A type without the right, the form's checks, then a notice to a picked colleague with an
	 * attachment, which that colleague finds unread; leaving a filled form (the back key asks first); one to the department; a
	 * user without any right.
	 */
	@Test
	public void publishNotice() throws Exception {
		login("zhangsan", "zs1234");
		phone.tap("menu_info");
		phone.tap("信息公告");
		phone.tap("新闻动态");
		// A type without the right gives a toast, but the form still opens for another type.
		phone.tap("top_btn_opt");
		assertEquals("您没有发布“新闻动态”的权限，请您选择其他发布类型!", phone.lastToast());
		// The checks come in a fixed order: title empty, then type, then special characters in the
		// title, then range, then body.
		phone.tap("notice_submit");
		assertEquals("公告标题不能为空", phone.error("meeting_apply_proposer"));
		phone.type("meeting_apply_proposer", "<值班>安排");
		phone.tap("notice_submit");
		assertEquals("请选择发布类型", phone.lastToast());
		phone.tap("notice_publish_type_ed");
		phone.dialog("通知公告");
		phone.tap("notice_submit");
		assertEquals("请不要输入特殊字符", phone.error("meeting_apply_proposer"));
		phone.type("meeting_apply_proposer", "值班安排");
		phone.tap("notice_range_view");
		phone.dialog("自定义");
		phone.tap("notice_submit");
		assertEquals("自定义范围不能为空", phone.lastToast());
		// The colleague picked for the custom range is stored as READERS u002.
		pick("notice_range_defin_btn", "李四");
		assertEquals("李四", phone.text("notice_range_defin_text"));
		phone.tap("notice_submit");
		assertEquals("公告内容不能为空", phone.error("meeting_apply_contains"));
		assertFieldError("meeting_apply_contains", "见附件->排班表", "notice_submit", "请不要输入特殊字符");
		phone.type("meeting_apply_contains", "见附件排班表");
		attachLocalFile("添加附件", "排班表.txt");
		phone.tap("notice_submit");
		assertEquals("发布公告成功!", phone.lastToast());
		assertTrue(phone.current() instanceof NoticeMainActivity);
		Map<String, String> notice = server.store.find("notices", "BULLETIN_TITLE", "值班安排");
		// 通知公告 is stored as type t1.
		assertEquals("t1", notice.get("BULLETIN_TYPE"));
		assertEquals("u002", notice.get("READERS"));
		assertEquals("排班表.txt", attachmentName(notice.get("OBJECT_ID")));

		// A second session acts as the reader of the new notice.
		phone = new Phone();
		login("lisi", "ls1234");
		phone.tap("menu_info");
		phone.tap("信息公告");
		phone.tap("通知公告");
		assertEquals("值班安排", rows("listview", R.id.notice_title).get(0));
		// A new notice shows as unread in its row.
		assertEquals("未读", rows("listview", R.id.notice_isread).get(0));
		phone.tap("top_btn_opt");
		phone.type("meeting_apply_proposer", "草稿");
		phone.back();
		phone.view("离开后您填写的数据将会丢弃，您确定要离开吗?");
		// Back on a filled form asks first, and `取消` keeps the typed text.
		phone.dialog("取消");
		assertEquals("草稿", phone.text("meeting_apply_proposer"));
		// The top back button asks too; `确定` leaves the form.
		phone.tap("top_btn_back");
		phone.dialog("确定");
		assertTrue(phone.current() instanceof NoticeListActivity);
		phone.tap("top_btn_opt");
		phone.tap("notice_publish_type_btn");
		phone.dialog("人事任免");
		phone.type("meeting_apply_proposer", "人事调整");
		phone.tap("notice_range_btn");
		phone.dialog("本部门");
		phone.type("meeting_apply_contains", "王五调任信息科");
		phone.tap("notice_submit");
		// The department range stores every reader of the department.
		assertEquals("u001,u002,u009", server.store.find("notices", "BULLETIN_TITLE", "人事调整").get("READERS"));

		phone = new Phone();
		login("zhaoliu", "zl1234");
		phone.tap("menu_info");
		phone.tap("信息公告");
		phone.tap("top_btn_opt");
		// A user without any right gets a toast and stays on `NoticeMainActivity`.
		assertEquals("您没有公告发布权限!", phone.lastToast());
		assertTrue(phone.current() instanceof NoticeMainActivity);
	}

	/** The texts of view id in the shown rows of a list. */
	private List<String> rows(String list, int id) {
		// Only laid-out children are read, and rows without a view of that ID, such as a footer,
		// are skipped.
		List<String> texts = new ArrayList<String>();
		ListView lv = (ListView) phone.view(list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(id);
			if (tv != null) {
				texts.add(tv.getText().toString());
			}
		}
		return texts;
	}
}
