/*
 * Builds every gallery view up front. Each resource is decoded, and its lower half is flipped and
 * drawn under it after a small gap, then faded with an alpha gradient. The finished ImageViews and
 * bitmaps are kept in parallel arrays indexed by position, so getView just hands back the stored
 * view.
 */
package com.bribetor.components.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 画廊图片适配器: 每张图下方带渐隐的倒影。先调用 createReflectedImages() 生成图片, 用完调用 recycleResource() 释放。
 */
public class ImageAdapter extends BaseAdapter {

	/** 原图与倒影之间的间隔 */
	private static final int REFLECTION_GAP = 4;

	private Context mContext;
	private Integer[] mImageIds;
	private ImageView[] mImages;
	private Bitmap[] mBitmaps;

	public ImageAdapter(Context context, Integer[] imageIds) {
		mContext = context;
		mImageIds = imageIds;
	}

	/**
	 * 为每张图生成带倒影的图片
	 */
	public void createReflectedImages() {
		mImages = new ImageView[mImageIds.length];
		mBitmaps = new Bitmap[mImageIds.length];
		for (int i = 0; i < mImageIds.length; i++) {
			Bitmap original = BitmapFactory.decodeResource(mContext.getResources(), mImageIds[i]);
			int width = original.getWidth();
			int height = original.getHeight();

			// 倒影: 原图下半部分上下翻转
			Matrix matrix = new Matrix();
			matrix.preScale(1, -1);
			// Takes rows height/2 to height-1 and flips them vertically; a 200x300 image gives a
			// 200x150 strip.
			Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, matrix, false);

			// Leaves room for original, gap and reflection: 300 + 4 + 150 = 454 rows in that
			// example.
			Bitmap bitmap = Bitmap.createBitmap(width, height + REFLECTION_GAP + height / 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(original, 0, 0, null);
			canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

			// 倒影自上而下渐隐
			Paint paint = new Paint();
			paint.setShader(new LinearGradient(0, height, 0, bitmap.getHeight(), 0x70ffffff, 0x00ffffff,
					Shader.TileMode.CLAMP));
			// DST_IN keeps the pixels already drawn but scales their alpha by the gradient, so the
			// reflection fades from part opaque at its top to fully transparent at the bottom.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawRect(0, height, width, bitmap.getHeight(), paint);
			// Only the composite bitmap is kept, so the source and strip are released as soon as
			// they are drawn.
			original.recycle();
			reflection.recycle();

			ImageView imageView = new ImageView(mContext);
			imageView.setImageBitmap(bitmap);
			imageView.setLayoutParams(new Gallery.LayoutParams(width, bitmap.getHeight()));
			mImages[i] = imageView;
			mBitmaps[i] = bitmap;
		}
	}

	/**
	 * 释放生成的图片
	 */
	public void recycleResource() {
		for (int i = 0; i < mBitmaps.length; i++) {
			// Each view is detached from its bitmap before that bitmap is recycled, so the view no
			// longer holds a recycled bitmap.
			mImages[i].setImageBitmap(null);
			mBitmaps[i].recycle();
		}
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mImageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored because each position has one fixed view; position must be below
		// the image count.
		return mImages[position];
	}
}
