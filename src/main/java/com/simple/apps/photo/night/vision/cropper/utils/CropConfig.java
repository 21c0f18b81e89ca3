package com.simple.apps.photo.night.vision.cropper.utils;

import android.app.Activity;
import android.net.Uri;

/**
 * Settings of one crop. The constructor only keeps the activity, since it may run before the
 * activity is attached.
 */
public class CropConfig {
    public Activity activity;
    /** 0, 0 is a free crop. */
    public int aspectX;
    public int aspectY;
    /** Where the crop app writes its result; set by CropUtils when the intent is built. */
    public Uri uri;

    public CropConfig(Activity activity) {
        this.activity = activity;
    }
}
