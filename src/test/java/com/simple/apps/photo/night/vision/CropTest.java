/*
 * Exercises the crop flows of the main screen and checks what a crop result does to the pager.
 * Each test clicks a crop control and picks a list entry by index. It then takes the
 * started-for-result intent through started, which also asserts request code 312. Finally it
 * either plays the crop app through answer or sends back a cancel. Native graphics mode lets real
 * JPEG bytes be written and decoded, so sizes such as 20 x 20 or 24 x 12 can be read back from the
 * cached bitmap and the size label.
 */
package com.simple.apps.photo.night.vision;

import static com.simple.apps.photo.night.vision.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.simple.apps.photo.night.vision.activity.MainActivity;
import com.simple.apps.photo.night.vision.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    /** The crop app's part: writes a width x height crop to the output that the intent names. */
    private static void answer(MainActivity activity, ShadowActivity.IntentForResult crop, int width, int height) throws Exception {
        // The crop app has no result data to fill in, so the output location comes only from the
        // EXTRA_OUTPUT URI the activity put on the intent.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing to the provider URI needs the write grant, so the flag is checked before
        // anything is written.
        assertTrue((crop.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Maps the provider URI back to a real file by replacing its "/external_files" segment
        // with the external storage root; a URI under any other segment would yield a path that
        // does not exist.
        File file = new File(output.getPath().replace("/external_files", Environment.getExternalStorageDirectory().getPath()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result carries an empty Intent, so the activity must read the crop from the output
        // file it named, not from the returned data.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private static ShadowActivity.IntentForResult started(MainActivity activity) {
        // getNextStartedActivityForResult removes the intent from the queue, so each call yields
        // the next started request or null.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(312, crop.requestCode);
        return crop;
    }

    @Test
    public void croppingTheShownPageReplacesItWithTheCrop() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"), dark("b.jpg"));
        click(activity, R.id.itemCrop);
        // Entry 1 of the ratio list is the 1:1 choice, as the aspectX and aspectY checks below
        // show.
        choose(1);
        ShadowActivity.IntentForResult crop = started(activity);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        // The shown page is copied into the temporary directory as crop_0.jpg before the crop
        // starts, and that copy's provider URI is the crop input.
        File copy = new File(CommonUtils.getTemporaryDir(activity), "crop_0.jpg");
        assertTrue(copy.exists());
        assertEquals(CommonUtils.getProviderUri(activity, copy), crop.intent.getData());

        answer(activity, crop, 20, 20);
        // Waits for width 20, not just a non-null bitmap, because the old 40-pixel-wide image
        // stays cached until the crop is decoded.
        waitFor(() -> cached(activity, "0") != null && cached(activity, "0").getWidth() == 20);
        settle();
        assertEquals("20 X 20", sizeLabel(activity));
        // Only page 0 is replaced, now by a file under external storage, while page 1 still ends
        // with b.jpg.
        assertTrue(adapter(activity).getItems().get(0).startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(adapter(activity).getItems().get(1).endsWith("b.jpg"));
    }

    /** Enters a custom ratio in the button's rate list and presses OK. */
    private static void ratio(MainActivity activity, int button, String width, String height) {
        click(activity, button);
        // Entry 5 opens the custom ratio dialog with width and height fields.
        choose(5);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editWidth)).setText(width);
        ((EditText) input.findViewById(R.id.editHeigh)).setText(height);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void customRatioNeedsTwoIntsAndACancelChangesNothing() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        for (int button : new int[]{R.id.itemCrop, R.id.btnCrop}) {
            // An empty height must be rejected, so no crop request is started.
            ratio(activity, button, "3", "");
            // 99999999999 exceeds the int range, so this height must be rejected too.
            ratio(activity, button, "3", "99999999999");
            // A single null check covers both bad inputs, since any request either one started
            // would still be queued.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }

        ratio(activity, R.id.itemCrop, "3", "4");
        ShadowActivity.IntentForResult crop = started(activity);
        assertEquals(3, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(4, crop.intent.getIntExtra("aspectY", 0));

        String page = adapter(activity).getItems().get(0);
        // A cancel with null data must leave the page path and its cached base untouched.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(page, adapter(activity).getItems().get(0));
        assertNotNull(cached(activity, "0"));
    }

    @Test
    public void galleryCropLoadsTheCropAsTheScreensImage() throws Exception {
        MainActivity activity = launch();
        click(activity, R.id.btnCrop);
        // Entry 0 of the button's list starts a gallery pick with the crop extra instead of the
        // camera crop action.
        choose(0);
        ShadowActivity.IntentForResult crop = started(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, crop.intent.getAction());
        assertEquals("true", crop.intent.getStringExtra("crop"));
        // No aspect extras means the crop keeps any shape.
        assertFalse("free crop", crop.intent.hasExtra("aspectX"));

        // A non-square 24 x 12 result shows that no ratio is forced on the gallery crop.
        answer(activity, crop, 24, 12);
        waitFor(() -> cached(activity, "0") != null);
        settle();
        assertEquals("24 X 12", sizeLabel(activity));
        // The gallery crop lands as crop.jpg in the temporary directory and becomes page 0.
        assertEquals(new File(CommonUtils.getTemporaryDir(activity), "crop.jpg").getPath(), adapter(activity).getItems().get(0));
    }
}
