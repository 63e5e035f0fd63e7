/*
 * Runs the automatic directory sync on a background thread and passes its results to screens
 * through a bound-service callback. onStartCommand starts AsyThread only when no sync is already
 * running. The thread syncs the unit directory and then the personal one, through ContactClient
 * and ContactDbHelper, and posts both results to the main looper. There the static flag is cleared
 * and any waiting RefreshUi is called, so the flag, the results and the waiters are all changed on
 * the main thread. Export and delete do their network work on threads of their own.
 */
package com.bribetor.ydjw.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.LogUtils;
import com.bribetor.ydjw.client.ContactClient;
import com.bribetor.ydjw.db.ContactDbHelper;
import com.bribetor.ydjw.domain.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通讯录后台服务：登录后自动同步单位与个人通讯录到本地数据库，并为通讯录界面提供导出和删除。
 * <p>
 * Started after login (BaseActivity.startNmaService): the personal directory is downloaded on
 * every start; the unit directory only when /nma/mbe/contact_sync answers IS_SYNC "1" for the
 * locally saved version, or when the local data belongs to another user (then both are cleared
 * first). While this runs getIsUpdate() is true and the contact screens wait through
 * unitAsyFinish / personAsyFinish.
 */
public class ContactService extends Service {

	private static final String TAG = LogUtils.makeLogTag(ContactService.class);

	/** 同步结果 */
	private static final int RESULT_UPDATE = 0;
	private static final int RESULT_FAILURE = 1;
	private static final int RESULT_ERROR = 2;

	/** 自动同步进行中 */
	private static boolean isUpdate = false;

	private final ConBinder binder = new ConBinder();
	/**
	 * Bound to the main looper whatever thread creates the service, so sync results are applied on
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ContactDbHelper dbHelper;

	/** Results of the last automatic sync, read on the main thread. */
	private int unitResult = RESULT_UPDATE;
	private int personResult = RESULT_UPDATE;
	/** Screens waiting for the running sync. */
	private RefreshUi unitRefreshUi;
	/**
	 * One waiter per directory: a second registration during the same sync replaces the first, and
	 * the first is then never called.
	 */
	private RefreshUi personRefreshUi;

	/**
	 * 同步结束后的界面回调，在主线程调用
	 */
	public interface RefreshUi {
		/** 同步成功 */
		void update();

		/** 服务端返回失败 */
		void upFailure();

		/** 同步出错(网络或解析) */
		void upError();
	}

	public class ConBinder extends Binder {
		public ContactService getContactService() {
			return ContactService.this;
		}
	}

