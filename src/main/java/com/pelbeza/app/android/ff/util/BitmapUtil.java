package com.pelbeza.app.android.ff.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;

/**
 * Decodes photos at a size fit for upload and turns them upright.
 */
public class BitmapUtil {

	/** Longest side of a decoded photo, in pixels. */
	private static final int MAX_SIZE = 640;

	private BitmapUtil() {
	}

	/**
	 * Decodes the image file, scaled down by a power of two until its longest side is at most
	 * MAX_SIZE; null when the file is no image.
	 */
	public static Bitmap decodeResizedFile(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / scale > MAX_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public static Bitmap rotateImg(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
