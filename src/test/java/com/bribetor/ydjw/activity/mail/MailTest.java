/*
 * Drives the internal mail screens through the shared `phone` driver of `JobTest` and checks each
 * result twice: on screen, through toasts, field errors and view texts, and in the server's store,
 * through the "mails" and "files" tables. Each test logs in, opens the mail tile, then taps, types
 * and answers dialogs in the order the screens ask for them. The helpers `titles` and `tapMail`
 * work on the list adapter of `new_listview`. The helpers `mails` and `mail` find stored rows by
 * user ID, box code and title, so the assertions can follow one mail into the box of each person
 * it reaches.
 */
package com.bribetor.ydjw.activity.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.bribetor.phone.JobTest;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.domain.MailListInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.FileArea;

/** Internal mail and attaching, opening and downloading files. */
public class MailTest extends JobTest {

	/** The inbox a page at a time, an empty box, and the title search with its checks. */
	@Test
	public void listBoxes() {
		loginAndOpen("wangwu", "ww1234", "内部邮件");
		// Before any scrolling, only the first page of 10 rows is loaded.
		assertEquals(10, titles().size());
		phone.scrollToEnd("new_listview");
		// Scrolling to the end loads the remaining pages until the list holds every row that the
		// "mails" table keeps for u003 in box AN. Comparing with the table, not with a fixed
		// number, keeps this check valid when seed mails are added.
		assertEquals(mails("u003", "AN").size(), titles().size());
		// The final row after all pages are loaded must be this title, which checks the order in
		// which pages are appended.
		assertEquals("周工作简报 第1期", titles().get(titles().size() - 1));
		phone.tap("草稿箱");
		// An empty box gives a toast instead of rows.
		assertEquals("草稿箱无数据", phone.lastToast());

		phone.tap("收件箱");
		phone.tap("top_btn_search");
		phone.tap("btn_start_search");
		// Searching before typing anything checks the blank-query toast.
		assertEquals("请输入查询内容!", phone.lastToast());
		phone.type("search_edit", "预算");
		phone.tap("btn_start_search");
		// Exact list equality checks both which titles match and the order they come in.
		assertEquals(List.of("预算执行情况通报", "2025年预算编制通知"), titles());
		phone.type("search_edit", "年终总结");
		phone.tap("btn_start_search");
		// A query with no match leaves a toast.
		assertEquals("无查询结果", phone.lastToast());
	}

	/** Reading an unread mail marks it read, lowers the badge by one and sends the asked-for receipt. */
	@Test
	public void readMail() {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		// The badge count is taken before opening, and it must equal the store's MAIL_COUNT
		// counter applied to the user row of u001.
		int unread = Cache.mailCount;
		assertEquals(server.store.unread.get("MAIL_COUNT").count(server.store.find("users", "USER_ID", "u001")), unread);
		// The mail is opened by its index in the loaded rows, so it must be on the first page.
		tapMail("关于报送年度材料的通知");
		assertTrue(phone.current() instanceof MailViewActivity);
		assertEquals("李四 (2025-03-03 08:30:00)", phone.text("tv_sender"));
		assertEquals("张三", phone.text("tv_main_reciver"));
		assertTrue(phone.page("wv_content").contains("请于本周五前报送年度工作材料"));
		// Opening one unread mail lowers the count by exactly one, for example from 3 to 2.
		assertEquals(unread - 1, Cache.mailCount);
		assertEquals("1", mail("u001", "AN", "关于报送年度材料的通知").get("READ_FLAG"));
		// The receipt arrives as a new unread row in u002's box AN, with the original title after
		// a prefix.
		assertEquals("0", mail("u002", "AN", "已读回执：关于报送年度材料的通知").get("READ_FLAG"));
	}

