package com.simple.apps.photo.night.vision.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

class FilterUtils {

    interface PixelFunction {
        int apply(int pixel);
    }

    /**
     * A new bitmap of the same size with each pixel passed through the function; the source is
     * left as it was.
     */
    static Bitmap map(Bitmap src, PixelFunction function) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = function.apply(pixels[i]);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Looks each channel up in its table. */
    static Bitmap mapChannels(Bitmap src, final int[] red, final int[] green, final int[] blue) {
        return map(src, new PixelFunction() {
            @Override
            public int apply(int p) {
                return Color.argb(Color.alpha(p), red[Color.red(p)], green[Color.green(p)], blue[Color.blue(p)]);
            }
        });
    }
}
