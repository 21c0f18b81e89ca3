/*
 * Covers what happens at start and from the menu: the agreement and permission dialogs, the
 * network check, ads, the server notice, menu links and the back key. The notice server address
 * reaches the app through the "server.address" system property. withServer starts one NoticeServer
 * per test on a free port, points the property at it and launches the main screen. tearDown resets
 * the property and stops the server. Static or stored state set by a test, such as the ad-free
 * flag, is put back so later tests start clean.
 */
package com.simple.apps.photo.night.vision;

import static com.simple.apps.photo.night.vision.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.simple.apps.photo.night.vision.activity.AdActivity;
import com.simple.apps.photo.night.vision.activity.MainActivity;
import com.simple.apps.photo.night.vision.utils.AdmobUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Started at most once per test and reused by each withServer call.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Points the property at a loopback address no test server listens on, so a later test
        // without a server cannot reach this one.
        System.setProperty("server.address", "127.0.0.1:1");
        if (server != null) server.stop(0);
    }

    /**
     * Reads the message text view of the latest dialog, which must exist.
     */
    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static MainActivity fresh() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity withServer() throws Exception {
        // Port 0 lets the system pick a free port, and the replies come from the given properties
        // file.
        if (server == null) server = NoticeServer.start(0, "stubs/server/notices.properties");
        // The address is set before launching so the activity reads it at start.
        System.setProperty("server.address", "127.0.0.1:" + server.getAddress().getPort());
        MainActivity activity = launch();
        settle();
        return activity;
    }

    @Test
    public void firstResumeAsksForAgreementThenForPermissions() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.popup_msg_agree_msg), message());
        // Neutral opens the policy page in a viewer.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://policy.example/2?id=com.simple.apps.photo.night.vision", shadowOf(activity).getNextStartedActivity().getDataString());

        // The agreement has not been given, so resuming shows the dialog again, and negative
        // closes the app.
        controller.pause().resume();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        MainActivity second = fresh();
        press(AlertDialog.BUTTON_POSITIVE);
        // Agreeing stores "agree" = "Y" in the default preferences, and the permission request
        // follows.
        assertEquals("Y", PreferenceManager.getDefaultSharedPreferences(second).getString("agree", null));
        assertNotNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void aRefusalWithRationaleOffersTheSettings() throws Exception {
        // Pre-agreeing skips the agreement dialog, and the rationale flag makes a refusal lead to
        // the permission explanation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("agree", "Y").commit();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity activity = fresh();
        settle();
        assertEquals(activity.getString(R.string.popup_msg_permission), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Positive opens this app's system settings page for a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Request code 168 with one denied (-1) and one granted (0) result shows the dialog again,
        // and negative closes the app.
        activity.onRequestPermissionsResult(168, new String[]{"a", "b"}, new int[]{-1, 0});
        settle();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlineTheStartAsksForAFullAdAndResumeShowsABanner() throws Exception {
        MainActivity activity = controller().get();
        // Online, the first started activity is the full-screen AdActivity.
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        settle();
        android.view.ViewGroup container = activity.findViewById(R.id.container);
        // The banner is the last child added to the container.
        android.view.View banner = container.getChildAt(container.getChildCount() - 1);
        assertTrue(banner instanceof AdView && banner.isShown());
    }

    @Test
    public void offlineTheNetworkDialogClosesTheApp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        // With no networks and no active network info, the app treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = controller().get();
        assertEquals(activity.getString(R.string.popup_msg_network), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAdFreeInstallShowsNoAds() throws Exception {
        // adFree is a private static field set by reflection, so it must be restored in finally or
        // it would leak into later tests.
        java.lang.reflect.Field adFree = AdmobUtils.class.getDeclaredField("adFree");
        adFree.setAccessible(true);
        adFree.set(null, true);
        try {
            MainActivity activity = withServer();
            // Ad-free starts no ad activity and also shows no server notice.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull("no notice either", ShadowDialog.getLatestDialog());
        } finally {
            adFree.set(null, false);
        }
    }

    @Test
    public void adActivityShowsAnAdAtMostOnceAnHour() throws Exception {
        MobileAds.initialize(RuntimeEnvironment.getApplication(), "app");
        // Package name plus "_preferences" is the file PreferenceManager uses for default
        // preferences, so this is where AdActivity keeps destroyTime.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.simple.apps.photo.night.vision_preferences", 0);
        AdActivity first = Robolectric.buildActivity(AdActivity.class).setup().get();
        // The first AdActivity finishes at once and records a nonzero destroyTime.
        assertTrue(first.isFinishing());
        long recorded = prefs.getLong("destroyTime", 0);
        assertTrue(recorded > 0);

        // Moves the record back two hours (2 x 3600 x 1000 ms), past the one-hour limit.
        prefs.edit().putLong("destroyTime", recorded - 2 * 3600 * 1000).commit();
        AdActivity later = Robolectric.buildActivity(AdActivity.class).setup().get();
        settle();
        assertTrue(later.isFinishing());
        assertTrue(prefs.getLong("destroyTime", 0) >= recorded);
        // Past the hour, the activity starts another AdActivity, finishes, and keeps destroyTime
        // at or after the old value.
        assertEquals(AdActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServersNoticeLinkOpensUntilNever() throws Exception {
        MainActivity activity = withServer();
        assertEquals(activity.getString(R.string.popup_msg_translate), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Positive opens the notice link, whose last segment is the locale, en by default.
        assertEquals("http://notice.example/night-vision/en", shadowOf(activity).getNextStartedActivity().getDataString());

        // Dialogs are cleared before each run so getLatestDialog reflects only that run.
        ShadowDialog.reset();
        withServer();
        // Negative means never, so the third run shows no notice.
        press(AlertDialog.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        withServer();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "ja")
    public void anEmptyReplyShowsNothing() throws Exception {
        // Under the ja locale no dialog may appear.
        withServer();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanDevicesGetNoNoticeAndTheKoreanPolicy() throws Exception {
        MainActivity activity = withServer();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        // A Korean device gets policy link 1, while other locales get link 2.
        assertEquals("http://privacy.example/1?id=com.simple.apps.photo.night.vision", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuOpensSiblingAppsStorePagesAndPolicy() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_making);
        // The making entry opens a market link to the photo editor app.
        assertEquals("market://details?id=com.simple.apps.photo.editor", shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo resizer = new PackageInfo();
        resizer.packageName = "com.simple.apps.photo.resizer";
        resizer.applicationInfo = new android.content.pm.ApplicationInfo();
        resizer.applicationInfo.packageName = resizer.packageName;
        // Installs a fake resizer package and a launcher activity for it, so the resize entry can
        // start that app directly.
        shadowOf(activity.getPackageManager()).installPackage(resizer);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(resizer.packageName);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = resizer.packageName;
        info.activityInfo.name = "Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        shadowOf(activity).clickMenuItem(R.id.menu_resize);
        assertEquals(resizer.packageName, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(activity).clickMenuItem(R.id.menu_more_apps);
        assertEquals("http://play.google.com/store/search?q=pub:ExampleApps", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_privacy_policy);
        assertEquals("http://privacy.example/2?id=com.simple.apps.photo.night.vision", shadowOf(activity).getNextStartedActivity().getDataString());
        // Neither the gallery entry nor the init entry starts an activity here.
        shadowOf(activity).clickMenuItem(R.id.menu_gallery);
        shadowOf(activity).clickMenuItem(R.id.menu_init);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinASecondCloses() throws Exception {
        MainActivity activity = launch();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows the exit toast.
        assertEquals(activity.getString(R.string.toast_msg_exit), ShadowToast.getTextOfLatestToast());
        settle();
        // After settle, a press counts as a first one again, so it only warns.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse("a second apart only warns again", activity.isFinishing());
        // A press right after the last one closes the app.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
