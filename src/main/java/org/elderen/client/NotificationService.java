package org.elderen.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.bribetor.util.CompleteQuit;
import com.bribetor.util.Configuration;
import com.bribetor.util.TimeHelper;
import com.bribetor.ydjw.activity.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息推送服务：与推送服务器保持连接，收到消息后显示通知并打开(刷新)通知列表。
 * <p>
 * Line protocol (plain TCP, UTF-8, lines end with "\n"): the client connects to the config keys
 * push.host / push.port and first sends one line, the login name (NMA_SETTING login_name).
 * After that each line from the server is the text of one notification; empty lines are skipped.
 * A lost or refused connection is retried after RECONNECT_DELAY. The received notifications stay
 * in a list, shown by NotificationListActivity, until it broadcasts NOTIFICATION_CLEARED.
 */
public class NotificationService extends Service {

	private static final String LOGTAG = LogUtil.makeLogTag(NotificationService.class);

	public static final String SHARED_PREFERENCE_NAME = "client_preferences";

	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";

	public static final String ACTION_NOTIFICATION_CLEARED = "org.elderen.client.NOTIFICATION_CLEARED";

	private static final String CHANNEL_ID = "push";

	private static final int NOTIFICATION_ID = 1;

	private static final long RECONNECT_DELAY = 10 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** 未清除的通知，每条为 ICON/TEXT/TIME */
	private ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();

	private NotificationManager notificationManager;

	private volatile boolean running;

	private volatile Socket socket;

	private Thread connectThread;

	private BroadcastReceiver clearedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			messages.clear();
			notificationManager.cancel(NOTIFICATION_ID);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		registerReceiver(clearedReceiver, new IntentFilter(ACTION_NOTIFICATION_CLEARED));
		running = true;
		connectThread = new ConnectThread();
		connectThread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		running = false;
		connectThread.interrupt();
		closeSocket();
		unregisterReceiver(clearedReceiver);
		notificationManager.cancel(NOTIFICATION_ID);
		super.onDestroy();
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Log.e(LOGTAG, "关闭推送连接出错:" + e.getMessage());
		}
	}

	/**
	 * 连接推送服务器并逐行读取消息
	 */
	private class ConnectThread extends Thread {
		ConnectThread() {
			super("NotificationService");
		}

		public void run() {
			String host = Configuration.getPropertyByStr("push.host");
			int port = Configuration.getPropertyByInt("push.port");
			String loginName = getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE)
					.getString("login_name", "");
			while (running) {
				try {
					socket = new Socket(host, port);
					Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
					out.write(loginName + "\n");
					out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							socket.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						if (line.length() > 0) {
							final String text = line;
							handler.post(new Runnable() {
								public void run() {
									showNotification(text);
								}
							});
						}
					}
				} catch (Exception e) {
					Log.e(LOGTAG, "推送连接出错:" + e.getMessage());
				} finally {
					closeSocket();
				}
				try {
					if (running) {
						Thread.sleep(RECONNECT_DELAY);
					}
				} catch (InterruptedException e) {
					// stopped
				}
			}
		}
	}

	/**
	 * 记录一条消息，更新状态栏通知并打开通知列表
	 */
	private void showNotification(String text) {
		if (!running) {
			return;
		}
		int icon = getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getInt(NOTIFICATION_ICON, R.drawable.logo);
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("ICON", icon);
		message.put("TEXT", text);
		message.put("TIME", TimeHelper.getCurrentTime());
		messages.add(message);

		// A fresh copy per intent; the app counts as running while any of its screens is open.
		Intent intent = new Intent(this, NotificationListActivity.class);
		intent.putExtra("isRunning", CompleteQuit.getInstance().hasActivities());
		intent.putExtra("NOTIFICATION_MESSAGE", new ArrayList<HashMap<String, Object>>(messages));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(icon).setTicker(text).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setWhen(System.currentTimeMillis())
				.setNumber(messages.size()).setAutoCancel(true).setContentIntent(contentIntent);
		notificationManager.notify(NOTIFICATION_ID, builder.build());

		// The list screen is recreated with the whole list (CLEAR_TOP), so an open one is updated.
		startActivity(intent);
	}

}
