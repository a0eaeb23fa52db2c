/*
 * Loads remote images into ImageViews, starting a new thread for each cache miss. Decoded bitmaps
 * are kept in a shared static map keyed by URL and set on the views from the main thread.
 */
package com.weltaria.common.ct;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.weltaria.common.R;

/**
 * @Description: 异步加载网络图片到 ImageView，内存缓存
 */
public class CtImageHelper {
	/**
	 * Used from worker threads and the main thread, hence the synchronized blocks; entries are
	 * only ever added.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void loadImageUrlToView(Context ctx, final ImageView view, final String url) {
		if (url == null || url.length() == 0)
			return;
		// The tag holds the latest URL requested for the view, so a result for an older request is
		// dropped once the view has been reused.
		view.setTag(R.id.image, url);
		synchronized (cache) {
			if (cache.containsKey(url)) {
				view.setImageBitmap(cache.get(url));
				return;
			}
		}
		new Thread() {
			public void run() {
				Bitmap bmp = null;
				try {
					InputStream in = new URL(url).openStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failed downloads are not cached, so a later call tries again.
				if (bmp == null)
					return;
				final Bitmap result = bmp;
				synchronized (cache) {
					cache.put(url, result);
				}
				mainHandler.post(new Runnable() {
					public void run() {
						// 视图已被复用到别的地址时不再设置
						if (url.equals(view.getTag(R.id.image)))
							view.setImageBitmap(result);
					}
				});
			}
		}.start();
	}
}
