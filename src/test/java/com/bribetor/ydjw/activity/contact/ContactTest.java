/*
 * Drives the contact screens through the phone harness while logged in, and checks list rows
 * rendered as text along with rows of the server store's tables. The tests change the store: they
 * add users, rewrite group members, delete personal contacts, and record backups and SMS rows. So
 * keepTables snapshots the listed tables before each test and restoreTables refills them
 * afterwards, and every test starts from the same data. Each test starts from unit or personal,
 * and the assertions compare against rows, which flattens a ListView into "name number|name
 * number".
 */
package com.bribetor.ydjw.activity.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.phone.JobTest;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.domain.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Contacts and group SMS. */
public class ContactTest extends JobTest {

	/**
	 * Only these tables are snapshotted and restored, so a test that writes to any other table
	 * carries its changes into later tests.
	 */
	private static final String[] TABLES = { "users", "groups", "personal_groups", "personal_contacts", "backups", "sms" };
	/**
	 * The unit directory's full staff list in the form rows produces. syncUnit and automaticSync
	 * append the colleague that newColleague adds to it.
	 */
	private static final String STAFF = "张三 18900000001|李四 18900000002|王五 18900000003|赵六 18900000004|孙七 18900000009";
	/**
	 * The per-test snapshot, keyed by table name and filled by keepTables.
	 */
	private final Map<String, List<Map<String, String>>> kept = new HashMap<String, List<Map<String, String>>>();

	@Before
	public void keepTables() {
		// Picker selections live in static Cache fields and would otherwise carry ticked contacts
		// from one test into the next.
		Cache.conUnitSel.clear();
		Cache.conPersonSel.clear();
		for (String table : TABLES) {
			kept.put(table, new ArrayList<Map<String, String>>());
			// Each row is copied into its own map, because tests change rows in place through
			// server.store.find(...).put, and a shared map would alter the snapshot too.
			for (Map<String, String> row : server.store.table(table)) {
				kept.get(table).add(new LinkedHashMap<String, String>(row));
			}
		}
	}

	@After
	public void restoreTables() {
		for (String table : TABLES) {
			// Restores by clearing and refilling the list the store returns, rather than by
			// handing the store a new list.
			server.store.table(table).clear();
			server.store.table(table).addAll(kept.get(table));
		}
	}

	/** Departments with head counts, down the tree and back, groups, the name search. */
	@Test
	public void browseUnit() {
		unit();
		assertEquals("办公室 2|财务科 2|信息科 2", rows("contact_tree"));
		assertEquals(STAFF, rows("contact_staff"));
		// Tapping a department narrows both lists, and a department's staff includes its
		// sub-departments: 信息科 shows 王五 and 赵六, while its 网络组 shows only 赵六.
		phone.tap("信息科");
		assertEquals("网络组 1", rows("contact_tree"));
		assertEquals("王五 18900000003|赵六 18900000004", rows("contact_staff"));
		phone.tap("网络组");
		assertEquals("赵六 18900000004", rows("contact_staff"));
		phone.tap("contact_back");
		assertEquals("办公室 2|财务科 2|信息科 2", rows("contact_tree"));
		phone.tap("群组");
		assertEquals("领导班子 2|全体员工 4", rows("contact_tree"));
		phone.tap("领导班子");
		assertEquals("张三 18900000001|李四 18900000002", rows("contact_staff"));
		phone.tap("top_btn_search");
		// The search also matches Latin letters typed for the names: "ww" leaves only 王五.
		phone.type("search_edit", "ww");
		assertEquals("王五 18900000003", rows("contact_staff"));

		// After back, the query typed into search_edit is run by btn_search, and the field keeps
		// the text.
		phone.back();
		phone.type("search_edit", "李四");
		phone.tap("btn_search");
		assertEquals("李四", phone.text("search_edit"));
		assertEquals("李四 18900000002", rows("contact_staff"));
	}

	/** 同步 on each tab fetches that part of the directory again. */
	@Test
	public void syncUnit() {
		unit();
		// The colleague is added only on the server, so the lists change only once 同步 is tapped.
		newColleague();
		phone.tap("syn");
		assertEquals("办公室 2|财务科 3|信息科 2", rows("contact_tree"));
		assertEquals(STAFF + "|钱八 18900000005", rows("contact_staff"));
		phone.tap("群组");
		// The group tab still shows the old counts, because each tab's 同步 refreshes only its own
		// part of the directory.
		assertEquals("领导班子 2|全体员工 4", rows("contact_tree"));
		phone.tap("syn");
		// Only 领导班子 goes from 2 to 3, because newColleague puts u005 into that group's USER_IDS
		// alone.
		assertEquals("领导班子 3|全体员工 4", rows("contact_tree"));
	}

