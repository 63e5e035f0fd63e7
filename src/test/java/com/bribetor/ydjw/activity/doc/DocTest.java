/*
 * Tests the official document screens for incoming and outgoing documents: lists, handling with
 * opinions, choosing next steps and handlers, rolling back, read-only viewing and bodies. It
 * checks the server store's docs, doc_tasks and doc_signs tables. seedDocuments reloads those
 * three tables from the seed before each test, so one test's workflow changes never reach another.
 * Tests switch users through open, which logs in on a new Phone. tasks summarises a workflow's
 * task rows as user:step:state, in store order, for the assertions.
 */
package com.bribetor.ydjw.activity.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.bribetor.phone.JobTest;
import com.bribetor.phone.Phone;
import com.bribetor.ydjw.activity.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubs.server.Store;

/** Official documents 收文 / 发文; each test starts from the seeded documents. */
public class DocTest extends JobTest {

	@Before
	public void seedDocuments() throws IOException {
		// Only these three tables are reset from the seed; the other tables are left as they are.
		Store seed = Store.load(Store.DIR);
		for (String table : new String[] { "docs", "doc_tasks", "doc_signs" }) {
			server.store.table(table).clear();
			server.store.table(table).addAll(seed.table(table));
		}
	}

	/** Pending and handled incoming documents, the next page, search and its checks. */
	@Test
	public void incomingList() {
		phone.start(DocListActivity.class);
		// Starting DocListActivity directly, with no extras, is refused with a toast.
		assertEquals("未传入有效参数！", phone.lastToast());
		// Ten handled copies of d1 and t1 are made, with their own ids and DEAL_TIME 08:00 to
		// 08:09 (i - 1 stays a single digit). This takes the handled list from 5 to 15 rows, which
		// is enough to need a second page.
		for (int i = 1; i <= 10; i++) {
			Map<String, String> doc = new HashMap<String, String>(server.store.find("docs", "DOC_ID", "d1"));
			Map<String, String> task = new HashMap<String, String>(server.store.find("doc_tasks", "TASK_ID", "t1"));
			doc.put("DOC_ID", "old" + i);
			doc.put("DOC_TITLE", "旧公文" + i);
			doc.put("WORKFLOW_ID", "old" + i);
			task.put("TASK_ID", "old" + i);
			task.put("WORKFLOW_ID", "old" + i);
			task.put("DEAL_TIME", "2024-01-01 08:0" + (i - 1));
			server.store.table("docs").add(doc);
			server.store.table("doc_tasks").add(task);
		}
		open("zhangsan", "zs1234", "收文");
		assertEquals("待办收文", phone.text("top_title"));
		assertEquals(Arrays.asList("关于做好汛期安全防范工作的通知"), titles());

		phone.tap("btn_sended");
		assertEquals("已办收文", phone.text("top_title"));
		// Newest DEAL_TIME first, so 旧公文10 (08:09) leads the copies. The first page holds 10 rows.
		assertEquals(Arrays.asList("关于报送上半年工作总结的通知", "关于开展安全生产大检查的通知", "关于做好汛期安全防范工作的通知",
				"关于加强政务信息报送工作的通知", "关于印发行政服务规范的通知", "旧公文10"), titles().subList(0, 6));
		assertEquals(10, titles().size());
		// Scrolling to the end loads the remaining 5, and 旧公文1, the oldest, comes last.
		phone.scrollToEnd("doc_list");
		assertEquals(15, titles().size());
		assertEquals("旧公文1", titles().get(14));

		phone.tap("top_btn_search");
		phone.tap("search_image_btn");
		assertEquals("请输入查询关键字!", phone.lastToast());
		phone.type("search_edit", "安全");
		phone.tap("search_image_btn");
		assertEquals(Arrays.asList("关于开展安全生产大检查的通知", "关于做好汛期安全防范工作的通知"), titles());
		phone.tap("top_btn_search");
		phone.type("search_edit", "会议");
		// A search with no match shows a toast and empties the list.
		phone.tap("btn_start_search");
		assertEquals("暂无数据!", phone.lastToast());
		assertEquals(0, titles().size());
	}

