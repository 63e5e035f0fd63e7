/*
 * Drives the external-mail screens through the phone and server objects inherited from JobTest.
 * Each test logs in, starts OutMailAccountListActivity, and then taps, types and checks widgets by
 * id or by shown text. The assertions compare what the screen shows with the rows server.store
 * holds afterwards. The private helpers read the titles currently loaded in new_listview and look
 * up account, inbox and outbox rows for those comparisons. The tests rely on rows the store
 * already holds when they begin, such as the users zhangsan and zhaoliu and the inbox accounts
 * na1, na3 and na4.
 */
package com.bribetor.ydjw.activity.outMail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bribetor.phone.JobTest;
import com.bribetor.ydjw.domain.MailListInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** External mail accounts and their mail. */
public class OutMailTest extends JobTest {

	/** No accounts yet, the name checks, an account added, edited, viewed and deleted. */
	@Test
	public void manageAccounts() {
		open("zhaoliu", "zl1234");
		// zhaoliu starts with no external account, so the list screen reports the empty list as a
		// toast and shows no rows.
		assertEquals("无账户列表", phone.lastToast());
		phone.tap("新增");
		// Saving with every field blank must stop at the first check, the account name, and show
		// it as a field error.
		phone.tap("out_mail_save_btn");
		assertEquals("账户名称不能为空！", phone.error("mail_out_accout"));
		// A 51-character name must be refused as too long; the exact limit is not probed here.
		assertFieldError("mail_out_accout", "长".repeat(51), "out_mail_save_btn", "账户名称过长！");
		assertFieldError("mail_out_accout", "<新>", "out_mail_save_btn", "请不要输入非法字符！");
		phone.type("mail_out_accout", "家庭邮箱");
		phone.type("mail_out_mailaccout", "zhaoliu");
		// The mail domain is picked from a dialog rather than typed; the chosen entry later shows
		// as the hint of mail_out_type when editing.
		phone.tap("选择");
		phone.dialog("@qq.com");
		phone.check("out_mail_message_notice");
		phone.type("mail_out_password", "secret");
		phone.tap("out_mail_save_btn");
		assertEquals("新建账户成功", phone.lastToast());
		// Requires a row showing the full address, the typed user part joined to the chosen
		// domain.
		phone.view("zhaoliu@qq.com");
		Map<String, String> account = account("u004");
		assertEquals("00D", account.get("MAIL_ACCOUNT_SITE"));
		assertEquals("00A", account.get("MAIL_SMS_STATE"));
		// MAIL_ACCOUNT_STATE stays empty here because out_mail_accout_state is only ticked in the
		// edit below, after which it must read 00A.
		assertEquals("", account.get("MAIL_ACCOUNT_STATE"));

		// The icon tap opens the account's actions, from which 编辑, 查看 and 删除 are chosen in turn.
		phone.tap("icon");
		phone.tap("编辑");
		assertEquals("家庭邮箱", phone.text("mail_out_accout"));
		// The saved domain comes back as the field's hint, not its text, hence the cast to
		// EditText.
		assertEquals("@qq.com", String.valueOf(((EditText) phone.view("mail_out_type")).getHint()));
		phone.type("mail_out_accout", "赵六的邮箱");
		phone.check("out_mail_accout_state");
		phone.tap("out_mail_save_btn");
		assertEquals("编辑账户成功", phone.lastToast());
		phone.view("赵六的邮箱");
		assertEquals("00A", account("u004").get("MAIL_ACCOUNT_STATE"));

		phone.tap("icon");
		phone.tap("查看");
		// The new account has no mail, so opening its inbox only yields a toast.
		assertEquals("收件箱无数据", phone.lastToast());
		// Back returns to the account list, where 删除 is offered.
		phone.back();
		phone.tap("删除");
		// showedToast checks that the toast appeared at any point, not only that it was the last
		// one shown.
		assertTrue(ShadowToast.showedToast("账户删除成功"));
		// Deleting removes the store row, so the lookup by owner returns null.
		assertNull(account("u004"));
	}