	/** A colleague's card from the staff list: a blank number refused, then call, SMS and mail. */
	@Test
	public void colleagueCard() {
		// Blanks u004's home number before log-in so that the card shows it empty. restoreTables
		// brings the old value back after the test.
		server.store.find("users", "USER_ID", "u004").put("HOME_TEL", "");
		unit();
		phone.tap("赵六");
		assertEquals("zhaoliu@example.com", phone.text("con_view_email"));
		phone.tap("con_view_family");
		// A blank number is refused with this toast instead of being dialled.
		assertEquals("电话号码有误", phone.lastToast());
		phone.tap("con_view_tophone");
		// The call leaves the app; lastOutside is the intent sent out, an ACTION_CALL with the
		// mobile number as a tel: URI.
		assertEquals(Intent.ACTION_CALL, phone.lastOutside().getAction());
		assertEquals("tel:18900000004", phone.lastOutside().getDataString());
		phone.tap("con_view_tomsg");
		assertEquals("赵六", phone.text("receiver_name"));
		phone.back();
		phone.tap("con_view_tomail");
		// The mail receiver field lists names, each followed by a comma.
		assertEquals("赵六,", phone.text("mail_add_main_receiver"));
	}

	/** The 发送 popup's four ways through the picker; OK with nobody picked is refused. */
	@Test
	public void pickAndSend() {
		unit();
		phone.tap("fsend");
		phone.tap("toMsg");
		// OK with nothing ticked is refused, and the picker stays open, so the following tick
		// still applies to it.
		phone.tap("btn_ok");
		assertEquals("请选择联系人", phone.lastToast());
		tick("李四");
		phone.tap("btn_ok");
		assertEquals("李四", phone.text("receiver_name"));
		phone.back();
		pick("toEMail", "王五");
		assertEquals("王五,", phone.text("mail_add_main_receiver"));
		phone.back();
		// Leaving the mail composer asks for confirmation, answered with 确定.
		phone.dialog("确定");
		pick("toMetting", "赵六");
		// Meeting participants are shown without the trailing comma that mail and notice receivers
		// carry.
		assertEquals("赵六", phone.text("meeting_jion_names"));
		phone.back();
		pick("toNotice", "张三");
		assertEquals("张三,", phone.text("notice_range_defin_text"));
	}

	/** 导出 of picked colleagues into the phone's contacts. */
	@Test
	public void exportUnit() {
		unit();
		phone.tap("export");
		phone.tap("btn_ok");
		assertEquals("请选择联系人", phone.lastToast());
		phone.tap("群组");
		phone.tap("领导班子");
		// sel_all ticks everyone in the open group, here 张三 and 李四.
		phone.tap("sel_all");
		phone.tap("btn_ok");
		phone.dialog("不覆盖已有手机联系人");
		assertEquals("通讯录导出成功", phone.lastToast());
		phone.tap("个人通讯录");
		// local lists the phone's own contacts, where the two exported colleagues now appear.
		phone.tap("local");
		assertEquals("张三 18900000001|李四 18900000002", rows("listView"));
	}

	/** The personal directory by group and by name, and the phone's own contacts. */
	@Test
	public void browsePersonal() {
		// The number is stored with dashes, and the list shows it without them.
		phoneContact("老王", "139-0000-0001");
		personal();
		assertEquals("同事 1|朋友 1", rows("contact_tree"));
		assertEquals("陈明 13800000011|刘芳 13800000012", rows("contact_staff"));
		phone.tap("朋友");
		assertEquals("刘芳 13800000012", rows("contact_staff"));
		phone.tap("top_btn_search");
		// "chen" finds 陈明, as "ww" found 王五 in the unit directory.
		phone.type("search_edit", "chen");
		assertEquals("陈明 13800000011", rows("contact_staff"));
		phone.tap("local");
		assertEquals("老王 13900000001", rows("listView"));
	}

