/*
 * Drives the login, guide, home and exit flows through the phone and test server inherited from
 * JobTest. The assertions look at visible text, the current activity, Cache fields, the
 * NMA_SETTING preferences read by settings(), and the server's session store. The
 * remembered-password flows depend on those preferences, which is how a second start can skip the
 * login screen.
 */
package com.bribetor.ydjw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.phone.JobTest;
import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.sys.AboutActivity;
import com.bribetor.ydjw.activity.sys.GuideActivity;
import com.bribetor.ydjw.activity.sys.HelpActivity;
import com.bribetor.ydjw.activity.contact.ConUnitActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, the first-run guide, the home screen and its menu. */
public class ShellTest extends JobTest {

	/** The blank-field checks, the server's refusal, then a log-in that remembers the password. */
	@Test
	public void logIn() {
		phone.start(LoginActivity.class);
		// The account is checked first, so the password error appears only after the account has
		// text.
		phone.tap("btn_login");
		assertEquals("用户名不能为空", phone.error("et_account"));
		phone.type("et_account", "zhangsan");
		phone.tap("btn_login");
		assertEquals("密码不能为空", phone.error("et_password"));
		phone.type("et_password", "wrong");
		phone.tap("btn_login");
		// A wrong password gives a toast rather than a field error and leaves the login screen
		// current.
		assertEquals("用户名或密码错误", phone.lastToast());
		assertTrue(phone.current() instanceof LoginActivity);

		phone.type("et_password", "zs1234");
		// With the box ticked, the password is expected under login_pwd in NMA_SETTING once the
		// login succeeds.
		phone.check("cb_rember_pwd");
		phone.tap("btn_login");
		assertEquals("u001", Cache.SID);
		assertEquals("zs1234", settings().getString("login_pwd", null));
	}

	/** The guide once per version, then a start with the remembered password logs in alone. */
	@Test
	public void guideThenAutoLogin() {
		phone.start(LoginActivity.class);
		phone.type("et_account", "zhangsan");
		phone.type("et_password", "zs1234");
		phone.check("cb_rember_pwd");
		phone.tap("btn_login");
		assertTrue(phone.current() instanceof GuideActivity);
		// Five taps on the flipper step through the guide's pages, and the home screen opens after
		// the last one.
		for (int page = 0; page < 5; page++) {
			phone.tap("sys_flipper");
		}
		assertTrue(phone.current() instanceof MainActivity);
		phone.menu("退出");
		phone.dialog("确定");
		assertNull(phone.current());

		// This start goes straight to MainActivity because the password was remembered and the
		// guide was already shown.
		phone.start(LoginActivity.class);
		assertTrue(phone.current() instanceof MainActivity);
	}

	/** Groups by tab, the tiles of MENUS, org name and logo, and the unread badges. */
	@Test
	public void homeGrid() {
		login("zhangsan", "zs1234");
		assertEquals("示范市行政服务中心", phone.text("tv_org_name"));
		// the org's logo from the server, not the layout's placeholder
		Drawable logo = ((ImageView) phone.view("iv_org_logo")).getDrawable();
		// A created-from resource id of -1 means the drawable was not loaded from a resource. Its
		// width matches the decoded stub logo file.
		assertEquals(-1, Shadows.shadowOf(logo).getCreatedFromResId());
		assertEquals(BitmapFactory.decodeFile("stubs/server/logo.png").getWidth(), ((BitmapDrawable) logo).getBitmap().getWidth());
		// other tests may have read the seeded mail: the badge shows whatever the server counts
		int unread = server.store.unread.get("MAIL_COUNT").count(server.store.find("users", "USER_ID", "u001"));
		assertEquals(unread, Cache.mailCount);
		TextView tip = (TextView) ((View) phone.view("内部邮件").getParent()).findViewById(R.id.tv_tip);
		assertEquals(unread > 0, tip.getVisibility() == View.VISIBLE);
		if (unread > 0) {
			assertEquals(String.valueOf(unread), tip.getText().toString());
		}

		assertFalse(phone.screen().contains("通讯录"));
		// A swipe from x 300 to x 20 at mid-height moves the home pager to its next page, where
		// the contacts tile shows and the mail tile is gone.
		phone.swipe("viewflow", 300, 50, 20, 50);
		assertTrue(phone.screen().contains("通讯录"));
		assertFalse(phone.screen().contains("内部邮件"));
		phone.tap("menu_setting");
		phone.tap("帮助");
		assertTrue(phone.current() instanceof HelpActivity);
		assertNull(phone.openDialog());
		assertTrue(phone.page("wvhelp").contains("通讯录"));
	}

	/** A blank query is refused; a name opens the unit directory searching for it. */
	@Test
	public void searchFromHome() {
		login("zhangsan", "zs1234");
		phone.tap("btn_search");
		assertEquals("请输入查询条件!", phone.lastToast());
		phone.type("search_edit", "李四");
		phone.tap("btn_search");
		assertTrue(phone.current() instanceof ConUnitActivity);
		// The typed name reaches ConUnitActivity as the searchKey extra, and the staff list there
		// holds exactly the one match.
		assertEquals("李四", phone.current().getIntent().getStringExtra("searchKey"));
		ListView staff = (ListView) phone.view("contact_staff");
		assertEquals(1, staff.getCount());
		assertEquals("李四", ((TextView) staff.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	/** The options menu's help, about and home, then exit from Back, logged off at the server. */
	@Test
	public void menuAndExit() {
		login("zhangsan", "zs1234");
		// The session id is kept before exit so the server's session table can still be checked
		// for it afterwards.
		String session = Cache.SESSION_ID;
		assertTrue(server.store.sessions.containsKey(session));
		phone.menu("关于");
		assertTrue(phone.current() instanceof AboutActivity);
		assertTrue(phone.text("tvAboutContent").endsWith("1.0"));
		phone.menu("首页");
		assertTrue(phone.current() instanceof MainActivity);

		// Back on the home screen asks for confirmation through an AlertDialog instead of leaving
		// at once.
		phone.back();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出吗?", Shadows.shadowOf(dialog).getMessage().toString());
		phone.dialog("确定");
		assertNull(phone.current());
		assertFalse(server.store.sessions.containsKey(session));
	}

	/** Switching user closes the app's screens and shows the login without logging in again. */
	@Test
	public void switchUser() {
		phone.start(LoginActivity.class);
		phone.type("et_account", "zhangsan");
		phone.type("et_password", "zs1234");
		phone.check("cb_rember_pwd");
		phone.tap("btn_login");
		phone.tap("more_skip");
		phone.menu("切换用户");
		phone.tap("btn_ok");
		assertTrue(phone.current() instanceof LoginActivity);
		// The wait gives any automatic login time to run, yet the login screen must still be
		// current afterwards.
		phone.waitFor(1);
		assertTrue(phone.current() instanceof LoginActivity);
		phone.type("et_account", "lisi");
		phone.type("et_password", "ls1234");
		phone.tap("btn_login");
		assertEquals("u002", Cache.SID);
	}

	/**
	 * Reads the preference file that holds the remembered credentials straight from the
	 * application.
	 */
	private static android.content.SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE);
	}
}
