/*
 * A small stand-in for the android-viewflow library (org.taptwo.android.widget), written for this
 * project from what its callers use (MainActivity, RecomListActivity); not the library's code.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Shows the adapter's views side by side, one page at a time; a horizontal swipe moves to the
 * neighbouring page and a switch is reported to the ViewSwitchListener and the FlowIndicator.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/** A fling faster than this (pixels per second) turns the page even when moved less than half. */
	private static final int SNAP_VELOCITY = 600;

	private Adapter adapter;
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}
	};
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int currentScreen;
	private float lastMotionX;
	private float downX;
	private float downY;
	private boolean dragging;
	private ViewSwitchListener viewSwitchListener;
	private FlowIndicator indicator;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastMotionX = ev.getX();
			downY = ev.getY();
			// A touch during the page animation takes the page over at once.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
				lastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				int deltaX = (int) (lastMotionX - x);
				lastMotionX = x;
				// Not past the first or last page.
				int maxScroll = (getChildCount() - 1) * getWidth();
				int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
				scrollTo(target, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				snapToDestination();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		dragging = false;
		velocityTracker.recycle();
		velocityTracker = null;
	}

	/** Snaps to the page that shows the most. */
	private void snapToDestination() {
		int width = getWidth();
		snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (whichScreen != currentScreen) {
			currentScreen = whichScreen;
			notifySwitched();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (indicator != null) {
			indicator.onScrolled(h, v, oldh, oldv);
		}
	}

	private void notifySwitched() {
		View view = getChildAt(currentScreen);
		if (viewSwitchListener != null) {
			viewSwitchListener.onSwitched(view, currentScreen);
		}
		if (indicator != null) {
			indicator.onSwitched(view, currentScreen);
		}
	}

	/** Builds one child per adapter item; the current page stays where it is if it still exists. */
	private void resetViews() {
		// This stub builds a view for every adapter item at once and passes no old view to
		// getView; the library's ViewFlow keeps only the current page and a side buffer of pages
		// around it, and reuses the views that leave that buffer.
		removeAllViewsInLayout();
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		currentScreen = Math.max(0, Math.min(currentScreen, adapter.getCount() - 1));
		requestLayout();
		invalidate();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataSetObserver);
		currentScreen = 0;
		resetViews();
	}

	@Override
	public View getSelectedView() {
		return getChildAt(currentScreen);
	}

	/** Shows the given page at once. */
	@Override
	public void setSelection(int position) {
		scroller.forceFinished(true);
		currentScreen = Math.max(0, Math.min(position, getChildCount() - 1));
		scrollTo(currentScreen * getWidth(), 0);
		notifySwitched();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		viewSwitchListener = listener;
	}

	public void setFlowIndicator(FlowIndicator flowIndicator) {
		indicator = flowIndicator;
		indicator.setViewFlow(this);
	}

	/**
	 * Told each time another page becomes the current one.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}
}