	/** 同步 fetches the personal directory again. */
	@Test
	public void syncPersonal() {
		personal();
		server.store.find("personal_contacts", "ADDRESS_ID", "pc1").put("USER_NAME", "陈明明");
		// pc3 is moved to owner u001 and group pg2 on the server, so after 同步 朋友 counts 2 and 周杰
		// is listed.
		Map<String, String> moved = server.store.find("personal_contacts", "ADDRESS_ID", "pc3");
		moved.put("OWNER_ID", "u001");
		moved.put("GROUP_ID", "pg2");
		phone.tap("syn");
		assertEquals("同事 1|朋友 2", rows("contact_tree"));
		assertEquals("陈明明 13800000011|刘芳 13800000012|周杰 13800000013", rows("contact_staff"));
	}

	/** Adding a personal contact through the field checks, editing it, and adding with no group left. */
	@Test
	public void addAndEditPersonal() {
		personal();
		// The checks fire one at a time, in field order: name, mobile, mobile format, office,
		// home, e-mail. A later check is reached only once the fields before it are valid.
		phone.tap("add");
		phone.tap("btn_ok");
		assertEquals("姓名不能为空！", phone.error("name_label"));
		phone.type("name_label", "孙七");
		phone.tap("btn_ok");
		assertEquals("手机号码不能为空！", phone.error("con_phnoe"));
		assertFieldError("con_phnoe", "12345", "btn_ok", "手机号码格式不正确！");
		phone.type("con_phnoe", "13700000001");
		assertFieldError("con_office", "abc", "btn_ok", "办公电话格式不正确！");
		phone.type("con_office", "020-83000001");
		assertFieldError("con_family", "abc", "btn_ok", "家宅电话格式不正确");
		// The home number is optional: cleared, it passes its format check.
		phone.type("con_family", "");
		assertFieldError("con_email", "sun@", "btn_ok", "E-mail格式不正确");
		phone.type("con_email", "sun@example.com");
		phone.tap("btn_ok");
		assertEquals("添加成功", phone.lastToast());
		assertTrue(rows("contact_staff").endsWith("|孙七 13700000001"));
		// The new row keeps owner u001 and group pg1, and the office number and e-mail as typed.
		Map<String, String> saved = server.store.find("personal_contacts", "USER_NAME", "孙七");
		assertEquals("u001 pg1 020-83000001 sun@example.com", saved.get("OWNER_ID") + " " + saved.get("GROUP_ID") + " "
				+ saved.get("OFFICE_TEL") + " " + saved.get("EMAIL"));

		phone.tap("孙七");
		// top_btn_opt on the card opens the edit form. The group is changed through the
		// con_type_text dialog.
		phone.tap("top_btn_opt");
		phone.tap("con_type_text");
		phone.dialog("朋友");
		phone.type("con_phnoe", "13700000002");
		phone.tap("btn_ok");
		assertTrue(rows("contact_staff").endsWith("|孙七 13700000002"));
		// saved is read again after the edit, and the assertion expects the edit to have changed
		// that same row map in place.
		assertEquals("pg2 13700000002", saved.get("GROUP_ID") + " " + saved.get("MOBILE"));

		// With no personal groups left on the server and 同步 done, opening the group chooser on the
		// add form is refused.
		server.store.table("personal_groups").clear();
		phone.tap("syn");
		phone.tap("add");
		phone.tap("con_type_text");
		assertEquals("暂无分组请在PC端添加分组", phone.lastToast());
	}

	/** A personal contact's card: a blank number refused, then call, SMS and edit. */
	@Test
	public void personalCard() {
		personal();
		phone.tap("刘芳");
		// 刘芳 has no office number, so tapping it is refused.
		phone.tap("con_view_office");
		assertEquals("电话号码有误", phone.lastToast());
		phone.tap("con_view_tophone");
		assertEquals("tel:13800000012", phone.lastOutside().getDataString());
		phone.tap("con_view_tomsg");
		assertEquals("刘芳", phone.text("receiver_name"));
		phone.back();
		phone.tap("top_btn_opt");
		// The edit form opens filled from the card.
		assertEquals("刘芳 020-84000012", phone.text("name_label") + " " + phone.text("con_family"));
	}

