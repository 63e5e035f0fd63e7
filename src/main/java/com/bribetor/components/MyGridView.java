/*
 * Measures the grid with an AT_MOST height large enough for every row; the shift by 2 keeps the
 * size out of the top two bits MeasureSpec uses for the mode.
 */
package com.bribetor.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 审批模板网格: 布局中使用的名字, 行为即 NoScrollGridView (网格本身不滚动); 放在 ScrollView 中, 按全部行的高度测量。
 */
public class MyGridView extends NoScrollGridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
