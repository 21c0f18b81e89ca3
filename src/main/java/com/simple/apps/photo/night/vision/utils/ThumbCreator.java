/*
 * A worker thread builds thumbnails for the image files in a list and hands each one to a Handler.
 * createNewThumbnail must be called before start, because run reads the list and the handler it
 * sets. Each file with an image extension is decoded through ImageUtil and scaled to exactly width
 * by height. The result is stored by path in a static map shared by all instances, then posted to
 * the handler's thread as a message. setCancelThumbnails(true) makes the loop stop before the next
 * file and resets the flag.
 */
package com.simple.apps.photo.night.vision.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 影像サムネイルを作成する
 *
 */
public class ThumbCreator extends Thread {
    private int width;
    private int height;
    private volatile boolean stop = false;
    private ArrayList<String> fileList;
    private SoftReference<Bitmap> thumb;
    private Handler handler;
    /**
     * Shared by every instance and created by the first constructor call. Nothing here removes
     * entries, and a value may be null when a decode failed.
     */
    private static Map<String, Bitmap> cacheMap;

    public ThumbCreator(int width, int height){
        super();
        this.width = width;
        this.height = height;
        if(cacheMap == null){
            cacheMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        }
    }

    public void createNewThumbnail(ArrayList<String> list, Handler handler){
        this.fileList = list;
        this.handler = handler;
    }

    private boolean isImageFile(String fileName){
        // Takes the text after the last dot; a name with no dot is compared whole and so is not
        // treated as an image.
        String ext = fileName.substring( fileName.lastIndexOf(".") + 1);
        return (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
                || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("tif"));
    }

    public Bitmap getCachedBitmap(String filePath){
        return cacheMap.get(filePath);
    }

    public void setCancelThumbnails(boolean stop){
        this.stop = stop;
    }

    @Override
    public void run() {
        for(int i = 0; i < fileList.size(); i++){

            // Checked once per file, so a file already being decoded finishes before the cancel
            // takes effect.
            if(stop){
                fileList = null;
                stop = false;
                return;
            }

            File file = new File(fileList.get(i));

            // 画像ファイルのみ
            if(isImageFile(file.getName())){

                try {
                    // ファイルサイズ（KB）
                    long size = file.length() / 1024;
                    if(size > 0 || size < 5000) {
                        thumb = new SoftReference<>(Bitmap.createScaledBitmap
                                (ImageUtil.decodeSampledBitmapFromPath(file.getPath(),
                                        width, height), width, height, false));
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    // On a decode failure the map entry and the message still go out, carrying a
                    // null bitmap.
                    thumb = new SoftReference<>(null);
                }

                cacheMap.put(file.getPath(), thumb.get());
                // Taken now, since the worker moves on to the next file before the post runs.
                final Bitmap bitmap = thumb.get();

                // The runnable runs on the handler's thread and sends a message whose obj is this
                // file's bitmap, possibly null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = handler.obtainMessage();
                        msg.obj = bitmap;
                        msg.sendToTarget();
                    }
                });
            }
        }
    }

}
