/*
 * Covers the client-update offer at login, password changes, skins, the customer-service and mail
 * tiles, feedback and the settings screen's entries. Each test drives the phone inherited from
 * JobTest and checks both screens and the rows in server.store. Several tests change shared rows,
 * the client record and two users' passwords, so keepClient copies the client record before each
 * test and restore writes it back and resets those passwords afterwards. The install helper
 * registers packages in Robolectric's ShadowPackageManager, so a tap can open an installed app
 * instead of offering its download.
 */
package com.bribetor.ydjw.activity.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.phone.JobTest;
import com.bribetor.ydjw.activity.LoginActivity;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.activity.R;
import com.bribetor.ydjw.activity.file.UpdateInitPwdActivity;
import com.bribetor.ydjw.domain.FeedbackListInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Updating the client, the passwords, skins, customer service, feedback and the settings screen. */
public class SettingsTest extends JobTest {

	/**
	 * Snapshot of the client record taken before each test and written back by restore.
	 */
	private Map<String, String> client;

	@Before
	public void keepClient() {
		// The record is copied into a new map; holding the live record would leave nothing to
		// restore from.
		client = new HashMap<>(server.store.record("client"));
	}

	/** Puts back the stand-in's client record and users. */
	@After
	public void restore() {
		// putAll overwrites the keys present in the snapshot; a key that a test adds and the
		// snapshot lacks would stay.
		server.store.record("client").putAll(client);
		// u001 and u009 are the users whose passwords changePassword and firstLoginPassword
		// change; these are the passwords those tests first log in with.
		server.store.find("users", "USER_ID", "u001").put("PASSWORD", "zs1234");
		server.store.find("users", "USER_ID", "u009").put("PASSWORD", "123456");
	}

