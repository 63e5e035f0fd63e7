/*
 * Drives the approval screens from the 审批 tile: template groups and badges, pending and handled
 * lists, new and handled approvals, roll-back, flows and opinions. Each test logs in through
 * openTemplates, checks screens through the phone, and checks results in the server store's
 * coll_docs, coll_values, coll_tasks and coll_signs tables. value() reads a form field under
 * DOC_ID/field, and pending() finds the workflow's task in state 00D. A test that changes user
 * replaces phone with a new Phone before logging in again.
 */
package com.bribetor.ydjw.activity.collaborate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribetor.phone.JobTest;
import com.bribetor.phone.Phone;
import com.bribetor.util.Constants;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Approvals from the home tile 审批. */
public class CollaborateTest extends JobTest {

	/**
	 * The templates by group, every row of a group's grid shown, each badge the user's pending approvals
	 * of the template; the 自定义 group is empty and hidden.
	 */
	@Test
	public void templates() {
		openTemplates("lisi", "ls1234");
		assertEquals(2, ((GridView) phone.view("kqgridview")).getCount());
		GridView office = (GridView) phone.view("xzbggridview");
		// getChildCount counts the tiles actually laid out, so five children means every row of
		// the grid is drawn.
		assertEquals(5, office.getChildCount());
		assertNotNull(((ImageView) office.getChildAt(4).findViewById(R.id.iv_icon)).getDrawable());
		assertFalse(phone.current().findViewById(R.id.zdyLiner).isShown());
		assertEquals("2", tip("费用报销").getText().toString()); // 王五's and 赵六's
		assertFalse(tip("采购申请").isShown());
		phone.tap("采购申请");
		assertEquals("采购申请待办审批", phone.text("top_title"));
		// A template with no pending approvals opens an empty list and shows a toast.
		assertEquals("暂无数据!", phone.lastToast());
	}

	/** A template's pending and handled approvals, searched by title; a row that is not a form. */
	@Test
	public void listAndSearch() {
		openTemplates("lisi", "ls1234");
		phone.tap("费用报销");
		// The pending list shows the later date first.
		assertEquals(Arrays.asList("赵六的费用报销 2024-03-03", "王五的费用报销 2024-03-02"), column("doc_list", "DOC_TITLE"));
		phone.tap("top_btn_search");
		phone.tap("search_image_btn");
		assertEquals("请输入查询关键字!", phone.lastToast());
		phone.type("search_edit", "王五");
		phone.tap("search_image_btn");
		assertEquals(Arrays.asList("王五的费用报销 2024-03-02"), column("doc_list", "DOC_TITLE"));
		search("差旅");
		assertEquals("暂无数据!", phone.lastToast());
		// btn_sended switches the same template to its handled list.
		phone.tap("btn_sended");
		assertEquals("费用报销已办审批", phone.text("top_title"));
		assertEquals(Arrays.asList("张三的费用报销 2024-02-20"), column("doc_list", "DOC_TITLE"));

		phone.back();
		phone.tap("用章申请");
		// A row whose approval is not a form refuses to open, and the list stays current.
		phone.tap("王五的用章申请 2024-03-01");
		assertEquals("该审批不是表单格式,请从PC端办理", phone.lastToast());
		assertTrue(phone.current() instanceof CollborateListActivity);
	}

