package se.galdevik.link.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

public class UiUtils {

	private static final int DOUBLE_CLICK_DELAY = 1500;

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static void setLabelColorFilter(Drawable drawable, int color) {
		if (drawable != null) {
			drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Generate IDs for views not defined in XML, counting from 1
	 * (so they should never cause problems of getting an id of a non-dynamic element)
	 */
	public static int generateViewIds() {
		// Retries whenever another thread changed the counter between get and compareAndSet. The
		// value read is returned, so the first call returns 1.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Converts dp to pixels
	 * @param context The activity context or similar
	 * @param dp Dp to convert
	 * @return Converted number of pixels
	 */
	public static int dpToPixels(Context context, float dp) {
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dp,
				context.getResources().getDisplayMetrics()
		);
		// Truncates rather than rounds, e.g. 1.9 pixels becomes 1.
		return (int)px;
	}

	public static TransitionDrawable createTransitionDrawable(Context context, int res_a, int res_b) {
		Drawable[] drawables = new Drawable[2];
		drawables[0] = ContextCompat.getDrawable(context, res_a);
		drawables[1] = ContextCompat.getDrawable(context, res_b);
		TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
		// The first drawable fades out while the second fades in, instead of the second being
		// drawn over it.
		transitionDrawable.setCrossFadeEnabled(true);
		return transitionDrawable;
	}
}
