/*
 * Converts dp values to pixels and screen dpi to pixels per metre, using display metrics read once
 * at construction.
 */
package se.galdevik.link.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenScale {

	private DisplayMetrics metrics;
	
	public ScreenScale(Context context) {
		Resources resources = context.getResources();
		metrics = resources.getDisplayMetrics();
	}

	public int scale(int dp) {
		// Adding 0.5 rounds to the nearest pixel, so 3 dp at density 1.5 gives 4.5 + 0.5, which
		// truncates to 5.
		return (int) (dp * metrics.density + 0.5f);
	}

	public float scaleFloat(float dp) {
		return dp * metrics.density;
	}

	public int pixelsPerMeterX() {
		return (int) (metrics.xdpi / 0.0254);
	}

	public int pixelsPerMeterY() {
		return (int) (metrics.ydpi / 0.0254);
	}
	
}
