package com.simple.apps.photo.night.vision.cropper.utils;

import android.content.Intent;
import android.net.Uri;

import com.simple.apps.photo.night.vision.activity.BaseActivity;

import java.io.IOException;

/**
 * Turns the crop app's answer to request code 312 into onImageCropped, onImageCanceled or
 * onImageFailed.
 */
public abstract class BaseImageCropActivity extends BaseActivity {

    /** The config of the crop that was started last; CropUtils sets it. */
    CropConfig startedCrop;

    public abstract CropConfig getCropConfig();

    /**
     * @param fromCamera true when the crop was of a new image (the screen's crop config), false
     *                   when it was of a page's file
     */
    public abstract void onImageCropped(Uri uri, boolean fromCamera);

    public abstract void onImageCanceled();

    public abstract void onImageFailed(String message);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CropUtils.REQUEST_CROP) {
            return;
        }
        if (resultCode != RESULT_OK) {
            onImageCanceled();
            return;
        }
        // The crop app writes to the output that the intent named.
        CropConfig config = (startedCrop != null) ? startedCrop : getCropConfig();
        try {
            getContentResolver().openInputStream(config.uri).close();
        } catch (IOException | RuntimeException e) {
            onImageFailed("The crop gave no image");
            return;
        }
        onImageCropped(config.uri, config == getCropConfig());
    }
}
