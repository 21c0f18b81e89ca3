/*
 * Robolectric tests for the parts that every screen shares: the common message handler, the exit
 * and lock-screen hooks, picking a storage tree, the wallpaper and notice prompts, the file-list
 * rows and thumbnails, GIF drawing and playback, and the storage, media-scan and unbind helpers.
 * Most tests start from TestUtil.launch(), which agrees the notice and grants storage before
 * setting up MainActivity. The tests then send messages or results to the screen. Before
 * asserting, they run the main looper with settle() or waitFor(), because the app posts its
 * dialogs, toasts and thread results through that looper. The GIF and thumbnail tests drive the
 * utility classes directly, without a screen.
 */
package com.simple.apps.photo.night.vision.activity;

import static com.simple.apps.photo.night.vision.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.simple.apps.photo.night.vision.LoadImagesTest;
import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.adapter.FileArrayAdapter;
import com.simple.apps.photo.night.vision.utils.GIFManager;
import com.simple.apps.photo.night.vision.utils.GIFThread;
import com.simple.apps.photo.night.vision.utils.MediaScanUtils;
import com.simple.apps.photo.night.vision.utils.StorageUtil;
import com.simple.apps.photo.night.vision.utils.ThumbCreator;
import com.simple.apps.photo.night.vision.utils.ViewUnbindHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, and the getPixel checks in the
 * file-list and GIF tests need them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedPartsTest {

    /** Records the lock-screen hooks in the order they run. */
    public static class HookActivity extends MainActivity {
        /**
         * The overrides only record the hook names and don't call super, so MainActivity's own
         * work for these hooks is skipped and only the order of the calls is checked.
         */
        final ArrayList<String> hooks = new ArrayList<>();

        @Override protected void onAutoReleaseLockScreen() { hooks.add("auto"); }
        @Override protected void onUserReleaseLockScreen() { hooks.add("user"); }
        @Override protected void onReleaseLockScreen() { hooks.add("release"); }
    }

    @Test
    public void theCommonHandlerServesDialogsProgressToastsListsAndCallbacks() throws Exception {
        MainActivity activity = launch();
        // The test never calls show() on this dialog, so building it is what makes it appear. It
        // comes through the handler, so settle() must run the looper before getLatestDialog() can
        // find it.
        new CommonActivity.SimpleDialog(activity.m_CommonHandler, "T", "M", "Go", "Stop", null, null);
        settle();
        assertEquals("M", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        AtomicInteger events = new AtomicInteger();
        // The listeners add 1 (cancel), 10 (dismiss) and 100 (the one passed to show), so each
        // listener's calls stay apart in the total; the expected 110 reads as no cancel, one
        // dismiss and one show-listener call.
        CommonActivity.SimpleProgress progress = new CommonActivity.SimpleProgress(activity.m_CommonHandler, "t", "m", true, true, d -> events.addAndGet(1));
        progress.setDismissListener(d -> events.addAndGet(10));
        progress.show(d -> events.addAndGet(100));
        settle();
        assertTrue(progress.isShowing());
        assertTrue(shadowOf(progress.getDialog()).isCancelable());
        assertEquals("t", shadowOf(progress.getDialog()).getTitle());
        // The cancel listener given to the constructor must be installed on the dialog itself, not
        // wrapped.
        assertSame(progress.getCancelListener(), shadowOf(progress.getDialog()).getOnCancelListener());
        // A second show() followed by a single hide() must still close the dialog and clear
        // m_ProcessDialog; show(null) adds nothing to the count.
        progress.show(null);
        progress.hide();
        settle();
        assertNull("a hide after a second show closes it", activity.m_ProcessDialog);
        assertEquals(110, events.get());

        // A TOAST message carries its text as obj.
        activity.m_CommonHandler.sendMessage(Message.obtain(activity.m_CommonHandler, CommonActivity.TOAST, "hello"));
        settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // The list is added into the screen's container so that a lookup by id 4242 can find it; a
        // list outside the view tree would not be found.
        ListView list = new ListView(activity);
        list.setId(4242);
        ((LinearLayout) activity.findViewById(R.id.container)).addView(list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a")));
        // NOTIFY_DATASET_CHANGED carries the target view id in arg1 and the adapter in obj, and
        // the assertion expects the adapter to end up on that list.
        activity.m_CommonHandler.sendMessage(Message.obtain(activity.m_CommonHandler, CommonActivity.NOTIFY_DATASET_CHANGED, 4242, 0, adapter));
        settle();
        assertSame(adapter, list.getAdapter());

        AtomicInteger handled = new AtomicInteger();
        // The obj of an ASYNC_HANDLER message is a callback that is handed the message itself, so
        // recording msg.what proves that this message reached it.
        activity.m_CommonHandler.sendMessage(Message.obtain(activity.m_CommonHandler, CommonActivity.ASYNC_HANDLER, (CommonActivity.AsyncHandler) msg -> handled.set(msg.what)));
        settle();
        assertEquals(CommonActivity.ASYNC_HANDLER, handled.get());
    }

    @Test
    public void twoExitToastsWithinThreeSecondsFinishAndExitAllFinishesEveryScreen() throws Exception {
        MainActivity slow = launch();
        for (int i = 0; i < 2; i++) {
            // Each settle() idles the main looper for 10 × 200 ms = 2 s of looper time. Two
            // settles after each message put the second EXIT_TOAST 4 s after the first, past the
            // three-second window, so it only toasts again.
            slow.m_CommonHandler.sendMessage(Message.obtain(slow.m_CommonHandler, CommonActivity.EXIT_TOAST, "again"));
            settle();
            settle();
        }
        assertEquals("again", ShadowToast.getTextOfLatestToast());
        assertFalse("four seconds apart only warns again", slow.isFinishing());

        MainActivity activity = launch();
        for (int i = 0; i < 2; i++) {
            // A single settle() per message leaves the two toasts 2 s apart, inside the window, so
            // the second one finishes the screen.
            activity.m_CommonHandler.sendMessage(Message.obtain(activity.m_CommonHandler, CommonActivity.EXIT_TOAST, "again"));
            settle();
        }
        assertTrue(activity.isFinishing());

        MainActivity one = launch(), two = launch();
        // This is a static call that is given no screen, yet both launched screens must be
        // finishing afterwards.
        CommonActivity.exitAllActivity();
        assertTrue(one.isFinishing() && two.isFinishing());
    }

    @Test
    public void lockScreenHooksRunInTheirOrder() throws Exception {
        // Without a locked keyguard, setup alone must run the automatic release and then the
        // common release.
        HookActivity unlocked = Robolectric.buildActivity(HookActivity.class).setup().get();
        assertEquals(Arrays.asList("auto", "release"), unlocked.hooks);

        // Restricted input mode makes the keyguard report the screen as locked, so setup must run
        // no hook. The ACTION_USER_PRESENT broadcast then stands for the user unlocking, and it is
        // delivered through the looper, hence the settle().
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        HookActivity locked = Robolectric.buildActivity(HookActivity.class).setup().get();
        assertTrue(locked.hooks.isEmpty());
        locked.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertEquals(Arrays.asList("user", "release"), locked.hooks);
    }

    @Test
    public void aPickedStorageRootIsStoredAndAnotherFolderWarnsTwice() throws Exception {
        MainActivity activity = launch();
        // The document provider below reports this display name, which is the last path part of
        // the first storage directory, so the picked tree counts as a storage root.
        String root = new File(StorageUtil.getStorageDirectories(activity)[0]).getName();
        MatrixCursor names = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        names.addRow(new Object[]{root});
        ShadowContentResolver.registerProviderInternal("com.android.externalstorage.documents", new LoadImagesTest.MediaProvider(names));
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        // Result code -1 is Activity.RESULT_OK. The picked tree URI must be saved under the
        // preference key "treeUri".
        activity.onActivityResult(42, -1, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals(tree.toString(), activity.loadString("treeUri"));

        // Rewinds the first cursor to before its first row, so any later read of it starts from
        // the root name again.
        names.moveToPosition(-1);
        MatrixCursor other = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        other.addRow(new Object[]{"Music"});
        ShadowContentResolver.registerProviderInternal("com.android.externalstorage.documents", new LoadImagesTest.MediaProvider(other));
        // A tree named "Music" is not a storage root. The test expects two toasts, and the stored
        // treeUri must keep the first tree.
        activity.onActivityResult(43, -1, new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music")));
        settle();
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(tree.toString(), activity.loadString("treeUri"));
    }

    @Test
    public void theWallpaperAppIsSuggestedOnceADayAndNeverWhenInstalled() throws Exception {
        MainActivity activity = launch();
        activity.goDownload();
        // The first call shows the download prompt, its message filled with "Simple Wallpaper".
        assertEquals(activity.getString(R.string.popup_msg_download, "Simple Wallpaper"), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Clears the record of the earlier dialog, so a null from getLatestDialog() proves that
        // the second call showed nothing.
        ShadowDialog.reset();
        activity.goDownload();
        assertNull(ShadowDialog.getLatestDialog());

        // "<package>_preferences" is the default shared-preferences file, so clearing it removes
        // whatever goDownload stored. The next prompt is then held back only by the installed
        // package.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0).edit().clear().commit();
        PackageInfo wallpaper = new PackageInfo();
        wallpaper.packageName = "com.simple.apps.wallpaper";
        wallpaper.applicationInfo = new android.content.pm.ApplicationInfo();
        wallpaper.applicationInfo.packageName = wallpaper.packageName;
        shadowOf(activity.getPackageManager()).installPackage(wallpaper);
        activity.goDownload();
        assertNull(ShadowDialog.getLatestDialog());

        // goNoti returns true when it shows the notice. After the negative button, the same URL
        // must not be offered again, so the call returns false.
        assertTrue(activity.goNoti(R.string.popup_msg_translate, "http://notice.example/x"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.goNoti(R.string.popup_msg_translate, "http://notice.example/x"));
    }

    @Test
    public void fileListRowsShowThePathWithAThumbnailOnceMade() throws Exception {
        MainActivity activity = launch();
        File photo = image("row.png", 30, 30, Color.RED);
        File text = new File(photo.getParent(), "notes.txt");
        text.createNewFile();
        FileArrayAdapter adapter = new FileArrayAdapter(activity, android.R.layout.select_dialog_item, new ArrayList<>(Arrays.asList(photo.getPath(), text.getPath())), null);
        AtomicInteger refreshed = new AtomicInteger();
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override public void onChanged() { refreshed.incrementAndGet(); }
        });

        // Each row is a TextView holding the full path. Its pixel size divided by scaledDensity
        // gives the size in sp, here 18.
        TextView row = (TextView) adapter.getView(0, null, null);
        assertEquals(photo.getPath(), row.getText().toString());
        assertEquals(18f, row.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // The thumbnail is made on another thread, and the adapter reports it with a dataset
        // change; the compound drawables are checked only after that.
        waitFor(() -> refreshed.get() > 0);
        BitmapDrawable thumb = (BitmapDrawable) ((TextView) adapter.getView(0, null, null)).getCompoundDrawables()[0];
        assertEquals(Color.RED, thumb.getBitmap().getPixel(1, 1));
        // A file that is not an image gets an icon instead of a thumbnail; its pixel must be the
        // fixed colour given.
        Bitmap icon = ((BitmapDrawable) ((TextView) adapter.getView(1, null, null)).getCompoundDrawables()[0]).getBitmap();
        assertEquals("file icon", Color.rgb(144, 164, 174), icon.getPixel(1, 1));

        ArrayList<String> photos = new ArrayList<>(Arrays.asList(image("t1.png", 9, 9, Color.GREEN).getPath(), image("t2.png", 9, 9, Color.BLUE).getPath()));
        ArrayList<Object> sent = new ArrayList<>();
        // Used here without an adapter. After join(), the thread's messages are still queued on
        // the main looper, so settle() must deliver them before the list is compared.
        ThumbCreator creator = new ThumbCreator(6, 6);
        creator.createNewThumbnail(photos, new Handler(msg -> sent.add(msg.obj)));
        creator.start();
        creator.join(5000);
        settle();
        // The messages must arrive in list order, each with the same bitmap the creator keeps in
        // its cache for that path.
        assertEquals("each message carries its own file's thumbnail", Arrays.asList(creator.getCachedBitmap(photos.get(0)), creator.getCachedBitmap(photos.get(1))), sent);
    }

    /**
     * Draws a 4 × 4 red bitmap onto a canvas of the given size in the given scale mode, with blue
     * as the fill colour. Any blue pixel therefore lies outside the drawn image.
     */
    private static Bitmap draw(int scale, int width, int height) {
        Bitmap canvas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        GIFManager.drawBackground(new Canvas(canvas), red, scale, Color.BLUE);
        return canvas;
    }

    @Test
    public void gifManagerDrawsEachScaleMode() {
        // On 8 × 8, CENTER places the 4 × 4 image unscaled at 2..5, so (0,0) stays blue and (3,3)
        // is red.
        Bitmap center = draw(GIFManager.Scale.CENTER, 8, 8);
        assertEquals(Color.BLUE, center.getPixel(0, 0));
        assertEquals(Color.RED, center.getPixel(3, 3));
        // On 8 × 16, fitting to the width scales the image to 8 × 8 and centres it at rows 4..11,
        // so row 2 is blue and row 5 is red; FIT_TO_HEIGHT on 16 × 8 is the same turned sideways.
        Bitmap width = draw(GIFManager.Scale.FIT_TO_WIDTH, 8, 16);
        assertEquals(Color.BLUE, width.getPixel(4, 2));
        assertEquals(Color.RED, width.getPixel(0, 5));
        Bitmap height = draw(GIFManager.Scale.FIT_TO_HEIGHT, 16, 8);
        assertEquals(Color.BLUE, height.getPixel(2, 4));
        assertEquals(Color.RED, height.getPixel(5, 0));
        // These modes must cover the whole 10 × 14 canvas, so all four corners and the middle must
        // be red.
        for (int scale : new int[]{GIFManager.Scale.FIT_TO_AUTO, GIFManager.Scale.FULLSCREEN, GIFManager.Scale.CENTER_CROP, GIFManager.Scale.TILE}) {
            Bitmap covered = draw(scale, 10, 14);
            for (int[] p : new int[][]{{0, 0}, {9, 0}, {0, 13}, {9, 13}, {5, 7}}) {
                assertEquals("mode " + scale, Color.RED, covered.getPixel(p[0], p[1]));
            }
        }
    }

    @Test
    public void gifThreadPlaysOnTheSurfaceUntilPausedOrStopped() throws Exception {
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        AtomicInteger posted = new AtomicInteger();
        // The proxy hands out a canvas over a 4 × 4 bitmap, counts each posted frame and returns
        // null for every other SurfaceHolder call.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
            if (method.getName().equals("lockCanvas")) return new Canvas(frame);
            if (method.getName().equals("unlockCanvasAndPost")) posted.incrementAndGet();
            return null;
        });
        GIFThread thread = new GIFThread(RuntimeEnvironment.getApplication(), holder);
        thread.setBackgroundImage(new ByteArrayInputStream(com.simple.apps.photo.night.vision.TestUtil.GIF));
        thread.start();
        Thread.sleep(100);
        // The thread begins paused, so 100 ms after start() no frame may have been posted.
        assertEquals("starts paused", 0, posted.get());
        thread.resumeThread();
        waitFor(() -> posted.get() > 2);
        thread.pauseThread();
        // The 50 ms wait lets any frame already being drawn finish, so the count taken next must
        // stay fixed while the thread is paused.
        Thread.sleep(50);
        int paused = posted.get();
        Thread.sleep(100);
        assertEquals(paused, posted.get());
        // stopThread() must end the run loop; join() waits at most 2 s before isAlive() is
        // checked.
        thread.stopThread();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void storageMediaScanAndUnbindHelpers() throws Exception {
        MainActivity activity = launch();
        String[] roots = StorageUtil.getStorageDirectories(activity);
        assertTrue(roots.length > 0 && new File(roots[0]).isDirectory());

        // This provider is given no cursor; the test reads each delete it receives from its
        // deleted list as "uri selection argument".
        LoadImagesTest.MediaProvider media = new LoadImagesTest.MediaProvider(null);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        MediaScanUtils.deleteImageScan(activity, new String[]{"/a.jpg", "/b.jpg"});
        MediaScanUtils.deleteVideoScan(activity, new String[]{"/c.mp4"});
        // The empty array must cause no delete. The expected list holds one delete per path,
        // images before video, each selecting by _data.
        MediaScanUtils.deleteAudioScan(activity, new String[0]);
        assertEquals(Arrays.asList(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " _data=? /a.jpg", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " _data=? /b.jpg",
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI + " _data=? /c.mp4"), media.deleted);

        LinearLayout root = new LinearLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        image.setOnClickListener(v -> { });
        root.addView(image);
        // Unbinding must take the children out of the root, clear the image's bitmap and drop its
        // click listener.
        ViewUnbindHelper.unbindReferences(root);
        assertEquals(0, root.getChildCount());
        assertNull(image.getDrawable());
        assertFalse(image.hasOnClickListeners());
    }
}
