/*
 * Static helpers used across the app: version checks, a scratch folder and FileProvider uris for
 * sharing files, an HTTP text download with a query-string builder, market, text and file-sharing
 * intents, image-type detection, display size and stream copying. downloadUrl and copyFile both
 * read through streamToBytes, which holds the whole stream in memory and closes it.
 */
package com.simple.apps.photo.night.vision.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CommonUtils {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLolliPop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The app's scratch folder on external storage, so its files can be shared through the
     * provider's "external_files" root.
     */
    public static File getTemporaryDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/temp");
        // Creates the folder and any missing parents; when it already exists this does nothing.
        dir.mkdirs();
        return dir;
    }

    public static Uri getProviderUri(Context context, File file) {
        // The authority is the package name plus ".provider", so it has to match the provider
        // declared for the app; a file outside the provider's roots makes getUriForFile throw
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static String mapToQueryString(HashMap<String, String> attrs) {
        // Null or empty input gives an empty string, so the result can always be appended to a
        // base URL.
        if (attrs == null || attrs.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : attrs.entrySet()) {
                // The first pair opens with ? and later pairs with &; {pkg=a.b, lang=en} gives
                // ?pkg=a.b&lang=en or the reverse, following HashMap iteration order.
                sb.append(sb.length() == 0 ? "?" : "&");
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String downloadUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting waits up to 5 s and each read up to 10 s; a timeout reaches the caller as an
        // IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            // The body is decoded as UTF-8 whatever the server declares; an HTTP error status
            // makes getInputStream throw.
            return new String(streamToBytes(conn.getInputStream()), "UTF-8");
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Opens the package's page in the market app, or the web store page when there is none.
     */
    public static void goMarket(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void sendMessage(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Shares the files as provider uris: one with ACTION_SEND, several with ACTION_SEND_MULTIPLE.
     */
    public static void sendMediaFile(Activity activity, String mimeType, String[] paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(getProviderUri(activity, new File(path)));
        }
        Intent intent;
        // Exactly one path sends a single EXTRA_STREAM uri; zero or several go as a list, so an
        // empty array still builds SEND_MULTIPLE.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        // Lets whichever app the user picks read the provider uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The image type as a file extension ("jpg", "png", "gif"): a file's from its name, a content
     * uri's from the resolver's type.
     */
    public static String getMimeType(Context context, Uri uri) {
        String ext = null;
        // Content uris carry no file name, so the subtype of the MIME type is used; image/png
        // gives png.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                ext = type.substring(type.lastIndexOf('/') + 1);
            }
        } else {
            // photo.JPEG gives JPEG here and jpg below; a name with no dot falls through to jpg.
            String name = uri.getLastPathSegment();
            if (name != null && name.lastIndexOf('.') >= 0) {
                ext = name.substring(name.lastIndexOf('.') + 1);
            }
        }
        // Both an unknown type and jpeg map to jpg, so the result is never null or empty.
        if (ext == null || ext.length() == 0 || "jpeg".equalsIgnoreCase(ext)) {
            return "jpg";
        }
        return ext.toLowerCase(Locale.US);
    }

    public static Point getDisplaySize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean copyFile(String src, String dst) {
        try {
            // streamToBytes closes this stream; the whole file is held in memory before anything
            // is written.
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            try {
                out.write(streamToBytes(in));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A read error ends the loop after logging the trace, and the bytes read up to then are
     * returned; the stream is closed in every case.
     */
    public static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return out.toByteArray();
    }
}
