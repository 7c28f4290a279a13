/*
 * Loads pictures off the UI thread for ImageViews, mostly in reused list rows. DisplayImage tags
 * the view with the key and serves a hit from the memory map at once. On a miss, it hands
 * getBitmap to a pool of three threads. getBitmap reads a contact photo from the contacts
 * provider, or downloads a URL into the cache folder once and decodes it from there. The result is
 * posted back on the UI thread only if the view's tag still holds the same key.
 */
package com.pelbeza.app.android.ff.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures in the background, keeps them in memory and in the cache folder, and shows each
 * in its ImageView while the view's tag still names that picture (list rows are reused). A
 * picture is a URL, or the id of a device contact's photo.
 */
public class ImageLoader {

	/**
	 * One loader per process, so every screen shares the memory cache and the thread pool.
	 */
	private static ImageLoader instance;

	private final Context context;
	private final File cacheDir;
	/**
	 * Pool threads write to this map while the UI thread reads it, hence the synchronized wrapper.
	 * Nothing is ever evicted except by clearCache.
	 */
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	private ImageLoader(Context context) {
		// Holds the application context, so the singleton does not keep an Activity alive.
		this.context = context.getApplicationContext();
		this.cacheDir = new File(this.context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		// The tag is set before any lookup, so a load still running for this view's previous key
		// finds a different tag and leaves the view alone.
		imageView.setTag(url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// On a failure the view keeps whatever it showed, and nothing is cached, so the
				// next call tries again.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		try {
			// A key without "://" is treated as a contact photo id, not a URL.
			if (url.indexOf("://") == -1) {
				return getContactPhoto(url);
			}
			// The file is named by the URL's hashCode, so two URLs with equal hashes would share
			// one file.
			File file = new File(cacheDir, String.valueOf(url.hashCode()));
			if (!file.exists()) {
				InputStream in = new URL(url).openStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			InputStream in = new FileInputStream(file);
			// FlushedInputStream makes skip go the full distance, which BitmapFactory needs when
			// it skips over parts of the stream.
			Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in));
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap getContactPhoto(String photoId) {
		// Looks up the Data row with this _ID and reads its Photo.PHOTO blob. A missing row or an
		// empty blob gives null.
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, ContactsContract.Data._ID + "=?",
				new String[] { photoId }, null);
		Bitmap bitmap = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				byte[] bytes = cursor.getBlob(0);
				if (bytes != null) {
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
			}
			cursor.close();
		}
		return bitmap;
	}

	/**
	 * Empties both the memory map and the files in the cache folder. The images folder itself
	 * stays in place for later downloads.
	 */
	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
