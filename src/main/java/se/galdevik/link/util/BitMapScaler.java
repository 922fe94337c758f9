/*
 * Background task that shrinks a bitmap to fit inside a maximum box, keeps its aspect ratio, and
 * writes it as a JPEG at the given path plus a .thumb suffix.
 */
package se.galdevik.link.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * AsyncTask for saving the full scan to a thumbnail.
 *
 */
public class BitMapScaler extends AsyncTask<Void, Void, Void> {

    private final Bitmap bitmap;
    private final int maxWidth;
    private final int maxHeight;
    private final String path;

    public BitMapScaler(Bitmap bitmap, int maxWidth, int maxHeight, String path) {
        this.bitmap = bitmap;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.path = path;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newHeight;
        int newWidth;
        float scaleNum;
        float scaleDen;

        // The smaller ratio is used so both sides fit: 2000x1000 into 400x400 gives 0.2 against
        // 0.4, so the result is 400x200.
        if (((float) maxWidth / width) < ((float) maxHeight / height)) {
            scaleNum = maxWidth;
            scaleDen = width;
        } else {
            scaleNum = maxHeight;
            scaleDen = height;
        }
        // The int cast truncates, so each side can come out up to one pixel short.
        newWidth = (int) (width *  (scaleNum / scaleDen));
        newHeight = (int) (height * (scaleNum / scaleDen));

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        FileUtil.saveJpeg(scaledBitmap, 90, path + ".thumb");

        return null;
    }
}
