/*
 * Exercises the task screens reached from the home tile 任务. Each test logs in through openTasks.
 * It moves between my tasks, the monitor centre and shared tasks with task_list_center and
 * task_share, and opens a task by title with open. It then checks list columns together with rows
 * in the tasks, task_reports and task_reminds tables. Some tests make a fresh Phone to log in as
 * another user in the same test and see a change from their side, and the rows a test adds or
 * changes stay in the store.
 */
package com.bribetor.ydjw.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;

import com.bribetor.phone.JobTest;
import com.bribetor.phone.Phone;
import com.bribetor.ydjw.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;

/** Tasks from the home tile 任务. */
public class TaskTest extends JobTest {

	/** My tasks, the monitor centre with paging and search, shared tasks; a user with no tasks. */
	@Test
	public void listTasks() {
		openTasks("zhangsan", "zs1234");
		// My tasks shows only 机房设备巡检 for zhangsan, its state prefixed with 状态:.
		assertEquals(Arrays.asList("机房设备巡检"), column("task_list", "TASK_TITLE"));
		assertEquals("状态:进行中", column("task_list", "TASK_STATE").get(0));
		ImageView icon = (ImageView) ((ListView) phone.view("task_list")).getChildAt(0).findViewById(R.id.task_pic);
		// The row icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.icon_task_ing, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		phone.tap("top_btn_search");
		phone.tap("btn_start_search");
		assertEquals("请输入查询内容!", phone.lastToast());

		// Ten copies of the first task, with new ids and titles, are added to the live tasks table
		// so the monitor centre needs more than one page.
		List<Map<String, String>> tasks = server.store.table("tasks");
		List<Map<String, String>> extra = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 10; i++) {
			Map<String, String> task = new HashMap<String, String>(tasks.get(0));
			task.put("TASK_ID", "x" + i);
			task.put("TASK_TITLE", "周检第" + i + "周");
			extra.add(task);
		}
		tasks.addAll(extra);
		int created = 0;
		// Copies keep the first task's creator, so if it is u001 they add ten to created; the full
		// centre list must then show exactly the tasks u001 created.
		for (Map<String, String> task : tasks) {
			created += task.get("CREATE_USER_ID").equals("u001") ? 1 : 0;
		}
		phone.tap("task_list_center");
		assertEquals(10, column("task_list", "TASK_TITLE").size());
		// The last copy added, 周检第9周, must head the first page.
		assertEquals("周检第9周", column("task_list", "TASK_TITLE").get(0));
		phone.scrollToEnd("task_list");
		assertEquals(created, column("task_list", "TASK_TITLE").size());
		// The copies are removed right after the count so the search below sees only the tasks the
		// store held before.
		tasks.removeAll(extra);
		phone.type("search_edit", "工作计划");
		phone.tap("btn_start_search");
		assertEquals(Arrays.asList("编制年度工作计划"), column("task_list", "TASK_TITLE"));
		phone.type("search_edit", "没有这个任务");
		phone.tap("btn_start_search");
		assertEquals("无查询结果!", phone.lastToast());

		phone.tap("task_share");
		assertEquals(Arrays.asList("季度财务分析"), column("task_list", "TASK_TITLE"));

