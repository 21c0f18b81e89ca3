package com.simple.apps.photo.night.vision.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes the first frame of a GIF.
 */
public class GIFDecoder {

    public GIFDecoder(Context context) {
    }

    public Bitmap getBitmap(InputStream is) {
        // The platform decoder returns a GIF's first frame; the stream is closed afterwards.
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
