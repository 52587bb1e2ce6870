/*
 * Reads the configuration's smallest screen width and converts it from dp to pixels.
 */
package com.pelbetra.hananattaki;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The grid width that the activity's columns are made for: the screen's smallest width, so that
 * a wider window (landscape, a tablet) gets more columns of about the same width.
 */
public final class DisplayHelper {

	private DisplayHelper() {
	}

	public static boolean hasGridWidth(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;
	}

	// in pixels
	public static int getGridWidth(Context context) {
		// Example: 360 dp at density 2.0 gives 720 px; call hasGridWidth first, as an undefined
		// width gives no usable size.
		return Math.round(context.getResources().getConfiguration().smallestScreenWidthDp
				* context.getResources().getDisplayMetrics().density);
	}
}