	/**
	 * 是否正在自动同步通讯录
	 */
	public static boolean getIsUpdate() {
		// Static, so it can be read without binding; it is set and cleared only on the main
		// thread.
		return isUpdate;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new ContactDbHelper(this, "nma.db", null, 1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set here on the main thread, so a screen binding right after login already sees it.
		if (!isUpdate) {
			// Set before the thread starts, so a repeated start command during a sync does not
			// launch a second one.
			isUpdate = true;
			new AsyThread().start();
		}
		// Not restarted by the system: the sync needs the login held in Cache.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}

	/**
	 * 单位通讯录同步结束时回调；未在同步则立即以上次结果回调
	 */
	public void unitAsyFinish(RefreshUi refreshUi) {
		if (isUpdate) {
			unitRefreshUi = refreshUi;
		} else {
			callBack(refreshUi, unitResult);
		}
	}

	/**
	 * 个人通讯录同步结束时回调；未在同步则立即以上次结果回调
	 */
	public void personAsyFinish(RefreshUi refreshUi) {
		if (isUpdate) {
			personRefreshUi = refreshUi;
		} else {
			callBack(refreshUi, personResult);
		}
	}

	/**
	 * 导出选中联系人到手机通讯录
	 * @param contacts 选中的联系人(调用后即被清空，故先复制)
	 * @param isupdate true：全部新增；false：同名联系人更新号码
	 * @param kind "PERSONAL" 或 "UNIT"，即选中来源 Cache.conPersonSel / Cache.conUnitSel，导出后清空
	 */
	public void exportBook(Map<String, Contact> contacts, final boolean isupdate, String kind) {
		// The worker thread reads this copy. For example, passing Cache.conUnitSel with kind
		// "UNIT" still exports its entries, even though that map is already empty when the thread
		// runs.
		final List<Contact> list = new ArrayList<Contact>(contacts.values());
		if (kind.equals("PERSONAL")) {
			Cache.conPersonSel.clear();
		} else if (kind.equals("UNIT")) {
			Cache.conUnitSel.clear();
		}
		new Thread() {
			public void run() {
				try {
					new ContactClient().exportBook(ContactService.this, list, isupdate);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "导出通讯录出错:" + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * 删除个人联系人：本地数据库立即删除(返回的列表随即刷新)，服务端在后台删除
	 * @param ids 联系人id(ADDRESS_ID)，调用后即被清空，故先复制
	 */
	public void delPersonUser(Set<String> ids) {
		final Set<String> userIds = new HashSet<String>(ids);
		// Runs synchronously on the calling thread, so a list reread straight after shows the
		// removal before the server answers.
		dbHelper.delPersonUser(userIds);
		new Thread() {
			public void run() {
				// Joins the ids with a trailing comma in HashSet order; for example {"a","b"} may
				// give "a,b," or "b,a,".
				StringBuilder sb = new StringBuilder();
				for (String id : userIds) {
					sb.append(id).append(",");
				}
				try {
					ResponseObject res = new ContactClient().delPersonUser(sb.toString());
					// A non-zero success code or an exception is only logged; the local rows stay
					// deleted either way.
					if (res.getSuccess() != 0) {
						Log.e(TAG, "删除个人联系人失败:" + res.getMsg());
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "删除个人联系人出错:" + e.getMessage());
				}
			}
		}.start();
	}

	private void callBack(RefreshUi refreshUi, int result) {
		if (result == RESULT_UPDATE) {
			refreshUi.update();
		} else if (result == RESULT_FAILURE) {
			refreshUi.upFailure();
		} else {
			refreshUi.upError();
		}
	}

	/**
	 * 自动同步线程，结束后在主线程清除同步标志并通知等待的界面
	 */
	private class AsyThread extends Thread {
		public void run() {
			ContactClient client = new ContactClient();
			// Unit runs before person, one after the other on this thread. A failure in one does
			// not stop the other, because each returns a code instead of throwing.
			final int unit = asyUnit(client);
			final int person = asyPerson(client);
			// The results, the flag and the waiters are written here on the main thread, the same
			// thread onStartCommand sets the flag on, so no lock is needed.
			handler.post(new Runnable() {
				public void run() {
					unitResult = unit;
					personResult = person;
					// Cleared before the callbacks run, so a callback that calls unitAsyFinish
					// again is answered at once with these results.
					isUpdate = false;
					if (unitRefreshUi != null) {
						callBack(unitRefreshUi, unit);
						unitRefreshUi = null;
					}
					if (personRefreshUi != null) {
						callBack(personRefreshUi, person);
						personRefreshUi = null;
					}
				}
			});
		}
	}

	/**
	 * 同步单位通讯录(部门树、部门人员、群组)，同 ConUnitActivity 的手动同步
	 */
	private int asyUnit(ContactClient client) {
		try {
			String userName = "";
			String version = "";
			Cursor cursor = dbHelper.getAsyRecord();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					userName = cursor.getString(cursor.getColumnIndex("user_name"));
					version = cursor.getString(cursor.getColumnIndex("asy_version"));
				}
				cursor.close();
			}
			// Tables filled for another user are emptied and fully reloaded.
			if (!userName.equals(Cache.userName)) {
				dbHelper.delUnitTab();
				dbHelper.delPersonTab();
				version = "";
			}
			// Only IS_SYNC "1" continues to the download; any other value ends the sync here as a
			// success and leaves the tables untouched.
			ResponseObject syncInfo = client.isSynccontact(version);
			if (syncInfo.getSuccess() != 0) {
				Log.e(TAG, "通讯录版本检查失败:" + syncInfo.getMsg());
				return RESULT_FAILURE;
			}
			if (!"1".equals(syncInfo.getString("IS_SYNC"))) {
				return RESULT_UPDATE;
			}
			// All three requests are made before anything is stored, so an exception from any
			// request leaves the database untouched for this round.
			ResponseObject treeDepResInfo = client.getUnitDepTree();
			ResponseObject depResInfo = client.getUnitDepUser("", "");
			ResponseObject groupResInfo = client.getUnitGroup();
			// Each part is stored on its own; a failed part makes the whole result RESULT_FAILURE,
			// while the other parts are still written.
			int result = RESULT_UPDATE;
			if (treeDepResInfo.getSuccess() == 0) {
				List<Map<String, String>> treeDepData = treeDepResInfo.getList("DEPT_LIST");
				if (treeDepData != null) {
					dbHelper.asyUnitDepTree(treeDepData);
				}
			} else {
				Log.e(TAG, "同步部门失败:" + treeDepResInfo.getMsg());
				result = RESULT_FAILURE;
			}
			if (depResInfo.getSuccess() == 0) {
				List<Map<String, String>> depData = depResInfo.getList("USER_LIST");
				if (depData != null) {
					dbHelper.asyUnitDepStaff(depData);
					// The new version is saved only together with the department user list, so if
					// that part fails the old version is kept and the next start checks again.
					dbHelper.upDateAsyRecord(Cache.userName, depResInfo.getString("VERSION"));
				}
			} else {
				Log.e(TAG, "同步部门人员失败:" + depResInfo.getMsg());
				result = RESULT_FAILURE;
			}
			if (groupResInfo.getSuccess() == 0) {
				List<Map<String, String>> treeGroupData = groupResInfo.getList("GROUP_LIST");
				List<Map<String, String>> groupData = groupResInfo.getList("GROUP_USER_LIST");
				if (treeGroupData != null) {
					dbHelper.asyUnitGroupTree(treeGroupData);
				}
				if (groupData != null) {
					dbHelper.asyUnitGroupStaff(groupData);
				}
			} else {
				Log.e(TAG, "同步群组失败:" + groupResInfo.getMsg());
				result = RESULT_FAILURE;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "同步单位通讯录出错:" + e.getMessage());
			// Network, parse and database exceptions from anywhere above all end here as
			// RESULT_ERROR.
			return RESULT_ERROR;
		}
	}

	/**
	 * 同步个人通讯录，同 ConPersonalActivity 的手动同步
	 */
	private int asyPerson(ContactClient client) {
		try {
			ResponseObject personResInfo = client.getPersonal();
			if (personResInfo.getSuccess() != 0) {
				Log.e(TAG, "同步个人通讯录失败:" + personResInfo.getMsg());
				return RESULT_FAILURE;
			}
			List<Map<String, String>> treePersonData = personResInfo.getList("GROUP_LIST");
			List<Map<String, String>> personData = personResInfo.getList("GROUP_USER_LIST");
			if (personData != null) {
				dbHelper.asyPersonStaff(personData);
			}
			if (treePersonData != null) {
				dbHelper.asyPersonTree(treePersonData);
			}
			return RESULT_UPDATE;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "同步个人通讯录出错:" + e.getMessage());
			return RESULT_ERROR;
		}
	}

}