	/** A PC-only template starts nothing; a new 请假 filled in and sent to the reviewer shows in the handled list. */
	@Test
	public void newApproval() {
		openTemplates("zhangsan", "zs1234");
		phone.tap("用章申请");
		phone.tap("btn_add");
		assertEquals("该审批不是表单格式,请从PC端新增", phone.lastToast());
		phone.back();
		phone.tap("请假申请");
		phone.tap("btn_add");
		assertTrue(phone.current() instanceof CollborateAddActivity);
		// Row 1 of the qjlx spinner is the second leave type, stored as 病假 below.
		phone.row("qjlx", 1);
		phone.tap("ksrq");
		// Accepting the picker unchanged sets ksrq to today.
		phone.dialog("OK");
		phone.type("ts", "3");
		phone.type("sy", "回老家办事");
		assertFalse(phone.view("bz").isEnabled());
		phone.back();
		assertEquals("离开后您填写的数据将会丢弃，您确定要离开吗?", message());
		phone.dialog("取消");
		// Saving asks for confirmation, and after 确定 the handled list opens with DOC_TYPE_SENDED.
		phone.tap("btn_save");
		phone.dialog("确定");
		assertEquals("提交成功", phone.lastToast());
		// A new title joins the applicant's name, the template and today's date.
		String title = "张三的请假申请 " + TimeHelper.getCurrentDate();
		assertEquals(Constants.DOC_TYPE_SENDED, phone.current().getIntent().getStringExtra("DOC_TYPE"));
		assertTrue(column("doc_list", "DOC_TITLE").contains(title));

		Map<String, String> doc = server.store.find("coll_docs", "DOC_TITLE", title);
		assertEquals("病假", value(doc, "qjlx"));
		assertEquals(TimeHelper.getCurrentDate(), value(doc, "ksrq"));
		assertEquals("3", value(doc, "ts"));
		// The single pending task goes to u002 at step q2.
		assertEquals("u002", pending(doc).get("USER_ID"));
		assertEquals("q2", pending(doc).get("STEP"));
	}

