/*
 * Shows icons from their addresses. DisplayImage sets whatever is cached at once and, when the
 * address is neither cached nor being fetched, fetches and decodes it on one of two pool threads,
 * then posts the result back to the main thread. show caches the bitmap and sets it on every view
 * whose last requested address matches, so all the maps are used only on the main thread.
 */
package com.myapp.tongyao.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程下载图标，在主线程显示；每个地址只下载一次。
 * 所有的表都只在主线程上读写。
 */
public class ImageLoader {
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Set<String> loading = new HashSet<String>();
	// 每个 ImageView 最后要显示的地址；格子被复用时旧的图标不会再显示上去
	private final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * The view is tied to this address first, so a slower fetch for an address the view showed
	 * earlier never lands on it; a cache miss sets null, which clears a reused cell's old icon.
	 */
	public void DisplayImage(final String url, ImageView imageView) {
		imageViews.put(imageView, url);
		imageView.setImageBitmap(cache.get(url));
		// loading.add returns false while a fetch for the address is running, so twelve cells that
		// share three icons start only three fetches.
		if (!cache.containsKey(url) && loading.add(url)) {
			executor.execute(new Runnable() {
				public void run() {
					Bitmap bitmap = null;
					try (InputStream in = new URL(url).openStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final Bitmap result = bitmap;
					handler.post(new Runnable() {
						public void run() {
							show(url, result);
						}
					});
				}
			});
		}
	}

	private void show(String url, Bitmap bitmap) {
		// Removed even when decoding failed, so the next DisplayImage for that address tries
		// again; failures are never cached.
		loading.remove(url);
		if (bitmap == null) {
			return;
		}
		cache.put(url, bitmap);
		for (Map.Entry<ImageView, String> entry : imageViews.entrySet()) {
			if (url.equals(entry.getValue())) {
				entry.getKey().setImageBitmap(bitmap);
			}
		}
	}
}
