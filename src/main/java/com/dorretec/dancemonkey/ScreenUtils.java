/*
 * Reads the track grid's settings from resources: an adaptive flag, and a reference width
 * converted to whole pixels for the current screen.
 */
package com.dorretec.dancemonkey;

import android.content.Context;

/**
 * The grid settings in the app's resources.
 */
final class ScreenUtils {
	private ScreenUtils() {
	}

	static boolean isAdaptive(Context context) {
		return context.getResources().getBoolean(R.bool.adaptive_grid);
	}

	/**
	 * The width, in pixels, that the grid's starting column count divides into its ideal columns.
	 */
	static int getReferenceWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
	}
}
