package com.simple.apps.photo.night.vision.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Night-vision look: the brightness of each pixel is lifted by scale towards white, multiplied by
 * _scale, and drawn in green.
 */
public class NightVisionFilter {
    private float scale;
    private float _scale;

    public NightVisionFilter(float scale, float _scale) {
        this.scale = scale;
        this._scale = _scale;
    }

    public Bitmap process(Context context, Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float luma = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
            int green = Math.min(255, (int) ((luma + (255 - luma) * scale) * _scale));
            pixels[i] = Color.argb(Color.alpha(p), green / 5, green, green / 5);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
