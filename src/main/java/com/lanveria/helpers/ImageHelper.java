/*
 * Converts dp to pixels by multiplying by the display density.
 */
package com.lanveria.helpers;

import android.content.Context;

public class ImageHelper {

	public static float convertDpToPixel(float dp, Context ctx) {
		return dp * ctx.getResources().getDisplayMetrics().density;
	}
}