	/**
	 * The recipient and body checks, recipients from the unit directory, options and an attachment,
	 * the warning on leaving; main and copy recipients find the mail in their inboxes.
	 */
	@Test
	public void composeAndSend() throws Exception {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		phone.tap("写邮件");
		phone.type("mail_add_title", "办公用品申领");
		// The recipient check comes before the body check: with a title but no main recipient,
		// sending stops at a toast.
		phone.tap("mail_add_btn_send");
		assertEquals("请选择邮件主送人!", phone.lastToast());
		pick("mail_add_main_receiver_img", "李四");
		pick("mail_add_main_copy_img", "赵六");
		assertEquals("李四", phone.text("mail_add_main_receiver"));
		assertEquals("赵六", phone.text("mail_add_copy_receiver"));
		phone.tap("mail_add_btn_send");
		// A missing body is reported as an error on the field, not as a toast.
		assertEquals("请输入邮件正文!", phone.error("mail_add_content"));
		phone.type("mail_add_content", "请各科室于周三前申领。");
		// These two options show up below as MAIL_STEP "2" and IS_RECEIPT "1".
		phone.tap("mail_add_btn_option");
		phone.check("mail_step_02");
		phone.check("cb_is_receipt");
		phone.tap("btn_ok");
		attachLocalFile("附件", "申领表.txt");
		// Back on a filled form shows the discard warning, and `取消` keeps the form open so the
		// send below still happens.
		phone.back();
		phone.view("离开后您填写的数据将会丢弃");
		phone.dialog("取消");
		phone.tap("mail_add_btn_send");
		assertEquals("发送成功！", phone.lastToast());

		// The recipient's copy is in box AN of u002; `mail` returns the last row of that title.
		Map<String, String> sent = mail("u002", "AN", "办公用品申领");
		assertEquals("u002", sent.get("ADDRESSEE"));
		// The copy recipient picked as 赵六 is stored as u004.
		assertEquals("u004", sent.get("COPY_PERSON"));
		assertEquals("2", sent.get("MAIL_STEP"));
		assertEquals("1", sent.get("IS_RECEIPT"));
		assertEquals("申领表.txt", attachmentName(sent.get("OBJECT_ID")));
		// The sender keeps a copy in box BN.
		assertNotNull(mail("u001", "BN", "办公用品申领"));
		// Logging in as the copy recipient shows the mail among the loaded inbox titles.
		loginAndOpen("zhaoliu", "zl1234", "内部邮件");
		assertTrue(titles().contains("办公用品申领"));
	}

	/** The subject checks, a draft saved and shown in the drafts, opened again and sent. */
	@Test
	public void draftThenSend() {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		phone.tap("写邮件");
		pick("mail_add_main_receiver_img", "李四");
		// Saving a draft runs the same title checks as sending.
		phone.tap("mail_add_btn_save");
		assertEquals("邮件主题不能为空!", phone.error("mail_add_title"));
		// A 129-character title is over the limit.
		assertFieldError("mail_add_title", "长".repeat(129), "mail_add_btn_save", "邮件主题过长!");
		assertFieldError("mail_add_title", "<差旅费>", "mail_add_btn_save", "请不要输入非法字符!");
		phone.type("mail_add_title", "差旅费报销说明");
		phone.type("mail_add_content", "报销须附发票原件。");
		phone.tap("mail_add_btn_save");
		assertEquals("保存成功！", phone.lastToast());
		// After saving, the screen switches to the drafts box.
		assertEquals("草稿箱", phone.text("top_title"));
		// The draft is stored in u001's box CN with its recipient.
		assertEquals("u002", mail("u001", "CN", "差旅费报销说明").get("ADDRESSEE"));

		// Tapping a draft opens the filled compose form, not the read view.
		tapMail("差旅费报销说明");
		assertEquals("李四", phone.text("mail_add_main_receiver"));
		assertEquals("报销须附发票原件。", phone.text("mail_add_content"));
		phone.tap("mail_add_btn_send");
		assertEquals("发送成功！", phone.lastToast());
		assertEquals("报销须附发票原件。", mail("u002", "AN", "差旅费报销说明").get("MAIL_CONTENT"));
	}

