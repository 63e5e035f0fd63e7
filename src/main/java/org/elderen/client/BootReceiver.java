package org.elderen.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * This {@link BroadcastReceiver} receives an event of Intent.ACTION_BOOT_COMPLETED,
 * which starts up the NotificationService service when a login name is stored.
 * 
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String LOGTAG = LogUtil
            .makeLogTag(BootReceiver.class);

    /**
     * Runs on every matching broadcast and does not check the intent action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	SharedPreferences settings = context.getSharedPreferences("NMA_SETTING", Context.MODE_PRIVATE);
		// An empty default means a missing login name is treated the same as a blank one, so the
		// service starts only after a login name has been saved.
		String username = settings.getString("login_name", "");
		if(!username.equals(""))
			context.startService(new Intent(context,NotificationService.class));
    }

}
