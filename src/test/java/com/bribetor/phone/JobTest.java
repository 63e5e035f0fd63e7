package com.bribetor.phone;

import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.LoginActivity;

import org.junit.Before;
import org.junit.runner.RunWith;

import stubs.server.Server;

/**
 * Base of the job tests: the server stand-in at the address of the settings (started once per
 * sandbox), a fresh phone and a cleared Cache for each test, and the log-in most jobs start with.
 */
@RunWith(AppTestRunner.class)
public abstract class JobTest {

	protected static Server server;
	protected Phone phone;

	@Before
	public void startPhone() {
		if (server == null) {
			server = Server.start(8686);
		}
		Cache.SID = null;
		Cache.SESSION_ID = null;
		Cache.UNREAD_URL = null;
		phone = new Phone();
	}

	/** Logs in as the user and leaves the phone on the home screen, the first-run guide skipped. */
	protected void login(String account, String password) {
		phone.start(LoginActivity.class);
		phone.type("et_account", account);
		phone.type("et_password", password);
		phone.tap("btn_login");
		if (phone.current().getClass().getSimpleName().equals("GuideActivity")) {
			phone.tap("more_skip");
		}
	}
}
