/*
 * Asks the system media scanner to index one file, and removes media-provider rows for given
 * video, audio or image paths. The constructor stores the context, path and MIME type and connects
 * at once. When the scanner service connects, the callback broadcasts a scan intent for the path
 * and also asks the connection to scan it. When the scan completes, the connection is closed and
 * the context dropped. The static delete methods do not use the connection: each runs one
 * content-resolver delete per path, matching the DATA column exactly.
 */
package com.simple.apps.photo.night.vision.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * SDカードのコンテントプロバイダーを更新する　
 *
 */
public class MediaScanUtils implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConnection;
    private String mPath;
    private String mMimeType;
    private Context mContext;

    public MediaScanUtils(Context context, String filePath, String mimes) {

        // コンテキスト
        mContext = context;

        // ファイルパス
        mPath = filePath;

        mMimeType = mimes;

        // The connection gets the application context, and this object is its client, so it
        // receives both the connect and the scan-complete callbacks.
        mConnection = new MediaScannerConnection(context.getApplicationContext(),this);

        mConnection.connect();
    }
     //接続後に呼ばれるメソット
    @Override
    public void onMediaScannerConnected() {
        Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + mPath));
        mContext.sendBroadcast(intent);
        // scanFile needs a live connection, which is why it is called here rather than in the
        // constructor.
        mConnection.scanFile(mPath, mMimeType);
    }

    //スキャン完了時に呼ばれるメソット
    @Override
    public void onScanCompleted(String path, Uri uri) {
        mConnection.disconnect();
        // After this the context is null, so this object cannot be reused for another scan.
        mContext = null;
    }

    public static void deleteVideoScan(Context context, String[] filePaths){
        // Each path is a bound argument matched exactly against DATA; an empty array deletes
        // nothing.
        for (int i = 0; i < filePaths.length; i++) {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + "=?", new String[]{filePaths[i]});

        }
    }

    public static void deleteAudioScan(Context context, String[] filePaths){
        for (int i = 0; i < filePaths.length; i++) {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{filePaths[i]});

        }
    }

    public static void deleteImageScan(Context context, String[] filePaths){
        for (int i = 0; i < filePaths.length; i++) {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{filePaths[i]});
        }
    }

}
