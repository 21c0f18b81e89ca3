package com.simple.apps.photo.night.vision.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

class FilterUtils {

    /**
     * A new bitmap of the same size with each channel looked up in its table; the source is left
     * as it was.
     */
    static Bitmap mapChannels(Bitmap src, int[] red, int[] green, int[] blue) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = Color.argb(Color.alpha(p), red[Color.red(p)], green[Color.green(p)], blue[Color.blue(p)]);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
