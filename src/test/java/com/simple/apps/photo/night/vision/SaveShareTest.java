/*
 * Checks saving and sharing of the shown page and of all pages. The helper edited loads pages and
 * applies the weak filter to the shown one. The tests then compare what happens with and without
 * that edit: only edited pages are written to the public Pictures folder or to temporary files.
 * The helper shared waits for the chooser and unwraps the send intent inside it.
 */
package com.simple.apps.photo.night.vision;

import static com.simple.apps.photo.night.vision.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.simple.apps.photo.night.vision.activity.MainActivity;
import com.simple.apps.photo.night.vision.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    private static File[] saved() {
        // listFiles returns null while the folder does not exist, so an empty array stands in to
        // keep length checks valid before any save.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleNightVision").listFiles();
        return files == null ? new File[0] : files;
    }

    private static MainActivity edited(File... files) throws Exception {
        MainActivity activity = loaded(files);
        click(activity, R.id.itemWeak);
        // Only the shown page gets an edit, so pages after it stay unedited.
        waitFor(() -> cached(activity, "0_1") != null);
        settle();
        return activity;
    }

    /** The intent inside the share chooser that the app opened. */
    private static Intent shared(MainActivity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void savingTheShownPageWritesTheEditAndScansIt() throws Exception {
        MainActivity unedited = loaded(dark("a.jpg"));
        click(unedited, R.id.itemSave);
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        // Saving an unedited page writes no file and shows no toast.
        assertEquals(0, saved().length);
        assertNull(ShadowToast.getLatestToast());

        MainActivity activity = edited(dark("a.jpg"));
        click(activity, R.id.itemSave);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> saved().length == 1 && ShadowToast.getLatestToast() != null);
        // The saved name is digits followed by .jpg.
        assertTrue(saved()[0].getName().matches("\\d+\\.jpg"));
        assertEquals(activity.getString(R.string.toast_msg_save), ShadowToast.getTextOfLatestToast());
        settle();
        // The first broadcast must be the media scan of the file just written.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved()[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void sharingTheShownPageSendsTheEditOrItsOwnFile() throws Exception {
        File a = dark("a.jpg");
        MainActivity unedited = loaded(a);
        click(unedited, R.id.itemShare);
        Intent send = shared(unedited);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // An unedited page is shared as its own file through the provider URI.
        assertEquals(CommonUtils.getProviderUri(unedited, a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        MainActivity activity = edited(a);
        click(activity, R.id.itemShare);
        send = shared(activity);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // An edit is shared from a temporary file under /temp/SimpleNightVision/ with read
        // permission granted, and nothing is written to Pictures.
        assertTrue(uri.getPath(), uri.getPath().contains("/temp/SimpleNightVision/"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(0, saved().length);
        assertNull("no toast for a temporary file", ShadowToast.getLatestToast());
    }

    @Test
    public void saveAllWritesEveryEditedPageUnderOneProgressDialog() throws Exception {
        MainActivity activity = edited(dark("a.jpg"), dark("b.jpg"));
        // Clears earlier dialogs so only those opened by save-all are counted.
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> saved().length == 1);
        settle();
        // Only page 0 is edited, so one file is written, its name ending in _0 for that page
        // index.
        assertTrue(saved()[0].getName().matches("\\d+_0\\.jpg"));
        int progress = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every dialog that is not an AlertDialog is counted as a progress dialog: there must
            // be exactly one, and it must be closed.
            if (!(dialog instanceof AlertDialog)) {
                progress++;
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(1, progress);
    }

    @Test
    public void shareAllSendsEditsAsTemporaryFilesAndTheRestAsTheirOwn() throws Exception {
        File b = dark("b.jpg");
        MainActivity activity = edited(dark("a.jpg"), b);
        shadowOf(activity).clickMenuItem(R.id.menu_file_share);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Page order is kept: the edited page 0 goes as a temporary file, and the unedited page 1
        // goes as its own provider URI.
        assertTrue(uris.get(0).getPath().matches(".*/temp/SimpleNightVision/\\d+_0\\.jpg"));
        assertEquals(CommonUtils.getProviderUri(activity, b), uris.get(1));
    }

    @Test
    public void sharingTheAppSendsItsNameAndStoreLink() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent send = shared(activity);
        assertEquals("text/plain", send.getType());
        // The text is the app name in brackets, a newline, then its store link.
        assertEquals("[Simple Night Vision]\nhttps://play.google.com/store/apps/details?id=com.simple.apps.photo.night.vision", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