	/** Submit needs the opinion first, given from the stock opinions; then straight to the next step. */
	@Test
	public void signAndSubmit() {
		open("lisi", "ls1234", "发文");
		phone.tap("关于调整窗口服务时间的通知");
		assertEquals("发文办理", phone.text("top_title"));
		assertEquals("示服〔2024〕2号", phone.text("示服〔2024〕2号"));
		// Submitting before an opinion is given is refused, and the opinion form (核稿意见) opens.
		phone.tap("btn_ok");
		assertEquals("请您先填写签批意见!", phone.lastToast());
		assertEquals("核稿意见", phone.text("tv_label"));
		phone.tap("btn_save");
		assertEquals("请您填写签批意见!", phone.lastToast());
		// btn_idea offers stock opinions, and the one chosen fills et_sign.
		phone.tap("btn_idea");
		phone.dialog("请阅示");
		assertEquals("请阅示", phone.text("et_sign"));
		phone.tap("btn_save");
		phone.dialog("确定");
		assertEquals("公文办理成功", phone.lastToast());
		assertEquals("已办发文", phone.text("top_title"));
		assertEquals("关于调整窗口服务时间的通知", titles().get(0));

		// lisi's out2 task turns 00Y, and a new out3 task for u001 is appended with 00D.
		assertEquals(Arrays.asList("u001:out1:00Y", "u002:out2:00Y", "u001:out3:00D"), tasks("w7"));
		// The new opinion is the third doc_signs row, after the two seeded ones.
		assertEquals("请阅示", server.store.table("doc_signs").get(2).get("SIGN_OPIONION"));
	}

	/**
	 * The leader picks the next steps: 承办 from its handlers (DocSelectUserActivity) and 传阅 from the
	 * unit directory, after the checks of a step and its handlers (each checked step needs its own).
	 */
	@Test
	public void chooseNextSteps() {
		open("lisi", "ls1234", "收文");
		phone.tap("关于开展安全生产大检查的通知");
		phone.tap("btn_ok");
		phone.type("et_sign", "同意，抓紧落实");
		phone.tap("btn_save");
		assertEquals("选择下一环节办理人", phone.text("top_title"));
		assertEquals("办理环节 ：办结", phone.text("办理环节 ：办结"));
		phone.tap("btn_save");
		assertEquals("请选择提交的办理环节!", phone.lastToast());
		// A step that is checked but has no handlers is refused.
		phone.check("cb_activity");
		phone.tap("btn_save");
		assertEquals("请选择办理环节的办理人!", phone.lastToast());
		// Row 1's handler is chosen through its et_users, and then row 1's step is ticked.
		tapInRow(1, R.id.et_users);
		phone.check("check");
		phone.tap("btn_ok");
		tapInRow(1, R.id.cb_activity);
		phone.tap("btn_save");
		assertEquals("选择下一环节办理人", phone.text("top_title"));

		phone.tap("et_users");
		assertTrue(phone.current() instanceof DocSelectUserActivity);
		phone.check("cb_state");
		// top_btn_search confirms the choice in DocSelectUserActivity and returns the name to
		// et_users.
		phone.tap("top_btn_search");
		assertEquals("赵六,", phone.text("et_users"));
		phone.tap("btn_save");
		assertEquals("公文办理成功", phone.lastToast());

		assertEquals(Arrays.asList("u001:in1:00Y", "u001:in2:00Y", "u002:in3:00Y", "u004:in4:00D", "u001:in5:00D"),
				tasks("w2"));
		assertEquals("同意，抓紧落实", server.store.table("doc_signs").get(2).get("SIGN_OPIONION"));
	}

