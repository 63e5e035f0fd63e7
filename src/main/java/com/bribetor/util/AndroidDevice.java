/*
 * Static helpers that read the default display's metrics through the window service and convert
 * between pixel and dip sizes, report screen sizes and hide the soft keyboard. Most methods take
 * the shorter screen side, whatever the orientation, and branch on density times 160. Only the 120
 * and 240 cases are special, split by whether that shorter side is 320. isMetricsScalar tests that
 * same split, and getDocorHeight uses it.
 */
package com.bribetor.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Android设备工具类.
 * <p/>
 * 
 */
public class AndroidDevice {

	/**
	 * Immutable pair of ints filled by the constructor; getMetrics and getPhysicalMetrics return
	 * it.
	 */
	public static class ScreenMetrics {

		private int mMetricsX;
		private int mMetricsY;

		public int getMetricsX() {

			return mMetricsX;
		}

		public int getMetricsY() {

			return mMetricsY;
		}

		public ScreenMetrics(int x, int y) {

			mMetricsX = x;
			mMetricsY = y;
		}
	}

	/**
	 * 获取象素逻辑上对应的端点数.
	 * @param pix 象素数
	 * @param ctx 上下文
	 * @return 端点数
	 */
	public static final int getDipFromPix(int pix, Context ctx) {

		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();

		wm.getDefaultDisplay().getMetrics(dm);
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		int w_physical = 0;

		// Takes the shorter side: 800x480 in landscape gives 480, and the same screen in portrait
		// gives 480 too.
		if (w_screen > h_screen) {
			w_physical = dm.heightPixels;
		} else {
			w_physical = dm.widthPixels;
		}

		// Density 0.75 gives 120 and 1.5 gives 240. Only these cases scale, and only when the
		// short side is not 320. Example: density 1.5, short side 480, pix 10 gives ceil(15 - 0.1)
		// = 15. Every other case returns pix unchanged.
		switch ((int) (dm.density * 160)) {
		case 120:
			if (w_physical != 320) {
				// Subtracting 0.1 before ceil keeps exact products as they are and pulls a product
				// a hair above an integer back down: 14.05 becomes ceil(13.95) = 14.
				return (int) Math.ceil(pix * dm.density - 0.1);
			}
			break;
		case 240:
			if (w_physical != 320) {
				return (int) Math.ceil(pix * dm.density - 0.1);
			}
			break;
		}
		return pix;
	}

	/**
	 * 获取底部停靠高度.
	 * @param ctx 上下文
	 * @return 底部停靠高度
	 */
	public static final int getDocorHeight(Context ctx) {

		// When the short side is 320 at density 120 or 240, a fixed 25 is returned. Otherwise 25
		// is scaled by density and rounded up: density 1.5 gives ceil(37.5) = 38.
		if (isMetricsScalar(ctx)) {
			return 25;
		}
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		return (int) Math.ceil(dm.density * 25);
	}

	/**
	 * 获取象素分辨率.
	 * @param ctx 上下文
	 * @return 分辨率
	 */
	public static final ScreenMetrics getMetrics(Context ctx) {

		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Multiplies the pixel counts by density and truncates, so 480x800 at density 1.5 gives
		// 720x1200.
		return new ScreenMetrics((int) (dm.widthPixels * dm.density),
				(int) (dm.heightPixels * dm.density));
	}

	/**
	 * 获取实际固有象素分辨率.
	 * @param ctx 上下文
	 * @return 固有象素的分辨率对象
	 */
	public static final ScreenMetrics getPhysicalMetrics(Context ctx) {

		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();

		wm.getDefaultDisplay().getMetrics(dm);
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		int w_physical = 0;
		int h_physical = 0;

		if (w_screen > h_screen) {
			w_physical = dm.heightPixels;
		} else {
			w_physical = dm.widthPixels;
		}
		// h_physical is the longer side, so the result is always (short, long).
		if (dm.widthPixels < dm.heightPixels) {
			h_physical = dm.heightPixels;
		} else {
			h_physical = dm.widthPixels;
		}
		// At 120 with short side 320, width is ceil(240 - 0.1) = 240 but height subtracts 1, so a
		// long side of 480 gives 359. At 240 with short side 320, 320x533 gives 480 by ceil(799.5
		// - 0.1) = 800. Every other case at 120, 160 or 240 returns the raw short and long sides.
		switch ((int) (dm.density * 160)) {
		case 120:
			switch (w_physical) {
			case 320:
				return new ScreenMetrics(
						(int) Math.ceil(w_physical * dm.density - 0.1),
						(int) Math.ceil(h_physical * dm.density - 1));
			case 240:
				return new ScreenMetrics(w_physical, h_physical);
			default:
				return new ScreenMetrics(w_physical, h_physical);
			}
		case 160:
			switch (w_physical) {
			case 320:
				return new ScreenMetrics(w_physical, h_physical);
			default:
				return new ScreenMetrics(w_physical, h_physical);
			}
		case 240:
			switch (w_physical) {
			case 320:
				return new ScreenMetrics(
						(int) Math.ceil(w_physical * dm.density - 0.1),
						(int) Math.ceil(h_physical * dm.density - 0.1));
			case 480:
				return new ScreenMetrics(w_physical, h_physical);
			default:
				return new ScreenMetrics(w_physical, h_physical);
			}
		}
		// Any other density value, such as 320, reaches here and returns null, so callers must
		// check the result.
		return null;
	}

	/**
	 * 获取端点对应的象素数.
	 * @param dip 端点数
	 * @param ctx 上下文
	 * @return 象素数
	 */
	public static final int getPixFromDip(int dip, Context ctx) {

		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();

		wm.getDefaultDisplay().getMetrics(dm);
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		int w_physical = 0;

		if (w_screen > h_screen) {
			w_physical = dm.heightPixels;
		} else {
			w_physical = dm.widthPixels;
		}
		// This is the reverse condition of getDipFromPix: it divides only when the short side is
		// 320. Example: dip 30 at density 1.5 gives ceil(20 - 0.1) = 20.
		switch ((int) (dm.density * 160)) {
		case 120:
			if (w_physical == 320) {
				return (int) Math.ceil(dip / dm.density - 0.1);
			}
			break;
		case 240:
			if (w_physical == 320) {
				return (int) Math.ceil(dip / dm.density - 0.1);
			}
			break;
		}
		return dip;
	}

	/**
	 * 象素是否等比例缩放.
	 * @param ctx 上下文
	 * @return true 等比例缩放 ，false 不等比例缩放
	 */
	public static final boolean isMetricsScalar(Context ctx) {

		// True exactly when density times 160 is 120 or 240 and the short side is 320. That is the
		// case where getPixFromDip divides and getDipFromPix passes values through unchanged.
		boolean flag = false;

		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		int w_physical = 0;
		if (w_screen > h_screen) {
			w_physical = dm.heightPixels;
		} else {
			w_physical = dm.widthPixels;
		}
		switch ((int) (dm.density * 160)) {
		case 120:
			if (w_physical == 320) {
				flag = true;
			}
			break;
		case 240:
			if (w_physical == 320) {
				flag = true;
			}
			break;
		}
		return flag;
	}

	/**
	 * 隐藏软键盘.
	 * @param activity Activity对象
	 */
	public static void hideInputMethod(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both checks are needed because the window token comes from the focused view; with no
		// focus or no manager the call is skipped. HIDE_NOT_ALWAYS asks the manager to hide unless
		// the keyboard was shown forcibly.
		if ((imm != null)&&activity.getCurrentFocus() != null)
		{
			IBinder token=activity.getCurrentFocus().getWindowToken();
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
}
