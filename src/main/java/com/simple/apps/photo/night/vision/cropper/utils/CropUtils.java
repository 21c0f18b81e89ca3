package com.simple.apps.photo.night.vision.cropper.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.simple.apps.photo.night.vision.utils.CommonUtils;

import java.io.File;
import java.util.Locale;

/**
 * Builds the intents that hand a crop to the device's crop app; they are started for result with
 * request code 312. The result is written to the config's uri.
 */
public class CropUtils {

    public static final int REQUEST_CROP = 312;

    /** Picks an image from the gallery and crops it. */
    public static Intent buildCropFromGalleryIntent(Activity activity, CropConfig config) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return putCropExtras(activity, intent, config, "gallery");
    }

    /** Crops the image file at path. */
    public static Intent buildCropFromFileIntent(Activity activity, String path, CropConfig config) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(CommonUtils.getProviderUri(activity, new File(path)), "image/*");
        return putCropExtras(activity, intent, config, new File(path).getName().replaceAll("\\.[^.]*$", ""));
    }

    private static Intent putCropExtras(Activity activity, Intent intent, CropConfig config, String name) {
        File out = new File(CommonUtils.getTemporaryDir(activity), String.format(Locale.US, "%s_out_%d.jpg", name, System.currentTimeMillis()));
        config.uri = CommonUtils.getProviderUri(activity, out);
        if (activity instanceof BaseImageCropActivity) {
            ((BaseImageCropActivity) activity).startedCrop = config;
        }
        intent.putExtra("crop", "true");
        if (config.aspectX > 0 && config.aspectY > 0) {
            intent.putExtra("aspectX", config.aspectX);
            intent.putExtra("aspectY", config.aspectY);
        }
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, config.uri);
        intent.putExtra("outputFormat", "JPEG");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