	/** The inbox a page at a time, the search and its check, the sent box; a mail read and deleted. */
	@Test
	public void readMail() {
		open("zhangsan", "zs1234");
		phone.tap("zhangsan@189.cn");
		// The inbox loads ten mails per page, with 邮箱容量提醒 expected first.
		assertEquals(10, titles().size());
		assertEquals("邮箱容量提醒", titles().get(0));
		// Scrolling to the end loads the remaining pages, after which 欢迎使用189邮箱 must be the last
		// title.
		phone.scrollToEnd("new_listview");
		assertEquals("欢迎使用189邮箱", titles().get(titles().size() - 1));
		phone.tap("top_btn_search");
		phone.tap("btn_start_search");
		assertEquals("请输入查询内容", phone.lastToast());
		phone.type("search_edit", "行业资讯");
		phone.tap("btn_start_search");
		// The search keeps only subjects containing the text, in list order, so issue 8 comes
		// before issue 5.
		assertEquals(List.of("行业资讯第8期", "行业资讯第7期", "行业资讯第6期", "行业资讯第5期"), titles());
		// The sent box reuses new_listview, so titles() now reads sent mail.
		phone.tap("发件箱");
		assertTrue(titles().contains("周末值班安排"));

		phone.tap("收件箱");
		// tapMail looks the title up in the list currently shown, so the inbox must be shown again
		// first.
		tapMail("出行订单确认");
		assertEquals("travel@qq.com", phone.text("tv_sender"));
		assertTrue(phone.page("wv_content").contains("车票已出票"));
		// Opening the mail must set MESSAGE_IS_SEEN to 1 on its na1 row.
		assertEquals("1", inbox("na1", "出行订单确认").get("MESSAGE_IS_SEEN"));
		phone.tap("删除");
		phone.dialog("确认");
		assertEquals("邮件删除成功", phone.lastToast());
		assertNull(inbox("na1", "出行订单确认"));
		assertFalse(titles().contains("出行订单确认"));
	}