	/**
	 * A newer version is offered at login (Back does nothing); cancelled it goes on, forced it quits; else
	 * installed; without a storage card, then without a package at the stand-in, the message shows and the login closes.
	 */
	@Test
	public void updateClient() throws Exception {
		// A NEW_VERSION in the client record makes the login offer the update dialog with its
		// title and description.
		server.store.record("client").put("NEW_VERSION", "1.1");
		loginTo("zhangsan", "zs1234");
		assertEquals("发现新版本[1.1]", phone.text("file_download_iv_title"));
		assertEquals("修正已知问题，提升稳定性。", phone.text("file_download_iv_content"));
		phone.back();
		phone.tap("取消");
		assertTrue(phone.current() instanceof GuideActivity);
		// After IS_ENFORCE is set to 0, cancelling the offer must leave no current activity.
		server.store.record("client").put("IS_ENFORCE", "0");
		loginTo("zhangsan", "zs1234");
		phone.tap("取消");
		assertNull(phone.current());

		loginTo("zhangsan", "zs1234");
		phone.tap("立即升级");
		// The download is handed on as an ACTION_VIEW intent with the package MIME type; its path
		// must be nma/nma-client.apk under external storage and its bytes must equal the file the
		// server holds.
		Intent install = phone.lastOutside();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "nma/nma-client.apk"), apk);
		assertArrayEquals(Files.readAllBytes(server.store.file("files/nma-client.apk").toPath()), Files.readAllBytes(apk.toPath()));
		assertNull(phone.current());

		loginTo("zhangsan", "zs1234");
		// With external storage marked removed, the upgrade must fail with the SD-card message and
		// close the login.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		phone.tap("立即升级");
		assertEquals("升级文件下载失败！请检查您的SD卡是否正常。", phone.lastToast());
		assertNull(phone.current());
		// Storage is mounted again so the next case fails only on the empty APK_FILE.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.store.record("client").put("APK_FILE", "");
		loginTo("zhangsan", "zs1234");
		phone.tap("立即升级");
		assertEquals("下载地址不正确，文件下载失败！", phone.lastToast());
		assertNull(phone.current());
	}

	/**
	 * A login with the initial password opens its change: the SMS code is sent and checked, the new
	 * password passes the checks; back on the login, the next login takes it.
	 */
	@Test
	public void firstLoginPassword() {
		// user is the store's row itself, so its PASSWORD can be read after the change without a
		// new lookup.
		Map<String, String> user = server.store.find("users", "USER_ID", "u009");
		phone.start(LoginActivity.class);
		submitLogin("18900000009", "123456");
		assertTrue(phone.current() instanceof UpdateInitPwdActivity);
		phone.tap("下一步");
		assertEquals("请您输入验证码", phone.text("update_init_pwd_title"));
		// The code is read from sms_codes after the first 下一步 has made it.
		String code = server.store.find("sms_codes", "USER_ID", "u009").get("CODE");
		phone.tap("下一步");
		assertEquals("请输入验证码", phone.lastToast());
		// The wrong code must differ from the real one: 111111 is used only when the real code is
		// 000000, otherwise 000000.
		assertFieldError("update_init_pwd_validate_edt", code.equals("000000") ? "111111" : "000000", "下一步", "错误的验证码!");
		phone.type("update_init_pwd_validate_edt", code);
		phone.tap("下一步");
		assertEquals("请您输入新密码", phone.text("update_init_pwd_title"));
		String pwd = "update_init_pwd_new_pwd", again = "update_init_pwd_validate_pwd";
		// Each row holds the new password, its repeat, the field expected to show the error, and
		// the error; e.g. 12345 has five characters and fails only the length rule, and new 8888
		// fails on its space.
		String[][] checks = { { "", "", pwd, "密码不能为空!" }, { "12345", "", pwd, "密码长度不能小于6，大于14!" },
				{ "new 8888", "", pwd, "密码不能包含空格!" }, { "123456", "", pwd, "新密码不能是初始密码!" },
				{ "new8888", "", again, "密码不能为空!" }, { "new8888", "new9999", again, "两次密码输入不一致" } };
		for (String[] check : checks) {
			phone.type(pwd, check[0]);
			phone.type(again, check[1]);
			phone.tap("完成");
			assertEquals(check[3], phone.error(check[2]));
		}
		// The new-password field still holds new8888 from the last row, so only the repeat is
		// typed.
		phone.type(again, "new8888");
		phone.tap("完成");
		assertEquals("new8888", user.get("PASSWORD"));
		phone.view("您已经成功修改了初始密码，请重新登录");
		phone.dialog("确定");
		// The dialog returns to the login, where the new password must lead to GuideActivity.
		submitLogin("18900000009", "new8888");
		assertTrue(phone.current() instanceof GuideActivity);
	}

	/** The form's checks, a wrong current password, then the change; the next login takes the new one. */
	@Test
	public void changePassword() {
		login("zhangsan", "zs1234");
		phone.tap("menu_setting");
		phone.tap("修改密码");
		String old = "password_old", changed = "password_new";
		// Rows hold old, new and confirm values, the field expected to show the error, and the
		// error; later rows confirm with x so the empty-confirm check cannot fire first, and six
		// spaces must be refused before the length rule.
		String[][] checks = { { "", "", "", old, "原密码不能为空" }, { "zs1234", "", "", changed, "新密码不能为空" },
				{ "zs1234", "new8888", "", "password_confirm", "确认密码不能为空！" },
				{ "zs1234", "      ", "x", changed, "新密码不能为空格！" }, { "zs1234", "123456", "x", changed, "新密码不能为123456！" },
				{ "zs1234", "new88", "x", changed, "密码长度不能小于6，大于14！" },
				{ "zs1234", "new8888", "new9999", changed, "新密码和确认密码不一致！" } };
		for (String[] check : checks) {
			// Only the first three items of the row are typed; the field and the message are read
			// by the assertion.
			password(check);
			assertEquals(check[4], phone.error(check[3]));
		}
		// A wrong current password passes the form checks and is refused with a toast instead of a
		// field error.
		password("zs0000", "new8888", "new8888");
		assertEquals("原密码错误", phone.lastToast());
		password("zs1234", "new8888", "new8888");
		assertEquals("密码修改成功!", phone.lastToast());
		assertTrue(phone.current() instanceof MainActivity);
		assertEquals("new8888", server.store.find("users", "USER_ID", "u001").get("PASSWORD"));
		phone.menu("切换用户");
		phone.tap("btn_ok");
		// The old password must now fail and the new one succeed.
		submitLogin("zhangsan", "zs1234");
		assertEquals("用户名或密码错误", phone.lastToast());
		submitLogin("zhangsan", "new8888");
		assertTrue(phone.current() instanceof MainActivity);
	}

	/** Each skin is kept and colours the home screen and the title bars. */
	@Test
	public void switchSkin() {
		login("zhangsan", "zs1234");
		// Parallel arrays indexed by the skin's position in the gallery: 0 blue, 1 green, 2 gray.
		String[] codes = { "blue", "green", "gray" }, names = { "蓝色", "绿色", "灰色" };
		int[] colours = { R.color.bg_blue, R.color.bg_green, R.color.bg_gray };
		int[] titles = { R.color.white, R.color.white, R.color.black };
		// The order 1, 2, 0 ends on index 0, so the last stored skin is blue.
		for (int skin : new int[] { 1, 2, 0 }) {
			phone.tap("menu_setting");
			phone.tap("更换皮肤");
			phone.row("gallery", skin);
			assertEquals(names[skin], phone.text("tv_name"));
			// tv_page counts from 1, so index 2 shows 3/3.
			assertEquals((skin + 1) + "/3", phone.text("tv_page"));
			phone.tap("btn_switch");
			// The chosen code is stored under skin in the NMA_SETTING preferences.
			assertEquals(codes[skin], RuntimeEnvironment.getApplication().getSharedPreferences("NMA_SETTING", 0).getString("skin", null));
			assertEquals(colour(colours[skin]), ((ColorDrawable) phone.view("layout_main").getBackground()).getColor());
			assertEquals(colour(titles[skin]), ((TextView) phone.view("tv_org_name")).getCurrentTextColor());
			// 关于 is opened to check a second screen's title colour; Back returns to the home
			// screen for the next round.
			phone.menu("关于");
			assertEquals(colour(titles[skin]), ((TextView) phone.view("top_title")).getCurrentTextColor());
			phone.back();
		}
	}

	/** The hotline is dialled; QQ is offered for download, or opened once installed. */
	@Test
	public void customService() {
		login("zhangsan", "zs1234");
		phone.tap("menu_setting");
		phone.tap("客服");
		phone.tap("iv_phone_outer");
		// The hotline tap must place an ACTION_CALL to tel:4000000000.
		assertEquals(Intent.ACTION_CALL, phone.lastOutside().getAction());
		assertEquals("tel:4000000000", phone.lastOutside().getDataString());
		phone.tap("iv_qq_outer");
		// Confirming the download must open a link ending in the client's package file name.
		phone.dialog("是");
		assertTrue(phone.lastOutside().getDataString().endsWith("mobileqq_2012_3.0_android_build0190.apk"));
		// Once the package and its launcher activity are registered, the same tap must open that
		// package instead.
		install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
		phone.tap("iv_qq_outer");
		assertEquals("com.tencent.mobileqq", phone.lastOutside().getComponent().getPackageName());
	}

	/** The 189 mail tile offers the client's download, or opens it once installed. */
	@Test
	public void mail189() {
		login("zhangsan", "zs1234");
		phone.tap("menu_info");
		phone.tap("189邮箱");
		// Without the client installed, confirming the dialog opens its download page.
		phone.dialog("是");
		assertEquals("http://mail.189.cn/download/189mail.jsp", phone.lastOutside().getDataString());
		install("com.corp21cn.mail189", "com.corp21cn.mailapp.activity.ClientIntroducePage");
		phone.tap("189邮箱");
		// Once installed, the tap must launch the registered activity class.
		assertEquals("com.corp21cn.mailapp.activity.ClientIntroducePage", phone.lastOutside().getComponent().getClassName());
	}

	/** The content checks, then a new feedback of the chosen type leads to the list, where it is first. */
	@Test
	public void submitFeedback() {
		login("zhangsan", "zs1234");
		phone.tap("menu_setting");
		phone.tap("意见反馈");
		phone.tap("feedback_btn");
		// Submitting with no content is refused as a field error.
		assertEquals("请您输入信息后提交", phone.error("feedback_advice_msg"));
		assertFieldError("feedback_advice_msg", "<b>签到</b>", "feedback_btn", "请不要输入非法字符");
		// The chosen type must show as the hint of feedback_advice_ed.
		phone.tap("feedback_add_type_btn");
		phone.dialog("使用故障");
		assertEquals("使用故障", ((EditText) phone.view("feedback_advice_ed")).getHint().toString());
		phone.type("feedback_advice_msg", "签到按钮点击没有反应");
		phone.tap("feedback_btn");
		assertEquals("新建反馈成功!", phone.lastToast());
		assertTrue(phone.current() instanceof FeedbackListActivity);
		// The new feedback heads the list, and its row text starts with the count and the type
		// separated by four spaces.
		assertEquals("签到按钮点击没有反应", rows().get(0));
		assertTrue(phone.text("listitemad_content").startsWith("1条    使用故障    "));
		List<Map<String, String>> advices = server.store.table("advices");
		// The new feedback is the last row of advices and must carry ADVICE_TYPE 00D.
		assertEquals("00D", advices.get(advices.size() - 1).get("ADVICE_TYPE"));
	}

	/** My feedback a page at a time, and the search with its checks. */
	@Test
	public void feedbackList() {
		login("zhangsan", "zs1234");
		phone.menu("信息反馈");
		assertEquals(10, rows().size());
		// Row index 10 lies past the first ten rows, and tapping it must load the rest of the
		// list.
		phone.row("new_listview", 10);
		// The full list must equal the whole advices table, so every advice in the store is
		// expected to be zhangsan's.
		assertEquals(server.store.table("advices").size(), rows().size());
		assertEquals("希望首页可以自定义模块顺序", rows().get(rows().size() - 1));
		phone.tap("btn_start_search");
		assertEquals("请输入查询内容!", phone.lastToast());
		phone.type("search_edit", "希望");
		phone.tap("btn_start_search");
		// The search keeps the titles containing 希望, in list order.
		assertEquals(List.of("文档库希望支持按名称搜索", "审批意见希望可以选常用语", "日程提醒希望支持提前一天", "短信群发希望支持定时发送",
				"希望首页可以自定义模块顺序"), rows());
		phone.type("search_edit", "打印");
		phone.tap("btn_start_search");
		assertEquals("信息反馈无数据!", phone.lastToast());
	}

	/** A thread with the stand-in's reply, the reply's checks, then my reply; no thread id is refused. */
	@Test
	public void feedbackThread() {
		login("zhangsan", "zs1234");
		// Started without the thread's id, the screen refuses with a toast.
		phone.start(FeedbackViewActivity.class);
		assertEquals("参数传递错误!", phone.lastToast());
		phone.menu("信息反馈");
		phone.type("search_edit", "通讯录");
		phone.tap("btn_start_search");
		// The first match must be flagged newest before it is opened; opening it must set
		// ADVICE_NEWEST of a2 to 00N.
		assertTrue(((FeedbackListInfo) ((ListView) phone.view("new_listview")).getItemAtPosition(0)).getIfNewest());
		phone.row("new_listview", 0);
		String screen = phone.screen();
		// The screen text must contain both headings and the reply text.
		assertTrue(screen.contains("\"我的反馈\"") && screen.contains("\"管理员的回复\"") && screen.contains("将在下一版本修复"));
		assertEquals("00N", server.store.find("advices", "ADVICE_ID", "a2").get("ADVICE_NEWEST"));
		phone.tap("advice_message_11_btn");
		assertEquals("请您输入信息后提交", phone.error("advice_message_ll_ed"));
		assertFieldError("advice_message_ll_ed", "a>b", "advice_message_11_btn", "请不要输入非法字符");
		phone.type("advice_message_ll_ed", "收到，谢谢");
		phone.tap("advice_message_11_btn");
		assertEquals("提交信息成功!", phone.lastToast());
		// The thread must list three entries once the reply is added, and the reply must be the
		// last advice_entries row.
		assertEquals(3, ((ListView) phone.view("new_listview")).getCount());
		List<Map<String, String>> entries = server.store.table("advice_entries");
		assertEquals("收到，谢谢", entries.get(entries.size() - 1).get("ADVICE_CONTENT"));
	}

	/** SettingActivity, when started: each entry opens its screen. */
	@Test
	public void settingScreen() {
		login("zhangsan", "zs1234");
		phone.start(SettingActivity.class);
		// entries and screens are parallel: a tap on entries[i] must open screens[i], and Back
		// must return to SettingActivity before the next tap.
		String[] entries = { "sys_settting_password", "sys_settting_feedback", "sys_setting_custom_last",
				"sys_settting_skin", "sys_settting_about", "sys_setting_help_last", "sys_setting_switch" };
		Class<?>[] screens = { ModifyPasswordActivity.class, FeedbackListActivity.class, CustomServiceActivity.class,
				SwitchSkinActivity.class, AboutActivity.class, HelpActivity.class, SwitchUserActivity.class };
		for (int i = 0; i < entries.length; i++) {
			phone.tap(entries[i]);
			assertEquals(screens[i], phone.current().getClass());
			phone.back();
			assertTrue(phone.current() instanceof SettingActivity);
		}
	}

	/** Starts the login screen and logs in, leaving the phone where the login leads. */
	private void loginTo(String account, String password) {
		phone.start(LoginActivity.class);
		submitLogin(account, password);
	}

	/**
	 * Types the old, new and confirm fields in order and submits; any further items in a check row
	 * are ignored.
	 */
	private void password(String... fields) {
		phone.type("password_old", fields[0]);
		phone.type("password_new", fields[1]);
		phone.type("password_confirm", fields[2]);
		phone.tap("password_btn");
	}

	/** The titles of the feedback list's rows. */
	private List<String> rows() {
		return items("new_listview").stream().map(feedback -> ((FeedbackListInfo) feedback).getFeedbackTitle()).toList();
	}

	/** Installs another app with its launcher activity on the phone. */
	private static void install(String pkg, String activity) {
		// Registering the activity with a MAIN and LAUNCHER filter lets a launch-intent lookup for
		// the package resolve to it, which the taps that open the installed app need.
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm.installPackage(info);
		ComponentName component = new ComponentName(pkg, activity);
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, filter);
	}

	private static int colour(int id) {
		// Resolves a colour resource to the ARGB int that ColorDrawable.getColor and
		// getCurrentTextColor return, so the two can be compared.
		return RuntimeEnvironment.getApplication().getResources().getColor(id);
	}

}
