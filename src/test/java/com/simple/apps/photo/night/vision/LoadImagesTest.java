/*
 * Covers every route that fills the pager: a gallery pick of a file, of a content URI or of a web
 * link, the multi-photo selector, and clearing. The pick helper clicks the gallery button and
 * asserts request code 1 with ACTION_GET_CONTENT. It then returns the given URI as the result
 * data. Decoding happens off the test thread, so tests wait for the cached base under key "0"
 * before checking labels, bars and adapter items. MediaProvider stands in for the media store so
 * the selector lists known files.
 */
package com.simple.apps.photo.night.vision;

import static com.simple.apps.photo.night.vision.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.simple.apps.photo.night.vision.activity.MainActivity;
import com.simple.apps.photo.night.vision.activity.MultiPhotoSelectorActivity;
import com.simple.apps.photo.night.vision.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadImagesTest {

    private static void pick(MainActivity activity, Uri uri) {
        click(activity, R.id.btnGallery);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void galleryPickOfAFileShowsItsPageAndBars() throws Exception {
        MainActivity activity = launch();
        pick(activity, Uri.fromFile(dark("a.jpg")));
        waitFor(() -> cached(activity, "0") != null);
        settle();

        assertEquals("40 X 30", sizeLabel(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itemLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effectLayout).getVisibility());
        // Once an image is shown, the info panel is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.svInfo).getVisibility());
        assertFalse("progress dialog closed", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void galleryPickOfContentIsCopiedAndGifGoesThroughTheDecoder() throws Exception {
        MainActivity activity = launch();
        File gif = image("b.gif", 1, 1, 0);
        // A content URI, unlike a file URI, is copied into the temporary directory, and the copy
        // keeps the .gif extension.
        pick(activity, CommonUtils.getProviderUri(activity, gif));
        waitFor(() -> cached(activity, "0") != null);
        settle();

        String path = adapter(activity).getItems().get(0);
        assertTrue(path, path.startsWith(CommonUtils.getTemporaryDir(activity).getPath()) && path.endsWith(".gif"));
        // The 1 x 1 size shows the GIF was decoded into the cached bitmap.
        assertEquals("1 X 1", sizeLabel(activity));
    }

    @Test
    public void linkOpensAViewerAndUnreadableUriLeavesTheScreen() throws Exception {
        MainActivity activity = launch();
        // An https link cannot be read as a file, so the app opens it in a viewer and shows the
        // download toast.
        pick(activity, Uri.parse("https://photos.example/x.jpg"));
        // Polled because the view intent may be started after the result call returns.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        assertEquals("https://photos.example/x.jpg", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.toast_msg_download_image), ShadowToast.getTextOfLatestToast());

        // A file that does not exist loads nothing: the progress dialog closes, the pager stays
        // empty and the info panel stays visible.
        pick(activity, Uri.fromFile(new File("/nowhere/missing.jpg")));
        settle();
        assertFalse("progress dialog closed", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, adapter(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svInfo).getVisibility());
    }

    @Test
    public void selectorListsDeviceImagesAndReturnsTheTickedOnesInOrder() throws Exception {
        File a = dark("a.jpg"), b = image("b.png", 20, 10, 0xFF00FF00), c = dark("c.jpg");
        // Only the DATA column is provided, holding each file path in the order a, b, c.
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (File f : new File[]{a, b, c}) {
            rows.addRow(new Object[]{f.getPath()});
        }
        // Registering under MediaStore.AUTHORITY makes the selector's media queries return these
        // three rows.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider(rows));

        MainActivity activity = launch();
        click(activity, R.id.btnMulti);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        assertEquals(MultiPhotoSelectorActivity.class.getName(), started.intent.getComponent().getClassName());

        // The selector is built from the very intent the main screen started, so it sees the same
        // extras.
        MultiPhotoSelectorActivity selector = Robolectric.buildActivity(MultiPhotoSelectorActivity.class, started.intent).setup().get();
        ListView list = findList(selector.getWindow().getDecorView());
        assertEquals(3, list.getCount());
        // Ticks row 2 before row 0 to show that the result follows list order, a then c, not tick
        // order.
        list.setItemChecked(2, true);
        list.setItemChecked(0, true);
        // findOk takes the first child of the list's parent as the OK button.
        findOk(selector.getWindow().getDecorView()).performClick();
        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(list(a.getPath(), c.getPath()), result.getStringArrayListExtra("KEY_MULTI_IMAGES"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        waitFor(() -> cached(activity, "0") != null);
        assertEquals(2, adapter(activity).getCount());
        assertEquals(list(a.getPath(), c.getPath()), adapter(activity).getItems());

        // An empty selection returns no paths, and the pager keeps its two pages.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("KEY_MULTI_IMAGES", new ArrayList<String>()));
        assertEquals(2, adapter(activity).getCount());
    }

    /** The device's media store, holding the given image rows. */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * Returned for every query, whatever projection, selection or sort order is asked for.
         */
        final Cursor rows;
        /**
         * Each delete call is logged as the URI, selection and first argument joined by spaces,
         * and reports one row deleted.
         */
        public final ArrayList<String> deleted = new ArrayList<>();

        public MediaProvider(Cursor rows) {
            this.rows = rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { deleted.add(uri + " " + s + " " + a[0]); return 1; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree
     * holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static View findOk(View v) {
        return ((android.view.ViewGroup) findList(v).getParent()).getChildAt(0);
    }

    @Test
    public void clearAsksThenEmptiesThePagerAndShowsTheInfo() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        // Delete asks first, so the positive button must be pressed before the pager empties.
        click(activity, R.id.btnDelete);
        press(AlertDialog.BUTTON_POSITIVE);
        settle();

        assertEquals(0, adapter(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svInfo).getVisibility());
        // With no pages, the item bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.itemLayout).getVisibility());
    }

    @Test
    public void aNewSetAfterAnEditShowsTheNewImagesNotTheOldEdit() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        // The strong filter creates the edit for page 0 under key "0_1".
        click(activity, R.id.itemStrong);
        waitFor(() -> cached(activity, "0_1") != null);

        pick(activity, Uri.fromFile(image("big.jpg", 60, 50, 0xFFFF0000)));
        // Waits for width 60 so the check runs on the new 60 x 50 image, not on the old
        // 40-pixel-wide one.
        waitFor(() -> cached(activity, "0") != null && cached(activity, "0").getWidth() == 60);
        // The new set drops the old page's edit.
        assertNull(cached(activity, "0_1"));

        MainActivity three = loaded(dark("a.jpg"), dark("b.jpg"), dark("c.jpg"));
        // Replacing three pages with one checks that a shorter set is taken in full.
        adapter(three).setItems(list(dark("d.jpg").getPath()));
        settle();
        assertEquals("a shorter set while page 1 is live", 1, adapter(three).getCount());
    }

    @Test
    public void leavingTheMainScreenDoesNotThrow() throws Exception {
        // Passes if pausing, stopping and destroying the activity throw nothing.
        TestUtil.controller().pause().stop().destroy();
    }
}
