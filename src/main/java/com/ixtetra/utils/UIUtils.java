package com.ixtetra.utils;

import android.graphics.BitmapFactory;

/**
 * Helpers for the user interface.
 */
public class UIUtils {

	/**
	 * Returns the largest power of two that, used as inSampleSize, keeps both sides of the image
	 * read into options at least as large as the requested ones.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while ((options.outWidth / (inSampleSize * 2)) >= reqWidth && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
