/*
 * A small stand-in for the android-viewflow library (org.taptwo.android.widget), written for this
 * project from what its callers use (RecomListActivity); not the library's code.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bribetor.ydjw.activity.R;

/**
 * One circle per page of the ViewFlow, centred in a row; the current page's circle is filled and
 * follows the pages while they are dragged. Layout attributes (optional): activeColor,
 * inactiveColor, radius.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private ViewFlow viewFlow;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only activeColor, inactiveColor and radius are read in this stub; the library's
		// CircleFlowIndicator has more attributes, such as fadeOut, which fades the circles out
		// after a delay, and this stub never fades them.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		activePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, Color.WHITE));
		inactivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, Color.LTGRAY));
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius,
				4 * context.getResources().getDisplayMetrics().density);
		a.recycle();
		activePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * The page count here is the ViewFlow's child count, which in this stub is one child per
	 * adapter item; the library's indicator asks the ViewFlow for its adapter's item count
	 * instead, because the library's children are only a buffer of the pages.
	 */
	private int getPageCount() {
		return viewFlow == null ? 0 : viewFlow.getChildCount();
	}

	/** Width of the row of circles: a diameter for each and a diameter between two. */
	private int getRowWidth() {
		int count = getPageCount();
		return count == 0 ? 0 : (int) Math.ceil((4 * count - 2) * radius);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + getRowWidth();
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getRowWidth()) / 2f + radius;
		float cy = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * 4 * radius, cy, radius, inactivePaint);
		}
		// The filled circle sits where the pages are scrolled to, e.g. half way between two circles
		// while two pages show half each.
		int flowWidth = viewFlow.getWidth();
		float position = flowWidth == 0 ? 0 : (float) viewFlow.getScrollX() / flowWidth;
		canvas.drawCircle(left + position * 4 * radius, cy, radius, activePaint);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		invalidate();
	}
}
