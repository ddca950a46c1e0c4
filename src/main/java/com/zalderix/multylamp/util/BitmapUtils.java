package com.zalderix.multylamp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scaling and loading of pictures.
 */
public class BitmapUtils {

    /**
     * Scales the bitmap to fit inside width x height, keeping its aspect ratio.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }

    /**
     * Scales the bitmap to exactly width x height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Null when the file is missing or not a picture.
     */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