	/**
	 * The subject, body and recipient checks; a draft to a picked and a typed recipient with options
	 * and an attachment, sent from the drafts; a reply; a forward kept as a draft and deleted.
	 */
	@Test
	public void composeReplyForward() throws Exception {
		open("zhangsan", "zs1234");
		phone.tap("zhangsan@189.cn");
		phone.tap("写邮件");
		// Saving needs only a subject; the body and recipient checks fire on sending, as the next
		// steps show.
		phone.tap("mail_add_btn_save");
		assertEquals("邮件主题不能为空！", phone.error("mail_add_title"));
		// A 129-character subject must be refused as too long.
		assertFieldError("mail_add_title", "长".repeat(129), "mail_add_btn_save", "邮件主题过长！");
		assertFieldError("mail_add_title", "<会议>", "mail_add_btn_save", "请不要输入非法字符！");
		phone.type("mail_add_title", "季度例会通知");
		phone.tap("mail_add_btn_send");
		assertEquals("请输入邮件正文！", phone.error("mail_add_content"));
		phone.type("mail_add_content", "周五下午三点开季度例会。");
		phone.tap("mail_add_btn_send");
		assertEquals("请输入邮件主送人！", phone.error("mail_add_main_receiver"));
		// The main recipient is chosen through the picker behind the image button, while the copy
		// recipient is typed as an address.
		pick("mail_add_main_receiver_img", "李四");
		phone.type("mail_add_copy_receiver", "wangwu@qq.com");
		// The options dialog is opened, mail_step_02 ticked and confirmed; its effect on the
		// stored mail is not checked.
		phone.tap("mail_add_btn_option");
		phone.check("mail_step_02");
		phone.tap("btn_ok");
		attachLocalFile("附件", "议程.txt");
		phone.tap("mail_add_btn_save");
		assertEquals("保存成功！", phone.lastToast());
		// The test relies on outbox returning the stored map itself: the same draft map is checked
		// again after sending without a new lookup.
		Map<String, String> draft = outbox("季度例会通知");
		assertEquals("00B", draft.get("MESSAGE_TYPE"));
		// Recipients are stored wrapped in angle brackets, the picked one by name and the typed
		// one by address.
		assertEquals("<李四>", draft.get("ADDRESSES"));
		assertEquals("<wangwu@qq.com>", draft.get("COPY_PERSON"));

		phone.tap("草稿箱");
		tapMail("季度例会通知");
		// Reopening the draft must restore its recipients and its attachment.
		assertEquals("<李四>", phone.text("mail_add_main_receiver"));
		phone.view("议程.txt");
		phone.tap("mail_add_btn_send");
		assertTrue(ShadowToast.showedToast("发送成功！"));
		assertEquals("00A", draft.get("MESSAGE_TYPE"));
		// Each of the inbox accounts na3 and na4 must have received the mail from zhangsan, with
		// the attachment's name kept.
		for (String account : new String[] { "na3", "na4" }) {
			Map<String, String> received = inbox(account, "季度例会通知");
			assertEquals("zhangsan@189.cn", received.get("MESSAGE_FROM"));
			assertEquals("议程.txt", attachmentName(received.get("OBJECT_ID")));
		}

		// This mail must be in the list shown after sending, since tapMail only searches what is
		// loaded.
		tapMail("会议材料请查收");
		phone.tap("回复");
		// A reply prefixes the subject with 【回复】 and fills the main recipient with the original
		// sender.
		assertEquals("【回复】会议材料请查收", phone.text("mail_add_title"));
		assertEquals("lisi@189.cn", phone.text("mail_add_main_receiver"));
		phone.type("mail_add_content", "已收到，谢谢。");
		phone.tap("mail_add_btn_send");
		// The reply must land in na3 with the typed body.
		assertEquals("已收到，谢谢。", inbox("na3", "【回复】会议材料请查收").get("MESSAGE_CONTENT"));

		tapMail("培训报名确认");
		phone.tap("转发");
		assertEquals("【转发】培训报名确认", phone.text("mail_add_title"));
		// A forward prefixes 【转发】 and quotes the original under 原始邮件 in the body.
		assertTrue(phone.text("mail_add_content").contains("原始邮件"));
		// The forward is only saved, then opened from the drafts and deleted, so no outbox row
		// with its subject may remain.
		phone.tap("mail_add_btn_save");
		phone.tap("草稿箱");
		tapMail("【转发】培训报名确认");
		phone.tap("删除");
		phone.dialog("确认");
		assertTrue(ShadowToast.showedToast("邮件删除成功"));
		assertNull(outbox("【转发】培训报名确认"));
	}

	/** Logs in and opens the account list, the island's entry. */
	private void open(String account, String password) {
		login(account, password);
		phone.start(OutMailAccountListActivity.class);
	}

	private void tapMail(String title) {
		// indexOf returns -1 for a title that is not on a loaded page, so the title must already
		// be shown.
		phone.row("new_listview", titles().indexOf(title));
	}

	private List<String> titles() {
		// Reads the adapter items of new_listview as MailListInfo for inbox, sent box and drafts
		// alike; recomputed on every call, so it always follows the current screen.
		return items("new_listview").stream().map(mail -> ((MailListInfo) mail).getMailTitle()).toList();
	}

	private Map<String, String> account(String user) {
		// Finds the account row by its owner's USER_ID; null once the account is deleted.
		return server.store.find("net_mail_accounts", "USER_ID", user);
	}

	/** The account's newest mail of that subject, or null. */
	private Map<String, String> inbox(String account, String subject) {
		Map<String, String> found = null;
		// Scans the whole table instead of using find: a later match overwrites found, so with two
		// mails of one subject the one nearer the end is returned.
		for (Map<String, String> mail : server.store.table("net_mail_inbox")) {
			boolean match = mail.get("MAIL_ACCOUNT_ID").equals(account) && mail.get("MESSAGE_SUBJECT").equals(subject);
			found = match ? mail : found;
		}
		return found;
	}

	private Map<String, String> outbox(String subject) {
		// One lookup by subject serves both drafts and sent mail.
		return server.store.find("net_mail_outbox", "MESSAGE_SUBJECT", subject);
	}
}
