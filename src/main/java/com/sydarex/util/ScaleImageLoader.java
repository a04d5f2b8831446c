package com.sydarex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.common.ThreadPoolManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows local picture files in ImageViews, decoded off the UI thread and scaled down to about the
 * view size. Decoded bitmaps are kept in a memory cache keyed by path, file time and size, so a
 * rewritten file is decoded again. A recycled view shows only the picture it was asked for last.
 */
public class ScaleImageLoader {
	/**
	 * The limit and sizeOf are both in bytes. A 256 MB heap gives a 32 MB cache.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	// Last key requested for each view; only used on the UI thread.
	private static final Map<ImageView, String> viewKeys = new WeakHashMap<ImageView, String>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Must be called on the UI thread. width and height are the wanted size in pixels; a value of
	 * 0 or less (MATCH_PARENT, WRAP_CONTENT) leaves that side free, and with both free the screen
	 * width is used.
	 */
	public static void DisplayImage(final String path, final ImageView view, int width, int height) {
		// decodeScaled needs at least one side above 0, or its loop never stops.
		if (width <= 0 && height <= 0) {
			width = view.getResources().getDisplayMetrics().widthPixels;
		}
		final int reqWidth = width;
		final int reqHeight = height;
		// lastModified is 0 for a missing file. Because the size is in the key, one file shown at
		// two sizes is cached twice.
		final String key = path + "_" + new File(path).lastModified() + "_" + reqWidth + "x" + reqHeight;
		// Recorded before the cache check, so a still running load for an older key cannot
		// overwrite a cache hit.
		viewKeys.put(view, key);

		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		// Clears a picture left from the view's previous use while the new one loads.
		view.setImageDrawable(null);
		ThreadPoolManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// null when the file is missing or cannot be decoded. The view then stays empty.
				final Bitmap bitmap = decodeScaled(path, reqWidth, reqHeight);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread, where viewKeys is read, and shows the bitmap only
						// if the view still wants this key.
						if (key.equals(viewKeys.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Halves the picture while it still covers the wanted size, e.g. 1280x720 for a 160 pixel wide
	 * view is decoded at 1/4, 320x180.
	 */
	private static Bitmap decodeScaled(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the dimensions; outWidth and outHeight are -1 when the file cannot be read.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while ((reqWidth <= 0 || options.outWidth / (sampleSize * 2) >= reqWidth)
				&& (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight)) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// sampleSize is always a power of two.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
