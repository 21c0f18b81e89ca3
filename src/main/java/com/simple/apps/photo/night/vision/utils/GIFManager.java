/*
 * Draws a bitmap onto an Android Canvas in one of several placement modes, and holds constant
 * values that callers pass as mode, color, delay, rotation, speed, zoom and scroll settings. The
 * drawBackground overloads fill the whole canvas with a color and then call drawImage. The shorter
 * drawImage overloads fill in zero offsets, default zoom and no rotation, and all of them reach
 * the seven-argument drawImage. That method builds a new Matrix and Paint on each call, so no
 * state is kept between calls.
 */
package com.simple.apps.photo.night.vision.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class GIFManager {

    public static class Color {

        public static final int DEFAULT = android.graphics.Color.BLACK;
    }

    public static class Scale {

        /**
         * Shares a case with CENTER in drawImage, so both draw the bitmap centered at the zoom
         * factor.
         */
        public static final int DEFAULT = 0;

        public static final int FIT_TO_WIDTH = 1;

        public static final int FIT_TO_HEIGHT = 2;

        public static final int FIT_TO_AUTO = 3;

        public static final int FULLSCREEN = 4;

        public static final int CENTER = 5;

        public static final int CENTER_CROP = 6;

        /**
         * Repeats the bitmap in a grid from the top-left corner, with no scaling, zoom or offset.
         */
        public static final int TILE = 7;
    }

    public static class Delay {

        public static final long DEFAULT = 1000;

        public static final long SEC_3 = 3000;

        public static final long SEC_5 = 5000;

        public static final long SEC_10 = 10000;

        public static final long SEC_30 = 30000;

        public static final long SEC_60 = 60000;
    }

    public static class Rotate {

        /**
         * The fit modes in drawImage swap the bitmap's width and height only when rotate equals
         * exactly 90 or 270.
         */
        public static final int DEFAULT = 0;

        public static final int ROTATE_90 = 90;

        public static final int ROTATE_180 = 180;

        public static final int ROTATE_270 = 270;
    }

    public static class Speed {

        public static final float DEFAULT = 1.0f;

        public static final float FAST = 0.5f;
        public static final float FASTEST = 0.25f;// == 1.0f / 4

        public static final float SLOW = 2.0f;
        public static final float SLOWEST = 4.0f;// == 4.0f / 1
    }

    public static class Zoom {

        /**
         * Used as the scale ratio in the centered and unmatched modes, where 1.0 draws the bitmap
         * at its own pixel size.
         */
        public static final float DEFAULT = 1.0f;

        public static final float INTERVAL = 0.25f;
    }

    public static class Scroll {

        public static final boolean DEFAULT = false;
    }

    public static void drawBackground(Canvas canvas, Bitmap bitmap, final int scale) {
        // Black is the fill color when the caller gives none.
        drawBackground(canvas, bitmap, scale, Color.DEFAULT);
    }

    public static void drawBackground(Canvas canvas, Bitmap bitmap, final int scale, final int color) {
        drawBackground(canvas, bitmap, scale, color, 0, 0);
    }

    public static void drawBackground(final Canvas canvas, final Bitmap bitmap,
                                      final int scale, final int color, final float offsetX, final float offsetY) {
        // Fills the canvas first, so any area the scaled image does not cover shows this color.
        canvas.drawColor(color);
        drawImage(canvas, bitmap, scale, offsetX, offsetY);
    }

    public static void drawImage(Canvas canvas, Bitmap bitmap, final int scale) {
        drawImage(canvas, bitmap, scale, 0, 0);
    }

    /**
     * Zoom only changes the result for DEFAULT, CENTER and scale values with no case of their own;
     * the fit, crop and tile modes work out their own ratios.
     */
    public static void drawImage(Canvas canvas, Bitmap bitmap, final int scale, final float zoom) {
        drawImage(canvas, bitmap, scale, 0, 0, zoom, 0);
    }

    public static void drawImage(Canvas canvas, Bitmap bitmap,
                                 final int scale, final float offsetX, final float offsetY) {
        drawImage(canvas, bitmap, scale, offsetX, offsetY, Zoom.DEFAULT, Rotate.DEFAULT);
    }

    public static void drawImage(Canvas canvas, Bitmap bitmap,
                                 final int scale, final float offsetX, final float offsetY,
                                 final float zoom, final float rotate) {
        // A null canvas or bitmap draws nothing and raises no error.
        if ((canvas == null) || (bitmap == null)) return;

        float x;
        float y;
        final Matrix matrix = new Matrix();
        // The pivot is the center of the unscaled bitmap. Because each post call composes after
        // the last, the rotation happens before the scale and the translation below.
        matrix.postRotate(rotate, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);// 抗锯齿（边缘更清晰）
        float scale_ratio;// 对图片进行缩放/拉伸时的缩放比例

        switch (scale) {
            case Scale.FIT_TO_WIDTH:
                scale_ratio = (float) canvas.getWidth() / bitmap.getWidth();
                // After a quarter turn the bitmap's height spans the canvas width. For example, a
                // 400x200 bitmap on an 800-wide canvas gives a ratio of 800/200 = 4.
                if ((rotate == 90) || (rotate == 270))
                    scale_ratio = (float) canvas.getWidth() / bitmap.getHeight();
                // Centers the scaled but unrotated size. Adding 0.5 before the int cast rounds
                // positive values to the nearest pixel. For example, a 1080x1920 canvas and a
                // 500x400 bitmap at ratio 2.16 give y = (1920 - 864) * 0.5 + 0.5 = 528.5, which
                // becomes 528.
                x = (int) ((canvas.getWidth() - bitmap.getWidth() * scale_ratio) * 0.5f + 0.5f);
                y = (int) ((canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + 0.5f);
                matrix.postScale(scale_ratio, scale_ratio);
                matrix.postTranslate(x + offsetX, y + offsetY);
                canvas.drawBitmap(bitmap, matrix, paint);
                break;

            case Scale.FIT_TO_HEIGHT:
                scale_ratio = (float) canvas.getHeight() / bitmap.getHeight();
                if ((rotate == 90) || (rotate == 270))
                    scale_ratio = (float) canvas.getHeight() / bitmap.getWidth();
                x = (int) ((canvas.getWidth() - bitmap.getWidth() * scale_ratio) * 0.5f + 0.5f);
                y = (int) ((canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + 0.5f);
                matrix.postScale(scale_ratio, scale_ratio);
                matrix.postTranslate(x + offsetX, y + offsetY);
                canvas.drawBitmap(bitmap, matrix, paint);
                break;

            case Scale.FIT_TO_AUTO:
                // The larger ratio makes the image cover both axes and overflow on one. With a
                // 1080x1920 canvas and a 500x400 bitmap this picks 4.8, so the width is 2400 and x
                // = -659.5, which truncates to -659.
                scale_ratio = Math.max((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
                if ((rotate == 90) || (rotate == 270))
                    scale_ratio = Math.max((float) canvas.getWidth() / bitmap.getHeight(), (float) canvas.getHeight() / bitmap.getWidth());
                x = (int) ((canvas.getWidth() - bitmap.getWidth() * scale_ratio) * 0.5f + 0.5f);
                y = (int) ((canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + 0.5f);
                matrix.postScale(scale_ratio, scale_ratio);
                matrix.postTranslate(x + offsetX, y + offsetY);
                canvas.drawBitmap(bitmap, matrix, paint);
                break;

            case Scale.FULLSCREEN:
                // Separate x and y ratios stretch the bitmap to the canvas on each axis, so the
                // aspect ratio is not kept.
                float scale_ratio_x = (float) canvas.getWidth() / bitmap.getWidth();
                scale_ratio = (float) canvas.getHeight() / bitmap.getHeight();
                if ((rotate == 90) || (rotate == 270)) {
                    scale_ratio_x = (float) canvas.getWidth() / bitmap.getHeight();
                    scale_ratio = (float) canvas.getHeight() / bitmap.getWidth();
                }
                x = (int) ((canvas.getWidth() - bitmap.getWidth() * scale_ratio_x) * 0.5f + 0.5f);
                y = (int) ((canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + 0.5f);
                matrix.postScale(scale_ratio_x, scale_ratio);
                matrix.postTranslate(x + offsetX, y + offsetY);
                canvas.drawBitmap(bitmap, matrix, paint);
                break;

            case Scale.CENTER_CROP:
                // Cross-multiplying compares the two aspect ratios without division. When the
                // bitmap is relatively wider, its height fills the canvas and the extra width is
                // cut evenly from both sides. For example, a 400x200 bitmap on a 300x300 canvas
                // gives a ratio of 1.5 and x = (300 - 600) * 0.5 = -150. The rotate value is not
                // used in choosing this ratio.
                if (bitmap.getWidth() * canvas.getHeight() > canvas.getWidth() * bitmap.getHeight()) {
                    scale_ratio = (float) canvas.getHeight() / bitmap.getHeight();
                    x = (canvas.getWidth() - bitmap.getWidth() * scale_ratio) * 0.5f + offsetX;
                    y = offsetY;
                } else {
                    scale_ratio = (float) canvas.getWidth() / bitmap.getWidth();
                    x = offsetX;
                    y = (canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + offsetY;
                }
                matrix.postScale(scale_ratio, scale_ratio);
                matrix.postTranslate((int) (x + 0.5f), (int) (y + 0.5f));// x, y 取左上角整数
                canvas.drawBitmap(bitmap, matrix, paint);
                break;

            case Scale.DEFAULT:
            case Scale.CENTER:
                // Here the zoom factor is used directly as the scale ratio.
                scale_ratio = zoom;
                x = (int) ((canvas.getWidth() - bitmap.getWidth() * scale_ratio) * 0.5f + 0.5f);
                y = (int) ((canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + 0.5f);
                matrix.postScale(scale_ratio, scale_ratio);
                matrix.postTranslate(x + offsetX, y + offsetY);
                canvas.drawBitmap(bitmap, matrix, paint);
                break;

            case Scale.TILE:
                // Integer division plus one adds a partial tile to cover the remainder. For
                // example, a 1080-wide canvas and a 500-wide bitmap give 3 columns covering 1500
                // pixels.
                final int nX = canvas.getWidth() / bitmap.getWidth() + 1;
                final int nY = canvas.getHeight() / bitmap.getHeight() + 1;
                for (int i = 0; i < nY; ++i)
                    for (int j = 0; j < nX; ++j) {
                        // Each tile is placed from the untranslated matrix, so offsets do not add up.
                        final Matrix tile = new Matrix(matrix);
                        tile.postTranslate(bitmap.getWidth() * j, bitmap.getHeight() * i);
                        canvas.drawBitmap(bitmap, tile, paint);
                    }
                break;

            default:
                // Applies to any scale value not listed above. The image is drawn at the zoom
                // factor, pinned to the left edge plus offsetX, and centered vertically.
                scale_ratio = zoom;
                x = 0;
                y = (int) ((canvas.getHeight() - bitmap.getHeight() * scale_ratio) * 0.5f + 0.5f);
                matrix.postScale(scale_ratio, scale_ratio);
                matrix.postTranslate(x + offsetX, y + offsetY);
                canvas.drawBitmap(bitmap, matrix, paint);
        }
    }
}