	/** A document given to two handlers is handled by the one who opened it first, for both. */
	@Test
	public void sharedDocument() {
		open("wangwu", "ww1234", "收文");
		phone.tap("关于加强政务信息报送工作的通知");
		// wangwu opened the document first, so zhaoliu's attempt to handle it names 王五 and is
		// refused.
		open("zhaoliu", "zl1234", "收文");
		phone.tap("关于加强政务信息报送工作的通知");
		phone.tap("btn_ok");
		assertEquals("用户王五正在办理本公文!", phone.lastToast());

		open("wangwu", "ww1234", "收文");
		phone.tap("关于加强政务信息报送工作的通知");
		phone.tap("btn_ok");
		phone.dialog("确定");
		// After wangwu handles it, w4 still has only four task rows, with his in4 task now 00Y.
		assertEquals(Arrays.asList("u002:in3:00Y", "u003:in4:00Y"), tasks("w4").subList(2, 4));
		assertEquals(4, tasks("w4").size());
	}

	/**
	 * The leader rolls the document back to 拟办 after the checks; the handler there sends it back to
	 * him (提交回退人: IS_BEBACK, doc_back_select_users).
	 */
	@Test
	public void rollBack() {
		open("lisi", "ls1234", "收文");
		phone.tap("关于报送上半年工作总结的通知");
		// The checks come in order: a step, then its handler, then a rollback opinion.
		phone.tap("btn_rollback");
		assertEquals("领导批示", phone.text("tv_name"));
		phone.tap("btn_rollback");
		assertEquals("请选择要回退的办理环节!", phone.lastToast());
		phone.check("cb_activity");
		phone.tap("btn_rollback");
		assertEquals("请选择回退环节的办理人!", phone.lastToast());
		tapInRow(1, R.id.et_users);
		// Row 1's handler list offers 张三, and top_btn_search confirms him.
		assertEquals("张三", phone.text("tv_name"));
		phone.tap("top_btn_search");
		phone.tap("btn_rollback");
		assertEquals("请填写回退意见！", phone.error("et_sign"));
		phone.type("et_sign", "请补充上半年数据");
		phone.tap("btn_rollback");
		assertEquals("公文回退成功！", phone.lastToast());
		assertEquals("已办收文", phone.text("top_title"));
		// The rollback appends a new 00D task at in2 for u001.
		assertEquals("u001:in2:00D", tasks("w3").get(3));
		assertEquals("请补充上半年数据", server.store.table("doc_signs").get(2).get("SIGN_OPIONION"));

		open("zhangsan", "zs1234", "收文");
		phone.tap("关于报送上半年工作总结的通知");
		phone.tap("btn_ok");
		// 提交回退人 sends the document back to the user who rolled it back.
		phone.dialog("提交回退人");
		phone.type("et_sign", "已补充");
		phone.tap("btn_save");
		assertEquals("选择要回退用户", phone.text("top_title"));
		phone.tap("et_users");
		phone.tap("top_btn_search");
		phone.check("cb_activity");
		phone.tap("btn_save");
		assertEquals("公文办理成功", phone.lastToast());
		assertEquals(Arrays.asList("u002:in3:00Y", "u001:in2:00Y", "u002:in3:00D"), tasks("w3").subList(2, 5));
	}

