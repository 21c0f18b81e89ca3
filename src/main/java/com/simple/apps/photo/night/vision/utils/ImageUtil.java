/*
 * Bitmap helpers: a memory-saving sampled decode from a file, rotation by the file's EXIF
 * orientation, rotation by degrees, and a mutable copy. The rotations build a new bitmap and leave
 * the input untouched, and null input gives null.
 */
package com.simple.apps.photo.night.vision.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.media.ExifInterface;

import java.io.IOException;

public class ImageUtil {

    /**
     * Decodes the file with the largest power-of-two sample size that keeps it at least
     * reqWidth x reqHeight, so it fits the size without a full-resolution decode.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
        // filled in.
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        // Doubles for as long as halving again still meets both sizes. For 4000x3000 with a
        // request of 1000x700 it goes to 2 (2000x1500), then 4 (1000x750), and stops since 500 <
        // 1000, so the decode is 1000x750.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the bitmap by the file's EXIF orientation; without one it comes back unchanged.
     */
    public static Bitmap autoRotatedBitmap(Context context, String path, Bitmap bitmap) {
        int degrees = 0;
        try {
            // A missing tag reads as normal, and flipped or transposed orientations also leave
            // degrees at 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees == 0 ? bitmap : getRotatedBitmap(bitmap, degrees);
    }

    public static Bitmap copyBitmap(Context context, Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter=true smooths the result; at 90 and 270 degrees the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