	/** Deleting picked personal contacts, on the phone and on the server. */
	@Test
	public void deletePersonal() {
		personal();
		phone.tap("delete");
		phone.tap("btn_ok");
		assertEquals("请选择联系人", phone.lastToast());
		tick("刘芳");
		phone.tap("btn_ok");
		phone.dialog("确定");
		assertEquals("删除成功", phone.lastToast());
		assertEquals("陈明 13800000011", rows("contact_staff"));
		// The deleted contact's row (pc2) is gone from the server as well.
		assertEquals(null, server.store.find("personal_contacts", "ADDRESS_ID", "pc2"));
		phone.tap("delete");
		phone.tap("sel_all");
		phone.tap("btn_ok");
		phone.dialog("确定");
		// With no rows left, rows returns the empty string.
		assertEquals("", rows("contact_staff"));
	}

	/** Exporting personal contacts, overwriting the number of the phone's contact of the same name. */
	@Test
	public void exportPersonal() {
		// The phone already holds 陈明 under a different number, so the overwriting export must
		// replace it.
		phoneContact("陈明", "13000000000");
		personal();
		phone.tap("export");
		phone.tap("btn_ok");
		assertEquals("请选择联系人", phone.lastToast());
		phone.tap("sel_all");
		phone.tap("btn_ok");
		phone.dialog("导出到手机（覆盖已有联系人）");
		assertEquals("导出通讯录成功", phone.lastToast());
		phone.tap("local");
		// 陈明 appears once, with the directory's number, so no duplicate was added.
		assertEquals("刘芳 13800000012|陈明 13800000011", rows("listView"));
	}

	/** Backing the phone's contacts up to the server, and restoring them after they are gone. */
	@Test
	public void backupAndRestore() {
		phoneContact("老王", "139-0000-0001");
		personal();
		phone.tap("local");
		phone.tap("backup");
		// The backup screen shows the local and server contact counts: one on the phone, nothing
		// backed up yet.
		assertEquals("1 0", phone.text("backup_local") + " " + phone.text("backup_server"));
		phone.tap("restore");
		assertEquals("您在云端没有备份", phone.lastToast());
		phone.tap("backup");
		assertEquals("备份通讯录成功!", phone.lastToast());
		// The backup is kept under OBJECT_ID u001, and it holds the number without its dashes.
		String content = server.store.find("backups", "OBJECT_ID", "u001").get("BACKUP_CONTENT");
		assertTrue(content, content.contains("老王") && content.contains("13900000001"));

		// Empties the phone book by deleting every raw contact through the content resolver.
		RuntimeEnvironment.getApplication().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
		phone.back();
		// Reopening the backup screen reads the counts again: nothing local, one on the server.
		phone.tap("backup");
		assertEquals("0 1", phone.text("backup_local") + " " + phone.text("backup_server"));
		phone.tap("restore");
		phone.dialog("不覆盖已有手机联系人");
		assertEquals("导入云端通讯录成功", phone.lastToast());
		phone.back();
		assertEquals("老王 13900000001", rows("listView"));
	}

	/** A tap on a phone contact's row opens its bar (and only its): call the contact, or SMS the contact. */
	@Test
	public void phoneContactRow() {
		phoneContact("老王", "13900000001");
		phoneContact("老李", "13900000002");
		personal();
		phone.tap("local");
		phone.tap("老王");
		// Tapping another row moves the action bar there, so the next tophone dials the second
		// contact.
		phone.tap("tophone");
		assertEquals(Intent.ACTION_CALL, phone.lastOutside().getAction());
		assertEquals("tel:13900000001", phone.lastOutside().getDataString());
		phone.tap("老李");
		phone.tap("tophone");
		assertEquals("tel:13900000002", phone.lastOutside().getDataString());
		phone.tap("tosms");
		assertEquals("老李", phone.text("receiver_name"));
	}