	/** A mail of the sent box opened and sent again. */
	@Test
	public void sendAgain() {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		// The inbox size is counted first, so the `+ 1` below proves that a new row was sent
		// rather than an old one reused.
		int before = mails("u002", "AN").size();
		phone.tap("发件箱");
		// A mail from the sent box opens in the compose form with its fields filled.
		tapMail("季度工作计划");
		assertEquals("李四", phone.text("mail_add_main_receiver"));
		assertEquals("季度工作计划", phone.text("mail_add_title"));
		phone.tap("mail_add_btn_send");
		assertEquals("发送成功！", phone.lastToast());
		assertEquals(before + 1, mails("u002", "AN").size());
		// `mail` returns the last matching row, which is the one just sent.
		assertEquals("u001", mail("u002", "AN", "季度工作计划").get("ADDRESSER"));
	}

	/** A reply goes to the sender. */
	@Test
	public void reply() {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		tapMail("项目资料汇总");
		phone.tap("回复");
		// A reply fills the title with the prefix and the main recipient with the original sender.
		assertEquals("【回复】项目资料汇总", phone.text("mail_add_title"));
		assertEquals("李四", phone.text("mail_add_main_receiver"));
		phone.type("mail_add_content", "收到，谢谢。");
		phone.tap("mail_add_btn_send");
		assertEquals("收到，谢谢。", mail("u002", "AN", "【回复】项目资料汇总").get("MAIL_CONTENT"));
	}

	/** A forward carries the quoted mail and its attachment; the original keeps its own. */
	@Test
	public void forward() {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		tapMail("项目资料汇总");
		phone.tap("转发");
		assertEquals("【转发】项目资料汇总", phone.text("mail_add_title"));
		// The quoted mail's attachment must be shown on the forward form.
		phone.view("项目资料清单.txt");
		pick("mail_add_main_receiver_img", "王五");
		phone.tap("mail_add_btn_send");
		assertEquals("发送成功！", phone.lastToast());
		Map<String, String> forwarded = mail("u003", "AN", "【转发】项目资料汇总");
		assertTrue(forwarded.get("MAIL_CONTENT").contains("原始邮件"));
		assertEquals("项目资料清单.txt", attachmentName(forwarded.get("OBJECT_ID")));
		// The original's file group still holds exactly one file after the forward.
		assertEquals(1, FileArea.files(server.store, mail("u001", "AN", "项目资料汇总").get("OBJECT_ID")).size());
	}

	/** Two mails deleted from the list after the empty-choice check, one from its view. */
	@Test
	public void deleteMail() {
		loginAndOpen("zhaoliu", "zl1234", "内部邮件");
		phone.tap("mail_list_ll_delete");
		// Submitting in delete mode with nothing chosen gives a toast.
		phone.tap("mail_list_ll_submit");
		assertEquals("请选择要删除的邮件!", phone.lastToast());
		phone.tap("全选");
		phone.tap("反选");
		// In delete mode, tapping a row marks it instead of opening it.
		tapMail("停车场改造通知");
		tapMail("食堂就餐时间调整");
		phone.tap("mail_list_ll_submit");
		phone.dialog("确认");
		assertNull(mail("u004", "AN", "停车场改造通知"));
		assertNull(mail("u004", "AN", "食堂就餐时间调整"));
		assertFalse(titles().contains("停车场改造通知"));

		// Leaving delete mode makes the next row tap open the mail's view.
		phone.tap("mail_list_ll_cancle");
		tapMail("网络维护公告");
		phone.tap("删除");
		phone.dialog("确认");
		assertEquals("邮件删除成功!", phone.lastToast());
		// Deleting from the view returns to the list.
		assertTrue(phone.current() instanceof MailListActivity);
		assertNull(mail("u004", "AN", "网络维护公告"));
	}

