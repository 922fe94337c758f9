package se.galdevik.link.util;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

import se.galdevik.link.R;

/**
 * Class for handling colors in the context of labels.
 *
 */
public class ColorUtil {

    private Context context;

    public ColorUtil(Context context) {
        this.context = context;
    }

    /**
     * Unreadable entries come back as 0. The typed array is recycled even if reading throws.
     */
    public List<Integer> getColors() {
        TypedArray typedArray = context.getResources().obtainTypedArray(R.array.labelsColorPicker);
        if (typedArray == null) {
            return new ArrayList<>();
        }
        List<Integer> colorsList = new ArrayList<>(typedArray.length());
        try {
            for (int i = 0; i < typedArray.length(); i++) {
                colorsList.add(typedArray.getColor(i, 0));
            }
        } finally {
            typedArray.recycle();
        }
        return colorsList;
    }

    /**
     * Interpolates each 8-bit channel of the color between the start and end color.
     *
     * @param startColor color at fraction 0
     * @param endColor color at fraction 1
     * @param fraction interpolation fraction
     * @return the interpolated color
     */
    public static int getInterpolatedColor(final int startColor, final int endColor, final float fraction) {

        // Byte indexes 0-3 cover blue, green, red and alpha of an ARGB int. Example: 0xFF000000 to
        // 0xFFFFFFFF at 0.5 gives 0xFF7F7F7F, since 255*0.5 = 127.5 truncates to 127.
        return getAnimatedColorForMask(startColor, endColor, fraction, 0) |
                getAnimatedColorForMask(startColor, endColor, fraction, 1) |
                getAnimatedColorForMask(startColor, endColor, fraction, 2) |
                getAnimatedColorForMask(startColor, endColor, fraction, 3);
    }

    private static int getAnimatedColorForMask(final int startColor, final int endColor, final float interpolation, final int mask_index) {
        final int mask = 255;
        // Masking after the shift strips the sign bits an arithmetic shift brings in when alpha is
        // at least 0x80.
        final int start = (startColor >> (mask_index * 8)) & mask;
        final int end = (endColor >> (mask_index * 8)) & mask;
        // The clamp keeps the result within one byte, so it cannot spill into the neighbouring
        // channel.
        final int newColor = Math.max(0, Math.min(mask, (int) ((end - start) * interpolation + start)));
        return newColor << (mask_index * 8);
    }

}
