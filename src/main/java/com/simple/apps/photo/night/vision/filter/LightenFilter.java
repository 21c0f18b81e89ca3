package com.simple.apps.photo.night.vision.filter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Brightens an image by screening it with itself: each channel c becomes 255 - (255 - c)^2 / 255,
 * which lifts the shadows most and keeps white white.
 */
public class LightenFilter {

    public Bitmap fastLighten(Context context, Bitmap src) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            table[c] = 255 - (255 - c) * (255 - c) / 255;
        }
        return FilterUtils.mapChannels(src, table, table, table);
    }
}