		// A fresh Phone logs in as zhaoliu, who has no tasks; the toast appears and the title
		// stays 我的任务.
		phone = new Phone();
		openTasks("zhaoliu", "zl1234");
		assertEquals("我的任务没有数据!", phone.lastToast());
		assertEquals("我的任务", phone.text("task_title_txt"));
	}

	/** A monitored task's details and its reports with search; a task without reports; bad extras. */
	@Test
	public void viewTask() {
		openTasks("zhangsan", "zs1234");
		phone.tap("task_list_center");
		open("编制年度工作计划");
		assertEquals("编制年度工作计划", phone.text("task_view_title"));
		// Several executors show as names joined by a comma.
		assertEquals("李四,王五", phone.text("task_view_do_persion"));
		assertEquals("赵六", phone.text("task_view_share_persion"));
		assertEquals("进行中", phone.text("task_view_state"));
		assertEquals("周报", phone.text("task_view_report_type"));

		phone.tap("task_view_report_btn");
		// Reports show 王五's before 李四's, each labelled 报告人：.
		assertEquals(Arrays.asList("报告人：王五", "报告人：李四"), column("task_view_list", "CREATE_USER_NAME"));
		phone.tap("top_btn_search");
		phone.tap("btn_start_search");
		assertEquals("请输入查询内容", phone.lastToast());
		phone.type("search_edit", "初稿");
		phone.tap("btn_start_search");
		// The search keeps the report whose content holds 初稿.
		assertEquals(Arrays.asList("30%"), column("task_view_list", "PERCENTAGE"));
		phone.type("search_edit", "没有这个报告");
		phone.tap("btn_start_search");
		assertEquals("无查询结果!", phone.lastToast());

		// Back returns to the centre, where 网站改版 shows as revoked and has no reports.
		phone.back();
		open("网站改版");
		assertEquals("已撤销", phone.text("task_view_state"));
		phone.tap("task_view_report_btn");
		assertEquals("没有报告!", phone.lastToast());

		// Started without extras, the view refuses with a toast.
		phone.start(TaskViewActivity.class);
		assertEquals("参数传递错误", phone.lastToast());
	}

	/** An executor opens a report of a task he works on. */
	@Test
	public void readReport() {
		openTasks("lisi", "ls1234");
		open("编制年度工作计划");
		phone.tap("task_view_report_btn");
		// The row is found by its reporter label, since 王五's report comes first.
		phone.row("task_view_list", column("task_view_list", "CREATE_USER_NAME").indexOf("报告人：李四"));
		assertTrue(phone.current() instanceof TaskReportViewActivity);
		assertEquals("完成初稿大纲", phone.text("task_report_view_content"));
		assertEquals("30%", phone.text("task_report_view_percent"));
		assertEquals("周报", phone.text("task_report_view_type"));
		assertEquals("李四", phone.text("task_report_view_person_txt"));
	}

	/** A sharer reminds the executor once; the second press is refused. */
	@Test
	public void remind() {
		openTasks("zhangsan", "zs1234");
		phone.tap("task_list_center");
		phone.tap("task_share");
		open("季度财务分析");
		phone.tap("催办");
		assertEquals("催办成功", phone.lastToast());
		phone.tap("催办");
		// A second remind within 12 hours must be refused.
		assertEquals("12个小时内只能催办一次!", phone.lastToast());
		// The remind row records the sharer u001 and the executor u003 for task t6.
		Map<String, String> remind = server.store.find("task_reminds", "TASK_ID", "t6");
		assertEquals("u001", remind.get("USER_ID"));
		assertEquals("u003", remind.get("EXECUTE_USER_IDS"));
	}

	/** The creator revokes a task in progress. */
	@Test
	public void revoke() {
		openTasks("zhangsan", "zs1234");
		phone.tap("task_list_center");
		open("消防安全检查");
		phone.tap("撤销");
		phone.dialog("确定");
		assertEquals("撤销任务成功!", phone.lastToast());
		// Revoking returns to the list, which must show the new state, and sets TASK_STATE of t7
		// to 00C.
		assertTrue(phone.current() instanceof TaskListActivity);
		int row = column("task_list", "TASK_TITLE").indexOf("消防安全检查");
		assertEquals("状态:已撤销", column("task_list", "TASK_STATE").get(row));
		assertEquals("00C", server.store.find("tasks", "TASK_ID", "t7").get("TASK_STATE"));
	}

	/** The creator deletes a task not yet assigned. */
	@Test
	public void delete() {
		openTasks("zhangsan", "zs1234");
		phone.tap("task_list_center");
		open("办公用品采购");
		phone.tap("删除");
		phone.dialog("确定");
		assertEquals("删除任务成功!", phone.lastToast());
		assertFalse(column("task_list", "TASK_TITLE").contains("办公用品采购"));
		// Deleting removes the t4 row from the store as well as from the list.
		assertNull(server.store.find("tasks", "TASK_ID", "t4"));
	}

	/** The creator edits a task in progress; its executors and sharers stay. */
	@Test
	public void editTask() {
		openTasks("zhangsan", "zs1234");
		phone.tap("task_list_center");
		open("档案数字化");
		phone.tap("修改");
		assertEquals("王五", phone.text("task_text_excute_people"));
		assertEquals("李四", phone.text("task_text_share_people"));
		// An empty title must be refused before publishing.
		assertFieldError("task_add_title", "", "发布", "任务标题不能为空!");
		phone.type("task_add_title", "档案数字化一期");
		phone.type("task_new_contains", "扫描2000年以前的档案。");
		phone.tap("发布");
		assertEquals("发布任务成功!", phone.lastToast());
		assertTrue(phone.current() instanceof TaskListActivity);
		assertTrue(column("task_list", "TASK_TITLE").contains("档案数字化一期"));
		Map<String, String> task = server.store.find("tasks", "TASK_ID", "t8");
		assertEquals("扫描2000年以前的档案。", task.get("TASK_CONTENT"));
		// Executors, sharers and TASK_STATE 00B must stay as they were after the edit.
		assertEquals("u003", task.get("EXECUTE_USER_IDS"));
		assertEquals("u002", task.get("SHARE_USERS_IDS"));
		assertEquals("00B", task.get("TASK_STATE"));
	}

	/** A task with dates, executor, sharer, report type and attachment reaches the creator's, executor's and sharer's lists. */
	@Test
	public void createTask() throws Exception {
		openTasks("zhangsan", "zs1234");
		phone.tap("task_list_center");
		phone.tap("task_add");
		phone.type("task_add_title", "安全生产月活动");
		phone.tap("发布");
		// Publishing checks the end date first and the executor second, in that order.
		assertEquals("结束日期不能为空!", phone.lastToast());
		phone.tap("task_date_end_btn");
		// Accepting the date dialog unchanged keeps its initial date, so END_TIME must equal
		// ARRANGE_TIME below.
		phone.dialog("OK");
		phone.tap("发布");
		assertEquals("请选择执行人!", phone.lastToast());
		pick("task_image_excute_people", "王五");
		pick("task_image_share_people", "李四");
		assertEquals("王五", phone.text("task_text_excute_people"));
		phone.tap("task_reprort_type_imagebutton");
		phone.dialog("周报");
		phone.type("task_new_contains", "组织安全生产宣传。");
		attachLocalFile("task_add_txt", "活动方案.txt");
		phone.tap("发布");
		assertEquals("发布任务成功!", phone.lastToast());
		assertEquals("安全生产月活动", column("task_list", "TASK_TITLE").get(0));
		Map<String, String> task = server.store.find("tasks", "TASK_TITLE", "安全生产月活动");
		assertEquals("u001", task.get("CREATE_USER_ID"));
		assertEquals("u003", task.get("EXECUTE_USER_IDS"));
		assertEquals("u002", task.get("SHARE_USERS_IDS"));
		// The report type picked as 周报 must be stored as 00B.
		assertEquals("00B", task.get("REPORT_TYPE"));
		assertEquals(task.get("ARRANGE_TIME"), task.get("END_TIME"));
		assertEquals("活动方案.txt", attachmentName(task.get("OBJECT_ID")));

		// Fresh phones log in as the executor wangwu, who sees the task under my tasks, and the
		// sharer lisi, who sees it among the centre's shared tasks.
		phone = new Phone();
		openTasks("wangwu", "ww1234");
		assertTrue(column("task_list", "TASK_TITLE").contains("安全生产月活动"));
		phone = new Phone();
		openTasks("lisi", "ls1234");
		phone.tap("task_list_center");
		phone.tap("task_share");
		assertTrue(column("task_list", "TASK_TITLE").contains("安全生产月活动"));
	}

	/** An executor reports progress with an attachment, with the progress checks, then completes the task. */
	@Test
	public void reportProgress() throws Exception {
		openTasks("zhangsan", "zs1234");
		open("机房设备巡检");
		phone.tap("发布报告");
		phone.tap("task_report_add_publish");
		assertEquals("请输入报告内容", phone.error("task_report_add_content"));
		// Angle-bracket markup in the content is refused as special characters.
		assertFieldError("task_report_add_content", "<b>完成</b>", "task_report_add_publish", "请不要输入特殊字符");
		phone.type("task_report_add_content", "完成一季度巡检");
		phone.tap("task_report_add_publish");
		assertEquals("请输入进度", phone.error("task_report_add_process"));
		// Progress above 100 is refused.
		assertFieldError("task_report_add_process", "120", "task_report_add_publish", "填报进度不能大于100%");
		phone.type("task_report_add_process", "40");
		attachLocalFile("task_report_add_LL", "巡检表.txt");
		phone.tap("task_report_add_publish");
		assertTrue(phone.current() instanceof TaskViewActivity);
		assertEquals(Arrays.asList("40%"), column("task_view_list", "PERCENTAGE"));
		// find by TASK_ID must return the new report, so t3 is expected to have no earlier report.
		Map<String, String> report = server.store.find("task_reports", "TASK_ID", "t3");
		assertEquals("完成一季度巡检", report.get("REPORT_CONTENT"));
		assertEquals("u001", report.get("CREATE_USER_ID"));
		assertEquals("巡检表.txt", attachmentName(report.get("OBJECT_ID")));

		phone.tap("发布报告");
		phone.type("task_report_add_content", "全部巡检完毕");
		// A second report must exceed the current 40%: 40 again is refused, and 100 marks the task
		// 已完成 and sets TASK_STATE to 00D.
		assertFieldError("task_report_add_process", "40", "task_report_add_publish", "填报进度不能小于等于已有进度:40%");
		phone.type("task_report_add_process", "100");
		phone.tap("task_report_add_publish");
		assertEquals("已完成", phone.text("task_view_state"));
		assertEquals("00D", server.store.find("tasks", "TASK_ID", "t3").get("TASK_STATE"));
		phone.back();
		// Back on the list, the task's first row must show the completed state.
		assertEquals("状态:已完成", column("task_list", "TASK_STATE").get(0));
	}

	private void openTasks(String account, String password) {
		// loginAndOpen taps the 任务 tile after logging in, and the check that follows makes a wrong
		// landing screen fail at once.
		loginAndOpen(account, password, "任务");
		assertTrue(phone.current() instanceof TaskListActivity);
	}

	/** Opens the task of that title from the list shown. */
	private void open(String title) {
		// indexOf returns -1 when the title is not in the list shown.
		phone.row("task_list", column("task_list", "TASK_TITLE").indexOf(title));
	}
}
