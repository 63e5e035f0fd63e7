package com.bribetor.phone;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ListView;

import com.bribetor.util.Cache;
import com.bribetor.ydjw.activity.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;

import stubs.server.FileArea;
import stubs.server.Server;

/**
 * Base of the job tests: the server stand-in at the address of the settings (started once per
 * sandbox), a fresh phone and a cleared Cache for each test, and the user's steps many jobs share.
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
		submitLogin(account, password);
		if (phone.current().getClass().getSimpleName().equals("GuideActivity")) {
			phone.tap("more_skip");
		}
	}

	/** On the login screen: types the account and password and taps 登录. */
	protected void submitLogin(String account, String password) {
		phone.type("et_account", account);
		phone.type("et_password", password);
		phone.tap("btn_login");
	}

	/** Logs in and taps the home tile, after the tab of its page (个人, 设置) when it is not on 办公's. */
	protected void loginAndOpen(String account, String password, String tile) {
		login(account, password);
		for (Map<String, String> menu : Cache.menusMap) {
			if (tile.equals(menu.get("name")) && !menu.get("pid").equals("menu_office")) {
				phone.tap(menu.get("pid").equals("menu_personal") ? "menu_info" : "menu_setting");
			}
		}
		phone.tap(tile);
	}

	/** Opens the unit directory picker (ConUnitSelActivity) by the button, ticks the people and confirms. */
	protected void pick(String button, String... names) {
		phone.tap(button);
		tick(names);
		phone.tap("btn_ok");
	}

	/** In the open directory picker: finds each name with the search and ticks it. */
	protected void tick(String... names) {
		phone.tap("top_btn_search");
		for (String name : names) {
			phone.type("search_edit", name);
			phone.check("check");
		}
	}

	/** Opens the search bar, types the keyword and taps its search button. */
	protected void search(String keyword) {
		phone.tap("top_btn_search");
		phone.type("search_edit", keyword);
		phone.tap("search_image_btn");
	}

	/** Types the value into the field, taps the button and checks the error the field shows. */
	protected void assertFieldError(String field, String value, String button, String error) {
		phone.type(field, value);
		phone.tap(button);
		assertEquals(error, phone.error(field));
	}

	/** Puts a text file of that name on the storage card and uploads it from the trigger's 选择本地文件. */
	protected void attachLocalFile(String trigger, String name) throws IOException {
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), "附件内容".getBytes(StandardCharsets.UTF_8));
		phone.tap(trigger);
		phone.dialog("选择本地文件");
		phone.tap(name);
		assertEquals("上传文件成功", phone.lastToast());
	}

	/** The text of the file the last toast tells was downloaded. */
	protected String downloaded() throws IOException {
		return new String(Files.readAllBytes(Paths.get(phone.lastToast().replace("文件已下载至：", ""))), StandardCharsets.UTF_8);
	}

	/** The name of the first file the stand-in keeps for a record's attachments (its OBJECT_ID). */
	protected static String attachmentName(String objectId) {
		return FileArea.files(server.store, objectId).get(0).get("FILE_NAME");
	}

	/** The items of a list on screen, header and footer rows left out. */
	protected List<Object> items(String list) {
		ListView view = (ListView) phone.view(list);
		List<Object> items = new ArrayList<Object>();
		for (int i = view.getHeaderViewsCount(); i < view.getCount() - view.getFooterViewsCount(); i++) {
			items.add(view.getItemAtPosition(i));
		}
		return items;
	}

	/** The values of key in the rows of a list of maps. */
	protected List<String> column(String list, String key) {
		List<String> values = new ArrayList<String>();
		for (Object item : items(list)) {
			if (item instanceof Map) {
				values.add(String.valueOf(((Map<?, ?>) item).get(key)));
			}
		}
		return values;
	}
}