	/** A group SMS from the home tile: no receivers (also after unticking the one picked) or no text refused, then sent and recorded. */
	@Test
	public void groupSms() {
		login("zhangsan", "zs1234");
		phone.tap("menu_info");
		phone.tap("短信");
		pick("receiver_btn", "李四");
		assertEquals("李四", phone.text("receiver_name"));
		// Picking 李四 again unticks him, leaving no receivers.
		pick("receiver_btn", "李四");
		assertEquals("", phone.text("receiver_name"));
		phone.tap("message_submit");
		assertEquals("请选择短信发送人员！", phone.error("receiver_name"));
		phone.tap("receiver_btn");
		phone.tap("群组");
		phone.tap("领导班子");
		phone.tap("sel_all");
		phone.tap("btn_ok");
		// Receivers are joined by ";", and the test accepts either order.
		assertTrue(phone.text("receiver_name").matches("张三;李四|李四;张三"));
		phone.tap("message_submit");
		assertEquals("请输入短信发送内容！", phone.error("message_content"));
		phone.type("message_content", "明天九点开会");
		phone.tap("message_submit");
		assertEquals("短信发送成功", phone.lastToast());
		// One sms row is expected per receiver. They are sorted because the store's order is not
		// fixed by the test.
		List<String> sent = new ArrayList<String>();
		for (Map<String, String> sms : server.store.table("sms")) {
			sent.add(sms.get("SENDER_ID") + " " + sms.get("ACCNAME") + " " + sms.get("MOBILE") + " " + sms.get("CONTENT"));
		}
		Collections.sort(sent);
		assertEquals("[u001 张三 18900000001 明天九点开会, u001 李四 18900000002 明天九点开会]", sent.toString());
	}

	/** After log-in the service fills both directories unasked; another user's log-in replaces them. */
	@Test
	public void automaticSync() {
		unit();
		// No 同步 was tapped: both directories are already filled after log-in.
		assertEquals(STAFF, rows("contact_staff"));
		phone.tap("个人通讯录");
		assertEquals("陈明 13800000011|刘芳 13800000012", rows("contact_staff"));
		newColleague();
		phone.menu("切换用户");
		phone.tap("btn_ok");
		submitLogin("lisi", "ls1234");
		phone.tap("menu_info");
		phone.tap("通讯录");
		// The new colleague is listed without a 同步, so the new log-in fetched the directory again.
		assertEquals(STAFF + "|钱八 18900000005", rows("contact_staff"));
		phone.tap("个人通讯录");
		// lisi's personal directory has replaced zhangsan's.
		assertEquals("同事 1", rows("contact_tree"));
		assertEquals("周杰 13800000013", rows("contact_staff"));
	}

	/** Logs zhangsan in and opens the unit directory. */
	private void unit() {
		loginAndOpen("zhangsan", "zs1234", "通讯录");
	}

	/**
	 * Logs zhangsan in and switches to the personal directory tab.
	 */
	private void personal() {
		unit();
		phone.tap("个人通讯录");
	}

	/** A new colleague on the server, in 财务科 and 领导班子. */
	private void newColleague() {
		// Starts from a copy of u004's row so that the other fields exist, and leaves u004's own
		// row unchanged.
		Map<String, String> user = new LinkedHashMap<String, String>(server.store.find("users", "USER_ID", "u004"));
		user.put("USER_ID", "u005");
		user.put("USER_NAME", "钱八");
		user.put("USER_PHONE", "18900000005");
		user.put("DEPT_IDS", "d2");
		server.store.table("users").add(user);
		// Overwrites g1's whole member list rather than appending to it.
		server.store.find("groups", "GROUP_ID", "g1").put("USER_IDS", "u001,u002,u005");
	}

	/** A contact the phone already has. */
	private static void phoneContact(String name, String number) {
		// Writes straight into the device's contacts through ContactClient.insertBook, not through
		// the app's screens.
		Contact contact = new Contact();
		contact.setUserName(name);
		contact.setUserPhone(number);
		new ContactClient().insertBook(RuntimeEnvironment.getApplication(), contact);
	}

	/** The rows of a list, each the texts of its views joined by a space, joined by "|". */
	private String rows(String list) {
		ListView listView = (ListView) phone.view(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			// Asks the adapter for each row's view with no view to recycle, so rows that are off
			// screen are read too. trim drops the trailing space that texts leaves.
			rows.add(texts(listView.getAdapter().getView(i, null, listView)).trim());
		}
		return String.join("|", rows);
	}

	/**
	 * Collects text depth-first: each non-empty TextView gives its text plus a space, and an empty
	 * one gives nothing, so no double spaces arise. For example, a row of "张三" and "18900000001"
	 * gives "张三 18900000001 ".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : text + " ";
		}
		String texts = "";
		// The instanceof test in the loop condition guards the casts; a view that is neither a
		// TextView nor a ViewGroup gives "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
