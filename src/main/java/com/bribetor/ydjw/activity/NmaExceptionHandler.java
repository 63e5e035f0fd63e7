/*
 * Installs itself as the process-wide handler for uncaught exceptions and remembers the handler
 * that was there before. On a crash it logs the throwable. When a session ID is cached, it sends a
 * log-off request that carries the app version, device model, SDK level and stack trace. It then
 * passes the same thread and throwable to the earlier handler. init must run once with a Context
 * before any crash, because getExceptionMessage reads the package info through that context.
 */
package com.bribetor.ydjw.activity;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bribetor.util.Cache;
import com.bribetor.util.Configuration;
import com.bribetor.util.LogUtils;
import com.bribetor.ydjw.client.SysClient;

/**
 * 全局未捕获异常处理：记录日志，已登录时带上异常信息注销会话，再交给系统默认处理（结束进程）
 * 
 */
public class NmaExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String LOGTAG = LogUtils.makeLogTag(NmaExceptionHandler.class);

	/**
	 * Created eagerly and the constructor is private, so getInstance always returns this single
	 * object.
	 */
	private static NmaExceptionHandler instance = new NmaExceptionHandler();

	private Context context;

	/** 系统默认的异常处理 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private NmaExceptionHandler() {
	}

	public static NmaExceptionHandler getInstance() {
		return instance;
	}

	/**
	 * 设为全局默认异常处理
	 */
	public void init(Context context) {
		this.context = context;
		// The previous default is captured before this object replaces it, so uncaughtException
		// can still chain to it afterwards.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(LOGTAG, "程序异常退出：" + thread.getName(), ex);
		// With no cached session ID there is no session to close, so only the log entry and the
		// chained handler run.
		if (Cache.SID != null) {
			logOff(getExceptionMessage(ex));
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 异常信息：版本、机型和异常堆栈
	 */
	private String getExceptionMessage(Throwable ex) {
		String version = "";
		try {
			// If the version cannot be read it stays empty and the report is still built.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "version:" + version + "\nmodel:" + Build.MODEL + "\nsdk:" + Build.VERSION.SDK_INT + "\n"
				+ Log.getStackTraceString(ex);
	}

	/**
	 * 进程即将结束，带异常信息注销会话；网络请求在后台线程中进行，最多等待连接超时时间
	 */
	private void logOff(final String message) {
		Thread t = new Thread() {
			@Override
			public void run() {
				new SysClient().logOff(Cache.SID, message, "", Cache.SESSION_ID);
			}
		};
		t.start();
		try {
			// The crashing thread waits at most client.timeout milliseconds for the request and
			// then continues to the default handler whether or not the request finished; a value
			// of 0 would make join wait without limit.
			t.join(Configuration.getPropertyByInt("client.timeout"));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