	/**
	 * A local file, a photo and a gallery picture attached to a new mail, a cancelled choice and a
	 * missing storage card; one attachment removed again.
	 */
	@Test
	public void attachAndRemove() throws Exception {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		phone.tap("写邮件");
		attachLocalFile("附件", "会议纪要.txt");
		// One real image file in the test tree serves as both the camera result and the gallery
		// pick.
		String logo = new File("stubs/server/logo.png").getAbsolutePath();
		phone.tap("附件");
		phone.dialog("手机拍照");
		// The camera answer carries the image as a `data=` path.
		phone.reply("ok", "data=" + logo);
		phone.tap("附件");
		phone.dialog("本机相册");
		phone.reply("cancel");
		// A cancelled pick adds nothing, so the group ends with three files.
		assertEquals("您取消了上传操作!", phone.lastToast());
		phone.tap("附件");
		phone.dialog("本机相册");
		phone.reply("ok", "uri=file://" + logo);
		phone.view("logo.png");
		// The first attachment's row supplies the OBJECT_ID that all three attachments share.
		Map<String, String> file = file("会议纪要.txt");
		List<Map<String, String>> group = FileArea.files(server.store, file.get("OBJECT_ID"));
		// The group order is local file, photo, gallery picture; the photo at index 1 is stored
		// under a .jpg name.
		assertEquals(3, group.size());
		assertTrue(group.get(1).get("FILE_NAME").endsWith(".jpg"));

		// The first delete icon belongs to 会议纪要.txt, the attachment added first.
		phone.tap("iv_delete");
		phone.dialog("确定");
		assertEquals("删除附件成功!", phone.lastToast());
		assertNull(file("会议纪要.txt"));
		// Removing the attachment also deletes the stored file at its PATH.
		assertFalse(new File(file.get("PATH")).exists());
		assertEquals(2, FileArea.files(server.store, file.get("OBJECT_ID")).size());

		// With the storage card marked as removed, choosing a local file fails at once with a
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		phone.tap("附件");
		phone.dialog("选择本地文件");
		assertEquals("附件上传失败！请检查您的SD卡是否正常!", phone.lastToast());
	}

	/** An attachment of a mail downloaded to the storage card, then opened. */
	@Test
	public void downloadAndOpen() throws Exception {
		loginAndOpen("zhangsan", "zs1234", "内部邮件");
		tapMail("项目资料汇总");
		phone.tap("项目资料清单.txt");
		phone.dialog("下载");
		// Downloads are expected under the folder nma of external storage, with the attachment's
		// own name.
		File saved = new File(Environment.getExternalStorageDirectory(), "nma/项目资料清单.txt");
		assertEquals("文件已下载至：" + saved.getAbsolutePath(), phone.lastToast());
		// The downloaded content must hold text of the served attachment.
		assertTrue(downloaded().contains("经费预算表"));
		phone.tap("项目资料清单.txt");
		phone.dialog("打开");
		// Opening the file hands an ACTION_VIEW intent to another app, carrying the MIME type of
		// .txt and the saved path.
		Intent open = phone.lastOutside();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals(saved.getAbsolutePath(), open.getData().getPath());
	}

	/** Taps the row of the mail with that title (a row of the first page). */
	private void tapMail(String title) {
		// The row index comes from the adapter order, so it matches only titles that are already
		// loaded.
		phone.row("new_listview", titles().indexOf(title));
	}

	/** The mail titles the list shows. */
	private List<String> titles() {
		// Each adapter item is cast to `MailListInfo` to read its title.
		return items("new_listview").stream().map(mail -> ((MailListInfo) mail).getMailTitle()).toList();
	}

	/**
	 * Returns every row of the "mails" table for that user and box, in table order.
	 */
	private List<Map<String, String>> mails(String user, String box) {
		List<Map<String, String>> mails = new ArrayList<Map<String, String>>();
		for (Map<String, String> mail : server.store.table("mails")) {
			if (mail.get("USER_ID").equals(user) && mail.get("BOX").equals(box)) {
				mails.add(mail);
			}
		}
		return mails;
	}

	/** The user's newest mail of that title in the box, or null. */
	private Map<String, String> mail(String user, String box, String title) {
		Map<String, String> found = null;
		for (Map<String, String> mail : mails(user, box)) {
			// Later matches overwrite earlier ones, so the last match in table order wins; null
			// stays when nothing matches.
			found = mail.get("MAIL_TITLE").equals(title) ? mail : found;
		}
		return found;
	}

	/**
	 * Returns the first "files" row with that name, or null once it has been removed, as
	 * `attachAndRemove` relies on.
	 */
	private Map<String, String> file(String name) {
		return server.store.find("files", "FILE_NAME", name);
	}
}
