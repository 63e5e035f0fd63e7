/*
 * Process-wide singleton holding open activities in the order they registered. Activities add and
 * remove themselves, and the exit methods finish the chosen ones and drop them from the list.
 */
package com.bribetor.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面栈管理：记录打开的界面，用于回首页、切换用户和完全退出
 * 
 */
public class CompleteQuit {

	private static CompleteQuit instance = new CompleteQuit();

	/** 已打开的界面，按打开顺序 */
	private List<Activity> activityList = new ArrayList<Activity>();

	private CompleteQuit() {
	}

	public static CompleteQuit getInstance() {
		return instance;
	}

	/**
	 * 界面创建时登记
	 */
	public void pushActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 界面销毁时移除
	 */
	public void popActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 是否有打开的界面（程序在运行）
	 */
	public boolean hasActivities() {
		return !activityList.isEmpty();
	}

	/**
	 * 关闭界面
	 * @param exit true：退出程序，关闭所有界面；false：关闭除当前（最后打开的）界面外的所有界面，
	 *             如切换用户时由当前界面继续
	 */
	public void exitAll(boolean exit) {
		// Works on a copy so entries can be removed from the real list while looping.
		List<Activity> list = new ArrayList<Activity>(activityList);
		if (!exit && !list.isEmpty()) {
			// With exit false the most recently added activity stays open.
			list.remove(list.size() - 1);
		}
		for (Activity activity : list) {
			activity.finish();
			activityList.remove(activity);
		}
	}

	/**
	 * 关闭除指定类以外的所有界面，如回首页
	 */
	public void exitAllButOne(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			// Exact class match only, so a subclass of cls is finished too.
			if (activity.getClass() != cls) {
				activity.finish();
				activityList.remove(activity);
			}
		}
	}
}