	/** A handled document read only, its flow and its opinions ("暂无意见" for one without). */
	@Test
	public void viewHandled() {
		open("zhangsan", "zs1234", "收文");
		phone.tap("btn_sended");
		tapDoc("关于印发行政服务规范的通知");
		assertEquals("收文查看", phone.text("top_title"));
		assertEquals("市人民政府", phone.text("市人民政府"));
		// A handled document opens read only, with submit and rollback hidden.
		assertEquals(View.GONE, phone.current().findViewById(R.id.btn_ok).getVisibility());
		assertEquals(View.GONE, phone.current().findViewById(R.id.btn_rollback).getVisibility());
		assertTrue(phone.text("服务事项目录.txt").startsWith("服务事项目录.txt"));

		phone.tap("btn_flows");
		assertEquals("承办", phone.text("承办"));
		// The flow view shows four step entries.
		assertEquals(4, ((ViewGroup) phone.view("layout_doc")).getChildCount());
		phone.back();
		phone.tap("btn_option");
		assertEquals("同意，请王五承办", phone.text("同意，请王五承办"));
		phone.back();
		phone.back();

		phone.tap("关于加强政务信息报送工作的通知");
		phone.tap("btn_option");
		// Without opinions the toast appears, and the view stays on DocViewActivity.
		assertEquals("暂无意见", phone.lastToast());
		assertTrue(phone.current() instanceof DocViewActivity);
	}

	/**
	 * A .doc body is shown and downloaded; through the outgoing lists, pending then handled, a body
	 * of another format only downloads and a document without one has none.
	 */
	@Test
	public void readBody() throws IOException {
		open("zhangsan", "zs1234", "收文");
		phone.tap("btn_sended");
		tapDoc("关于印发行政服务规范的通知");
		phone.tap("btn_content");
		// A .doc body is shown in the web view from the download address of its file, fd5.
		assertTrue(phone.page("wv_content").endsWith("/nma/office/download?fileId=fd5"));
		phone.tap("top_btn_opt");
		// The download goes to nma on external storage, named after the title.
		File file = new File(Environment.getExternalStorageDirectory(), "nma/关于印发行政服务规范的通知.doc");
		assertEquals("文件已下载至：" + file.getAbsolutePath(), phone.lastToast());
		assertTrue(downloaded().contains("行政服务规范"));
		phone.back();
		phone.back();
		// Three backs return to the tiles, where 发文 is opened.
		phone.back();

		phone.tap("发文");
		assertEquals("待办发文", phone.text("top_title"));
		assertEquals(Arrays.asList("关于申请办公设备更新经费的请示"), titles());
		phone.tap("关于申请办公设备更新经费的请示");
		phone.tap("btn_content");
		assertEquals("该正文不是word格式,不支持查看,请使用下载功能查看", phone.lastToast());
		phone.back();
		phone.back();
		phone.tap("btn_sended");
		assertEquals("已办发文", phone.text("top_title"));
		assertEquals(Arrays.asList("关于调整窗口服务时间的通知"), titles());
		phone.tap("关于调整窗口服务时间的通知");
		phone.tap("btn_content");
		assertEquals("暂无正文", phone.lastToast());
	}

	/** A fresh phone, logged in as the user, on the list of the tile. */
	private void open(String account, String password, String tile) {
		phone = new Phone();
		loginAndOpen(account, password, tile);
	}

	/** Opens the document of the list with that title. */
	private void tapDoc(String title) {
		// Taps the row at the title's index in titles(); indexOf gives -1 for a title that is not
		// listed.
		phone.row("doc_list", titles().indexOf(title));
	}

	/** Titles of the document list's rows. */
	private List<String> titles() {
		return column("doc_list", "DOC_TITLE");
	}

	/** The tasks of a document's workflow as user:step:state. */
	private List<String> tasks(String workflowId) {
		// Rows keep the store's order, which is what the assertions compare.
		List<String> tasks = new ArrayList<String>();
		for (Map<String, String> t : server.store.table("doc_tasks")) {
			if (workflowId.equals(t.get("WORKFLOW_ID"))) {
				tasks.add(t.get("USER_ID") + ":" + t.get("STEP") + ":" + t.get("STATE"));
			}
		}
		return tasks;
	}

	/** A tap on the view of row n of the step rows. */
	private void tapInRow(int n, int id) {
		((ViewGroup) phone.view("layout_doc")).getChildAt(n).findViewById(id).performClick();
		// The step rows repeat the same ids, so the view is found inside row n and clicked
		// directly instead of being tapped by name.
		phone.waitFor(0);
	}
}
