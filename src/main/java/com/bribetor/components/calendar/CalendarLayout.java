/*
 * Wraps a full-size CalendarView and sends every touch to a GestureDetector. A confirmed single
 * tap or a double tap selects the touched cell and tells the listener which kind it was. A mostly
 * horizontal fling longer than the minimum distance moves the month view back or forward. The
 * month, selection and jump methods all forward to the wrapped view.
 */
package com.bribetor.components.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 日历层: 包住月视图 CalendarView, 把单击/双击变成日期选中并回调 OnDayClickListener,
 * 把左右滑动变成切换上/下月。
 */
public class CalendarLayout extends FrameLayout {

	/** 判定为左右滑动的最小水平距离(dp) */
	private static final int SWIPE_MIN_DISTANCE = 50;

	private CalendarView mainView;
	private GestureDetector gestureDetector;
	private OnDayClickListener dayClickListener;
	private int swipeMinDistance;

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mainView = new CalendarView(context);
		addView(mainView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Converts the dp threshold to pixels; at a density of 2 a swipe must cover 100 px.
		swipeMinDistance = (int) (SWIPE_MIN_DISTANCE * context.getResources().getDisplayMetrics().density);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event keeps the rest of the gesture coming to this
				// view, since onTouchEvent passes the detector's result back.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only after the double-tap timeout passes with no second tap, so a double
				// tap reaches onDoubleTap alone and is never also reported as a single click.
				selectCell(e);
				if (dayClickListener != null) {
					dayClickListener.onDayClick(false);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				selectCell(e);
				if (dayClickListener != null) {
					dayClickListener.onDayClick(true);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Without a start event no swipe distance can be measured.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// Rejects short flings and ones whose vertical speed beats the horizontal, so
				// vertical swipes never change the month.
				if (Math.abs(dx) < swipeMinDistance || Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				// 向左滑到下月, 向右滑到上月
				if (dx < 0) {
					toNextMonth();
				} else {
					toPreMonth();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * 选中触点所在的日期块
	 */
	private void selectCell(MotionEvent e) {
		// Shifts the touch point into the month view's own coordinates, then invalidates so the
		// view redraws.
		mainView.getCellAtPoint((int) e.getX() - mainView.getLeft(), (int) e.getY() - mainView.getTop());
		mainView.invalidate();
	}

	/**
	 * @return 月视图
	 */
	public CalendarView getMainView() {
		return mainView;
	}

	/**
	 * 设置日期点击监听
	 */
	public void setDayClickListener(OnDayClickListener dayClickListener) {
		this.dayClickListener = dayClickListener;
	}

	/**
	 * 上一个月
	 */
	public void toPreMonth() {
		mainView.previousMonth();
	}

	/**
	 * 下一个月
	 */
	public void toNextMonth() {
		mainView.nextMonth();
	}

	/**
	 * 跳到指定日期
	 *
	 * @param year
	 * @param month 月份, 从0开始
	 * @param day
	 */
	public void toSameDay(int year, int month, int day) {
		// 选中的日期块不是该日时取消选中, 日视图的"日"改取指定的这一天
		CalendarCell cell = mainView.getmTouchedCell();
		// A selected cell with the same day of month is kept, so the selection survives a jump to
		// that day in another month.
		if (cell != null && cell.getDayOfMonth() != day) {
			mainView.setmTouchedCell(null);
		}
		mainView.toSameDay(year, month, day);
	}

	/**
	 * 跳到今天
	 */
	public void toToday() {
		// Clears the selection unconditionally before moving to today.
		mainView.setmTouchedCell(null);
		mainView.toToday();
	}

	/**
	 * 日期点击监听接口
	 */
	public interface OnDayClickListener {
		/**
		 * @param doubleClick 是否双击
		 */
		public void onDayClick(boolean doubleClick);
	}
}
