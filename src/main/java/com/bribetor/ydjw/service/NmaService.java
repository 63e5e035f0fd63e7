package com.bribetor.ydjw.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bribetor.nma.cs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.ydjw.activity.calendar.CalendarHelper;
import com.bribetor.ydjw.client.CalendarClient;
import com.bribetor.ydjw.client.SysClient;

/**
 * 后台通讯服务：定时获取用户待办及未读数(SysClient.getUserUnread)写入 Cache 并广播
 * Constants.NMA_ACTION_UNREAD，首页据此刷新角标；退出时(isExist=true)注销登录后停止。
 * <p>
 * Reply keys read (strings holding integers, a missing key counts 0): MAIL_COUNT, MEETING_COUNT,
 * INFO_COUNT, CALENDAR_COUNT, DOC_IN_COUNT, DOC_OUT_COUNT, COL_UNDO_COUNT; and COL_TEM_COUNT, a map of
 * approval template id to its pending count (Cache.mapCollborate, the badges of the template tiles).
 */
public class NmaService extends Service {

	/** 未读数刷新间隔(毫秒) */
	private static final long UNREAD_PERIOD = 60 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** 是否继续定时获取(退出或停止后为false，避免进行中的请求再次排队) */
	private boolean polling = false;

	private final Runnable unreadTask = new Runnable() {
		public void run() {
			new UnreadThread().start();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (intent.getBooleanExtra("isExist", false)) {
			// 退出程序：注销后停止服务
			polling = false;
			handler.removeCallbacks(unreadTask);
			final String sid = intent.getStringExtra("sid");
			final String sessionId = intent.getStringExtra("sessionId");
			new Thread() {
				public void run() {
					new SysClient().logOff(sid, "", "", sessionId);
					// Kept running if the app was started again meanwhile.
					stopSelf(startId);
				}
			}.start();
		} else if (!polling) {
			// A repeated start while polling keeps the one running chain.
			polling = true;
			handler.post(unreadTask);
			// 是否可委托日程(日程界面据此显示委托按钮)
			new Thread() {
				public void run() {
					try {
						ResponseObject res = new CalendarClient().canAgent();
						CalendarHelper.CAN_AGENT = res.getSuccess() == 0 && "true".equals(res.getString("CAN_AGENT"));
						CalendarHelper.AGENT_ID = res.getString("AGENT_ID");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		polling = false;
		handler.removeCallbacks(unreadTask);
		super.onDestroy();
	}

	/**
	 * 获取未读数；结果在主线程写入 Cache，广播后安排下一次获取
	 */
	private class UnreadThread extends Thread {
		public void run() {
			final ResponseObject res = new SysClient().getUserUnread();
			handler.post(new Runnable() {
				public void run() {
					// A failed request leaves the counters as they are.
					if (res != null && res.getSuccess() == 0) {
						Cache.mailCount = getCount(res, "MAIL_COUNT");
						Cache.meetingCount = getCount(res, "MEETING_COUNT");
						Cache.infoCount = getCount(res, "INFO_COUNT");
						Cache.calendarCount = getCount(res, "CALENDAR_COUNT");
						Cache.docInCount = getCount(res, "DOC_IN_COUNT");
						Cache.docOutCount = getCount(res, "DOC_OUT_COUNT");
						Cache.colUndoCount = getCount(res, "COL_UNDO_COUNT");
						Cache.mapCollborate = res.getMap("COL_TEM_COUNT");
						sendBroadcast(new Intent(Constants.NMA_ACTION_UNREAD));
					}
					if (polling) {
						handler.postDelayed(unreadTask, UNREAD_PERIOD);
					}
				}
			});
		}
	}

	private int getCount(ResponseObject res, String key) {
		Integer count = res.getInteger(key);
		return count == null ? 0 : count;
	}

}
