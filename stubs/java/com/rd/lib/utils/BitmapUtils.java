// Stand-in for the maker's utility library (com.rd.lib.utils), which no registry serves:
// only the members this project calls.
package com.rd.lib.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Scales the bitmap to cover width x height and crops the centre, for another aspect ratio.
     */
    public static Bitmap getScaleBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int w = Math.round(width / scale), h = Math.round(height / scale);
        Bitmap crop = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        return getZoomBitmap(crop, width, height);
    }

    /**
     * Scales the bitmap to width x height.
     */
    public static Bitmap getZoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a JPEG of the given quality.
     */
    public static void saveBitmapToFile(Bitmap bitmap, int quality, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
