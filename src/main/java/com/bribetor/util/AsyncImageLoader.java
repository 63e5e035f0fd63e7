/*
 * Shared loader that returns a cached drawable at once or starts a background thread to fetch it
 * with HttpClient. The result comes back on the main thread, where it is stored in
 * Cache.imageCache under a soft reference before the callback runs.
 */
package com.bribetor.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bribetor.http.HttpClient;

import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * 异步加载网络图片，图片缓存在 Cache.imageCache 中
 * 
 */
public class AsyncImageLoader {

	private static final String LOGTAG = LogUtils.makeLogTag(AsyncImageLoader.class);

	private static AsyncImageLoader instance = new AsyncImageLoader();

	/** 回调在主线程执行 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private AsyncImageLoader() {
	}

	public static AsyncImageLoader getInstance() {
		return instance;
	}

	/**
	 * 加载图片
	 * @param imageUrl 图片地址
	 * @param imageView 显示图片的控件，原样交给回调
	 * @param refresh true：不用缓存，重新下载
	 * @param callback 下载完成后在主线程回调（下载失败时图片为null）
	 * @return 缓存中已有的图片，没有时为null
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView, boolean refresh,
			final ImageCallback callback) {
		if (!refresh && Cache.imageCache.containsKey(imageUrl)) {
			// The garbage collector may have cleared the soft reference, so a present key with a
			// null drawable still leads to a new download.
			Drawable drawable = Cache.imageCache.get(imageUrl).get();
			if (drawable != null) {
				return drawable;
			}
		}
		// Each uncached request gets its own thread; repeated requests for the same URL are not
		// merged.
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				// 缓存在主线程中写入，与读取同一线程
				handler.post(new Runnable() {
					public void run() {
						// A failed download is not cached, so the next call retries it; the
						// callback still runs with null and must not itself be null.
						if (drawable != null) {
							Cache.imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
						}
						callback.imageLoaded(drawable, imageView, imageUrl);
					}
				});
			}
		}.start();
		// Null means a download is under way and the result will arrive only through the callback.
		return null;
	}

	/**
	 * 下载图片，失败时返回null
	 */
	private Drawable loadImageFromUrl(String imageUrl) {
		try {
			InputStream in = HttpClient.loadResource(imageUrl);
			Drawable drawable = Drawable.createFromStream(in, "src");
			in.close();
			return drawable;
		} catch (Exception e) {
			Log.e(LOGTAG, "加载图片出错：" + imageUrl, e);
			return null;
		}
	}

	/**
	 * 图片加载完成回调
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl);
	}
}
