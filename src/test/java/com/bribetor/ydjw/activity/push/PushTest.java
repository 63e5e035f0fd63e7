/*
 * Runs the push-notification flow end to end. It switches client.notify on in Configuration's
 * static properties, starts a PushServer on the configured push port, and then logs users in,
 * switches and exits while sending messages. It checks the notification list screen and the
 * status-bar notifications after each step. PushServer.nextClient yields the login name each
 * connection used, so reconnects are checked in order. Pushes arrive on another thread, so
 * listShown polls for the expected rows, and the finally block stops the service and the server
 * and puts the setting back for later tests.
 */
package com.bribetor.ydjw.activity.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bribetor.phone.JobTest;
import com.bribetor.util.Configuration;
import com.bribetor.ydjw.activity.LoginActivity;
import com.bribetor.ydjw.activity.MainActivity;
import com.bribetor.ydjw.activity.R;

import java.util.Map;
import java.util.Properties;

import org.elderen.client.NotificationListActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.push.PushServer;

/** Push notifications. */
public class PushTest extends JobTest {

	/**
	 * The service is addressed by class name so the test can stop it, once to simulate a restart
	 * before the boot broadcast and again during cleanup.
	 */
	private static final String SERVICE = "org.elderen.client.NotificationService";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The log-in starts push; a notification opens the list (Back does not close it, no 查看 while the
	 * app's screens are open); notifications gather in the list and on the status bar until 清除; after 切换用户
	 * the new user's log-in receives them; after 退出 the list's 查看 leads to the login; at boot the stored
	 * login name connects again, and a log-in then connects as the user logged in.
	 */
	@Test
	public void pushNotifications() {
		// Reads the private static properties field, so the change is seen by all code using
		// Configuration in this run; the old value is kept for the finally block.
		Properties settings = ReflectionHelpers.getStaticField(Configuration.class, "properties");
		String notify = settings.getProperty("client.notify");
		settings.setProperty("client.notify", "true");
		PushServer push = PushServer.start(Configuration.getPropertyByInt("push.port"));
		try {
			login("zhangsan", "zs1234");
			// The first connection must identify itself by the login name.
			assertEquals("zhangsan", push.nextClient());
			push.send("会议通知");
			listShown(1);
			// Back must leave the list open, and its 查看 button btn_ok stays hidden while the app's
			// screens are open.
			phone.back();
			assertTrue(phone.current() instanceof NotificationListActivity);
			assertEquals(View.GONE, phone.current().findViewById(R.id.btn_ok).getVisibility());
			push.send("公文待办");
			assertEquals("[会议通知, 公文待办]", listShown(2));
			// Both messages share a single status-bar notification: number counts them and the
			// text is the latest.
			Notification n = notifications()[0];
			assertEquals(2, n.number);
			assertEquals("公文待办", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// 清除 empties the list and the status bar and returns to MainActivity.
			phone.tap("清除");
			assertTrue(phone.current() instanceof MainActivity);
			assertEquals(0, notifications().length);

			phone.menu("切换用户");
			phone.tap("btn_ok");
			submitLogin("lisi", "ls1234");
			// After 切换用户 the service must reconnect as the newly logged-in user.
			assertEquals("lisi", push.nextClient());
			push.send("您有一封新邮件");
			assertEquals("[您有一封新邮件]", listShown(1));
			phone.tap("清除");

			phone.menu("退出");
			phone.dialog("确定");
			push.send("通知公告");
			listShown(1);
			// With the app exited, 查看 must lead to the login screen and also clear the status bar.
			phone.tap("查看");
			assertTrue(phone.current() instanceof LoginActivity);
			assertEquals(0, notifications().length);

			// Stopping the service and then broadcasting BOOT_COMPLETED simulates a restart;
			// waitFor(0) lets the queued work run, and the reconnect must use the stored name
			// lisi.
			app.stopService(new Intent().setClassName(app, SERVICE));
			phone.waitFor(0);
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			phone.waitFor(0);
			assertEquals("lisi", push.nextClient());
			submitLogin("zhangsan", "zs1234");
			assertEquals("zhangsan", push.nextClient());
		} finally {
			app.stopService(new Intent().setClassName(app, SERVICE));
			phone.waitFor(0);
			push.stop();
			settings.setProperty("client.notify", notify);
		}
	}

	/** Waits for the notification list to show that many rows (pushes come on their own thread); its texts. */
	private String listShown(int rows) {
		// Both the screen and the row count must match, since the list can open before later
		// pushes reach it; after 100 waits of 0.1 it reads whatever is shown.
		for (int i = 0; i < 100 && !(phone.current() instanceof NotificationListActivity
				&& ((ListView) phone.view("list_view")).getCount() == rows); i++) {
			phone.waitFor(0.1);
		}
		ListView list = (ListView) phone.view("list_view");
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are maps whose TEXT entries are joined as "[a, b]", so a two-row list reads
			// "[会议通知, 公文待办]".
			texts.append(i == 0 ? "" : ", ").append(((Map<?, ?>) list.getItemAtPosition(i)).get("TEXT"));
		}
		return "[" + texts + "]";
	}

	private Notification[] notifications() {
		// Collects what the shadow NotificationManager holds as an array, empty once 清除 or 查看 has
		// cleared it.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.toArray(new Notification[0]);
	}
}
