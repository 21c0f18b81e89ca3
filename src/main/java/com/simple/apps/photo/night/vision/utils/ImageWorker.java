/*
 * Resolves the uri in a result intent to a readable local path on a new background thread, then
 * posts the answer to the listener on the UI thread; the bitmap argument passed is always null.
 * The steps try, in order, a web link, a file uri, the media store's DATA column, and lastly a
 * copy of the content stream into outDir or the temporary folder. Each call to execute starts
 * another thread, and any exception becomes a null path instead of reaching the caller.
 */
package com.simple.apps.photo.night.vision.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Turns a picked image uri into a local file path off the UI thread, then calls back on the UI
 * thread. An http(s) uri comes back as the link itself; a failure gives a null path.
 */
public class ImageWorker {

    public interface OnImageWorkerListener {
        void OnProcessDone(Bitmap bmp, String outPath);
    }

    private Activity activity;
    private File outDir;
    /**
     * Only used in the copied file's name, which tells apart copies made for different requests.
     */
    private int requestCode;
    private Intent data;
    private OnImageWorkerListener listener;

    /**
     * @param outDir where content without a local file is copied; null means the temporary dir
     */
    public ImageWorker(Activity activity, File outDir, int requestCode, Intent data, OnImageWorkerListener listener) {
        this.activity = activity;
        this.outDir = outDir;
        this.requestCode = requestCode;
        this.data = data;
        this.listener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    // A null data intent or a null uri throws here and is caught, so the listener
                    // receives null.
                    path = getLocalPath(data.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String outPath = path;
                // The listener is called on the UI thread even after a failure, so it has to
                // handle a null path.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnProcessDone(null, outPath);
                    }
                });
            }
        }).start();
    }

    private String getLocalPath(Uri uri) throws Exception {
        String scheme = uri.getScheme();
        // Web links are returned as they are, without being downloaded.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            // A file uri that cannot be read gives null at once, without trying the copy.
            return new File(uri.getPath()).canRead() ? uri.getPath() : null;
        }

        // A gallery's content uri may name its file; a document provider's has none.
        try {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        if (path != null && new File(path).canRead()) {
                            return path;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A provider that rejects the DATA column throws; that is logged, and the stream copy
            // below is tried instead.
            e.printStackTrace();
        }

        // A missing document throws FileNotFoundException, which execute catches and turns into a
        // null path.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        File dir = (outDir != null) ? outDir : CommonUtils.getTemporaryDir(activity);
        // Request code 5 at millisecond t with a png source gives image_5_t.png.
        File outFile = new File(dir, String.format(Locale.US, "image_%d_%d.%s", requestCode, System.currentTimeMillis(), CommonUtils.getMimeType(activity, uri)));
        FileOutputStream out = new FileOutputStream(outFile);
        try {
            // The whole content is held in memory, and streamToBytes closes in.
            out.write(CommonUtils.streamToBytes(in));
        } finally {
            out.close();
        }
        return outFile.getPath();
    }
}
