package org.elderen.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 消息推送服务管理：保存通知图标，启动或停止 NotificationService
 */
public class ServiceManager {

	private Context context;

	private SharedPreferences sharedPrefs;

	public ServiceManager(Context context) {
		this.context = context;
		sharedPrefs = context.getSharedPreferences(
				NotificationService.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Kept in preferences, so the service also uses it when BootReceiver starts it.
	 */
	public void setNotificationIcon(int iconId) {
		sharedPrefs.edit().putInt(NotificationService.NOTIFICATION_ICON, iconId).commit();
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}

}
