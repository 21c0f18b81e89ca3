package com.simple.apps.photo.night.vision.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Night-vision look: the brightness of each pixel is lifted by scale towards white, multiplied by
 * gain, and drawn in green.
 */
public class NightVisionFilter {
    private float scale;
    private float gain;

    public NightVisionFilter(float scale, float gain) {
        this.scale = scale;
        this.gain = gain;
    }

    public Bitmap process(Context context, Bitmap src) {
        return FilterUtils.map(src, new FilterUtils.PixelFunction() {
            @Override
            public int apply(int p) {
                float luma = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
                int green = Math.min(255, (int) ((luma + (255 - luma) * scale) * gain));
                return Color.argb(Color.alpha(p), green / 5, green, green / 5);
            }
        });
    }
}
