package com.bribetor.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 审批模板网格: 布局中使用的名字, 行为即 NoScrollGridView (网格本身不滚动)。
 */
public class MyGridView extends NoScrollGridView {

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
