/*
 * Applies a 3D transform to each child while the Gallery draws it. The child's centre is measured
 * against the gallery's centre in child widths and clamped to -1..1. A shared Camera then pushes
 * the child back and turns it about Y in proportion to that offset.
 */
package com.bribetor.components.gallery;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 封面流画廊: 中间一项正对, 两侧的项按离中心的距离绕 Y 轴转开并推远。
 */
public class GalleryFlow extends Gallery {

	/** 两侧项最大旋转角度 */
	private static final int MAX_ROTATION_ANGLE = 60;
	/** 两侧项最大推远距离 */
	private static final float MAX_ZOOM = 120f;

	private final Camera camera = new Camera();

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this flag Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// 画廊中心的横坐标
		int flowCenter = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childWidth = child.getWidth();
		int childHeight = child.getHeight();
		// 离中心的距离, 以项宽为单位, 限在 -1..1
		float offset = childWidth == 0 ? 0 : (float) (flowCenter - (child.getLeft() + childWidth / 2)) / childWidth;
		// Example: centre 240 and a child 100 wide at left 290 give (240 - 340) / 100 = -1, so -60
		// degrees and 120 units back; a child centred at 290 gives -0.5, -30 degrees and 60.
		offset = Math.max(-1f, Math.min(1f, offset));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.translate(0f, 0f, MAX_ZOOM * Math.abs(offset));
		camera.rotateY(MAX_ROTATION_ANGLE * offset);
		camera.getMatrix(matrix);
		// Restore undoes the translate and rotate, so the shared camera starts clean for the next
		// child.
		camera.restore();
		// 以项的中心为变换中心
		matrix.preTranslate(-childWidth / 2f, -childHeight / 2f);
		matrix.postTranslate(childWidth / 2f, childHeight / 2f);
		return true;
	}
}
