package com.simple.apps.photo.night.vision.filter;

import android.graphics.Bitmap;

/**
 * Per-channel gamma. Each argument is the channel's gamma in tenths (16 is 1.6), applied as
 * out = 255 * (in / 255) ^ (1 / gamma), so values above 10 brighten.
 */
public class GammaFilter {

    public Bitmap changeToGamma(Bitmap src, int red, int green, int blue) {
        return FilterUtils.mapChannels(src, gammaTable(red), gammaTable(green), gammaTable(blue));
    }

    private int[] gammaTable(int gamma) {
        int[] table = new int[256];
        for (int c = 0; c < 256; c++) {
            table[c] = Math.min(255, (int) (255 * Math.pow(c / 255.0, 10.0 / gamma) + 0.5));
        }
        return table;
    }
}