	/**
	 * One approval held by another handler, then handled by him meanwhile; another filled in within
	 * the length limit, given a file, signed and sent to a leader picked from the directory.
	 */
	@Test
	public void handleApproval() throws Exception {
		openTemplates("lisi", "ls1234");
		phone.tap("出差申请");
		phone.tap("王五的出差申请 2024-03-04");
		// btn_ok on an approval held by another handler is refused with a toast naming him.
		phone.tap("btn_ok");
		assertEquals("用户赵六正在办理该记录!", phone.lastToast());
		phone.back();
		assertEquals("您确定要离开办理页面吗?", message());
		phone.dialog("确定");
		// 赵六 hands it in meanwhile, which closes 李四's share of the step
		server.store.table("coll_tasks").remove(server.store.find("coll_tasks", "TASK_ID", "t12"));
		phone.tap("王五的出差申请 2024-03-04");
		// After t12 is removed, opening the approval again reports the record missing and stays on
		// the list.
		assertEquals("记录不存在！", phone.lastToast());
		assertTrue(phone.current() instanceof CollborateListActivity);

		phone.back();
		phone.tap("请假申请");
		phone.tap("王五的请假申请 2024-03-05");
		// %0101d of 0 gives 101 zeros, one more than the limit. The field keeps the first 100, as
		// the server value shows.
		String note = String.format("%0101d", 0);
		phone.type("bz", note);
		assertEquals("最多只能输入100个字", phone.lastToast());
		phone.tap("btn_attach");
		phone.dialog("本机相册");
		File picture = new File(Files.createTempDirectory("coll").toFile(), "病历.png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		// reply answers the open gallery request with ok and the file's uri. Three bytes are
		// enough because only the file's name is checked later.
		phone.reply("ok", "uri=file://" + picture.getPath());
		assertEquals("上传文件成功", phone.lastToast());
		phone.back();
		phone.dialog("取消");
		phone.tap("btn_ok");
		// btn_ok and btn_save each refuse without an opinion, with their own toast. Choosing 同意
		// from btn_idea lets save go on to the step choice.
		assertEquals("请您先填写签批意见!", phone.lastToast());
		phone.tap("btn_save");
		assertEquals("请您填写签批意见!", phone.lastToast());
		phone.tap("btn_idea");
		phone.dialog("同意");
		phone.tap("btn_save");
		assertTrue(phone.current() instanceof CollborateDealSelectActivity);
		// On the selection screen a step must be ticked first, then a handler chosen from the
		// directory.
		phone.tap("btn_save");
		assertEquals("请选择提交的办理环节!", phone.lastToast());
		phone.check("cb_activity");
		phone.tap("btn_save");
		assertEquals("请选择办理环节的办理人!", phone.lastToast());
		phone.tap("et_users");
		phone.check("check"); // the first in the directory: 张三
		phone.tap("btn_ok");
		// Picked names are joined with a trailing comma.
		assertEquals("张三,", phone.text("et_users"));
		phone.tap("btn_save");
		assertEquals("提交成功", phone.lastToast());
		assertTrue(column("doc_list", "DOC_TITLE").contains("王五的请假申请 2024-03-05"));

		Map<String, String> doc = server.store.find("coll_docs", "DOC_ID", "cd5");
		assertEquals(note.substring(0, 100), value(doc, "bz"));
		assertEquals("u001", pending(doc).get("USER_ID"));
		assertEquals("q3", pending(doc).get("STEP"));
		Map<String, String> sign = server.store.find("coll_signs", "WORKFLOW_ID", "cw5");
		// Name, type and opinion are joined with spaces so one assertion compares them.
		assertEquals("李四 审核意见 同意",
				sign.get("SIGN_USER_NAME") + " " + sign.get("SIGN_TYPE") + " " + sign.get("SIGN_OPIONION"));
		assertEquals("病历.png", attachmentName("cd5"));
	}

	/**
	 * A leader sends an approval back to its applicant, who corrects it and returns it straight to him;
	 * sent back again with the handler field tapped before its box is ticked.
	 */
	@Test
	public void rollBack() {
		openTemplates("zhangsan", "zs1234");
		phone.tap("请假申请");
		phone.tap("赵六的请假申请 2024-03-06");
		phone.tap("btn_rollback");
		// The first btn_rollback opens the roll-back screen for the current step. Later taps
		// submit it and show its checks in order: step, handler, then opinion.
		assertEquals("领导审批", phone.text("tv_name"));
		phone.tap("btn_rollback");
		assertEquals("请选择要回退的办理环节!", phone.lastToast());
		phone.check("cb_activity"); // the first: 填写申请
		phone.tap("btn_rollback");
		assertEquals("请选择回退环节的办理人!", phone.lastToast());
		phone.tap("et_users");
		phone.tap("top_btn_search"); // OK: the applicant, checked
		assertEquals("赵六,", phone.text("et_users"));
		phone.tap("btn_rollback");
		// A missing roll-back opinion is shown as a field error rather than a toast.
		assertEquals("请填写回退意见！", phone.error("et_sign"));
		phone.type("et_sign", "请写明开始日期");
		phone.tap("btn_rollback");
		assertEquals("回退成功！", phone.lastToast());
		assertTrue(column("doc_list", "DOC_TITLE").contains("赵六的请假申请 2024-03-06"));

		// A new Phone starts the next user's session from scratch, while the server store keeps
		// the rolled-back approval.
		phone = new Phone();
		openTemplates("zhaoliu", "zl1234");
		phone.tap("请假申请");
		phone.tap("赵六的请假申请 2024-03-06");
		phone.tap("ksrq");
		phone.dialog("OK");
		phone.tap("btn_ok");
		// Choosing to return the approval to the person who rolled it back sends it straight to
		// u001 at step q3.
		phone.dialog("提交回退人");
		phone.dialog("确定");
		assertEquals("提交成功", phone.lastToast());
		Map<String, String> doc = server.store.find("coll_docs", "DOC_ID", "cd7");
		assertEquals(TimeHelper.getCurrentDate(), value(doc, "ksrq"));
		assertEquals("u001", pending(doc).get("USER_ID"));
		assertEquals("q3", pending(doc).get("STEP"));
		Map<String, String> reason = server.store.find("coll_signs", "SIGN_OPIONION", "请写明开始日期");
		assertEquals("cw7 张三", reason.get("WORKFLOW_ID") + " " + reason.get("SIGN_USER_NAME"));

		phone = new Phone();
		openTemplates("zhangsan", "zs1234");
		phone.tap("请假申请");
		phone.tap("赵六的请假申请 2024-03-06");
		phone.tap("btn_rollback");
		phone.tap("et_users"); // the first: 填写申请, its box not ticked
		phone.tap("top_btn_search");
		phone.type("et_sign", "请附证明");
		phone.tap("btn_rollback");
		assertEquals("回退成功！", phone.lastToast());
		// Even with the box not ticked, tapping the handler field picked the first step, so the
		// approval goes back to the applicant u004 at q1.
		assertEquals("u004 q1", pending(doc).get("USER_ID") + " " + pending(doc).get("STEP"));
	}

	/** An approval's flow step by step and, for an approval without them and one with them, its opinions. */
	@Test
	public void flowsAndOpinions() {
		openTemplates("zhangsan", "zs1234");
		phone.tap("请假申请");
		phone.tap("btn_sended");
		phone.tap("张三的请假申请 2024-03-08");
		phone.tap("btn_flows");
		assertEquals(Arrays.asList("填写申请 办理完", "部门审核 办理中", "领导审批 未办理"),
				rows(R.id.tv_name, R.id.tv_state));
		assertTrue(phone.text("李四").contains("办理状态： 办理中"));
		phone.back();
		phone.tap("btn_option");
		assertEquals("暂无意见", phone.lastToast());
		phone.back();
		phone.tap("李四的请假申请 2024-03-01");
		phone.tap("btn_option");
		assertEquals(Arrays.asList("部门审核 王五 审核意见 同意", "领导审批 张三 审批意见 同意，注意休息"),
				rows(R.id.tv_name, R.id.tv_user, R.id.tv_type, R.id.tv_option));
	}

	/** A handled approval, read only, with the values it was given. */
	@Test
	public void viewHandled() {
		openTemplates("zhangsan", "zs1234");
		phone.tap("请假申请");
		phone.tap("btn_sended");
		phone.tap("李四的请假申请 2024-03-01");
		assertTrue(phone.current() instanceof CollborateViewActivity);
		assertEquals("李四的请假申请 2024-03-01", phone.text("coll_toptitle"));
		assertEquals("年假", ((Spinner) phone.view("qjlx")).getSelectedItem());
		assertEquals("2024-03-04", phone.text("ksrq"));
		assertEquals("工作已交接", phone.text("bz"));
		assertFalse(phone.view("sy").isEnabled());
		assertTrue(phone.view("btn_flows").isShown());
		// The read-only view hides btn_ok and leaves the form's fields disabled.
		assertFalse(phone.current().findViewById(R.id.btn_ok).isShown());
	}

	private void openTemplates(String account, String password) {
		loginAndOpen(account, password, "审批");
		// Fails at once if the tile does not lead to the template screen.
		assertTrue(phone.current() instanceof CollborateMainActivity);
	}

	/** Per row of the screen's list of rows (layout_doc), the texts of the views with the ids. */
	private List<String> rows(int... ids) {
		// layout_doc holds one child per row. Each row's texts are joined by single spaces and
		// trimmed, giving for example 填写申请 办理完.
		ViewGroup rows = (ViewGroup) phone.view("layout_doc");
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			String row = "";
			for (int id : ids) {
				row += " " + ((TextView) rows.getChildAt(i).findViewById(id)).getText();
			}
			texts.add(row.trim());
		}
		return texts;
	}

	/** The badge of the template's tile. */
	private TextView tip(String template) {
		// The badge sits in the parent of the view that carries the template's text.
		return (TextView) ((View) phone.view(template).getParent()).findViewById(R.id.tv_tip);
	}

	private static String message() {
		// String.valueOf turns a dialog with no message into the text null instead of throwing.
		return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static String value(Map<String, String> doc, String field) {
		// Form values are rows of coll_values keyed by DOC_ID/field, for example cd5/bz.
		return server.store.find("coll_values", "KEY", doc.get("DOC_ID") + "/" + field).get("VALUE");
	}

	/** The approval's pending task (the only one). */
	private static Map<String, String> pending(Map<String, String> doc) {
		for (Map<String, String> task : server.store.table("coll_tasks")) {
			// A task counts as pending when its WORKFLOW_ID matches and its STATE is 00D. The
			// first such task is returned, or null if the workflow has none.
			if (task.get("WORKFLOW_ID").equals(doc.get("WORKFLOW_ID")) && task.get("STATE").equals("00D")) {
				return task;
			}
		}
		return null;
	}
}
