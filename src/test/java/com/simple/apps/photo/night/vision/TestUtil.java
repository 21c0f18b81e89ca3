package com.simple.apps.photo.night.vision;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.simple.apps.photo.night.vision.activity.MainActivity;
import com.simple.apps.photo.night.vision.adapter.ViewPagerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Shared steps of the tests: images on the device, the main screen, waiting for its threads. */
public class TestUtil {
    /** A 1 x 1 white GIF. */
    public static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=", Base64.DEFAULT);

    public static File image(String name, int width, int height, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        if (name.endsWith(".gif")) {
            out.write(GIF);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        out.close();
        return file;
    }

    static File dark(String name) throws Exception {
        return image(name, 40, 30, Color.rgb(40, 40, 40));
    }

    /** The main screen as the launcher starts it, with the notice agreed and storage granted. */
    public static ActivityController<MainActivity> controller() throws Exception {
        // FileProvider keeps its roots for the life of the process, while Robolectric gives each
        // test a new external storage folder.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("agree", "Y").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The main screen, past the start's own launches (the ad screen). */
    public static MainActivity launch() throws Exception {
        MainActivity activity = controller().get();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The main screen showing the files, picked in the multi-photo selector. */
    static MainActivity loaded(File... files) throws Exception {
        MainActivity activity = launch();
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        click(activity, R.id.btnMulti);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putStringArrayListExtra("KEY_MULTI_IMAGES", paths));
        shadowOf(activity).getNextStartedActivity();
        waitFor(() -> adapter(activity).cacheFactory.getBitmapFromCache("0") != null);
        return activity;
    }

    static ViewPagerAdapter adapter(Activity activity) {
        return (ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.ViewPager)).getAdapter();
    }

    /** The size label of the shown page. */
    static String sizeLabel(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.ViewPager);
        View page = pager.getChildAt(pager.getCurrentItem());
        return ((TextView) page.findViewById(R.id.txtSize)).getText().toString();
    }

    static Bitmap cached(Activity activity, String key) {
        return adapter(activity).cacheFactory.getBitmapFromCache(key);
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** Presses a button of the latest dialog, as the user does. */
    public static void press(int which) {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an entry of the latest dialog's list. */
    static void choose(int index) {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
