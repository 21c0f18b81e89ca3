package com.simple.apps.photo.night.vision.utils;

import android.util.Log;

/**
 * Log helpers; a null message is logged as "null" instead of throwing.
 */
public class Logs {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
