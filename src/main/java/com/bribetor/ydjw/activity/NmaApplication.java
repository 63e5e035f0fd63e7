/*
 * Sets up the process at startup: it installs the crash handler, loads skin resources, and creates
 * the configured storage folder if it is absent.
 */
package com.bribetor.ydjw.activity;

import android.app.Application;
import android.os.Environment;

import com.bribetor.util.Configuration;

import java.io.File;

public class NmaApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NmaExceptionHandler ceh = NmaExceptionHandler.getInstance();
		ceh.init(getApplicationContext());
        NmaSkinManager.initSkinResource(this);
		String nmaFolder =  Configuration.getPropertyByStr("client.filePath");
		File filesDir = new File(Environment.getExternalStorageDirectory()+nmaFolder);
		if (!filesDir.exists()) {
			filesDir.mkdir();
		}
	}

}
