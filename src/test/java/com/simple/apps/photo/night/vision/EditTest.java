/*
 * Checks the filter, reset, rotate and apply actions on a single 40 x 30 dark page by reading
 * pixel (5, 5) of the cached base under key "0" and the edit under key "0_1". The filter helper
 * clicks a filter and waits until the edit bitmap object changes and the latest dialog has closed,
 * which is how the tests know the background filter finished.
 */
package com.simple.apps.photo.night.vision;

import static com.simple.apps.photo.night.vision.TestUtil.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;

import com.simple.apps.photo.night.vision.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {

    private static Bitmap filter(MainActivity activity, int button) throws Exception {
        Bitmap before = cached(activity, "0_1");
        click(activity, button);
        // The comparison is by reference, so the wait ends only once a new bitmap object is cached
        // for "0_1".
        waitFor(() -> cached(activity, "0_1") != before && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return cached(activity, "0_1");
    }

    private static int pixel(MainActivity activity, String key) {
        return cached(activity, key).getPixel(5, 5);
    }

    @Test
    public void eachFilterBrightensIntoTheEditAndLeavesTheBase() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        Bitmap base = cached(activity, "0");
        int dark = base.getPixel(5, 5);

        int weak = filter(activity, R.id.itemWeak).getPixel(5, 5);
        // The weak filter brightens red by more than 30 and keeps red equal to green, so the image
        // stays grey.
        assertTrue(Color.red(weak) > Color.red(dark) + 30 && Color.red(weak) == Color.green(weak));

        int medium = filter(activity, R.id.itemMedium).getPixel(5, 5);
        assertTrue(Color.green(medium) > Color.green(dark) + 30);
        // Medium is applied to the base again instead of on top of weak, so its pixel must differ
        // from the weak one.
        assertNotEquals("replaces the effect, does not stack it", weak, medium);

        Bitmap strong = filter(activity, R.id.itemStrong);
        int green = strong.getPixel(5, 5);
        // Strong gives a green tint: green above twice red and twice blue, on top of the
        // brightening.
        assertTrue(Color.green(green) > Color.green(dark) + 30 && Color.green(green) > 2 * Color.red(green) && Color.green(green) > 2 * Color.blue(green));
        assertEquals(40, strong.getWidth());
        assertEquals(30, strong.getHeight());

        // The base bitmap object and its pixel must stay as they were after all three filters.
        assertSame(base, cached(activity, "0"));
        assertEquals(dark, base.getPixel(5, 5));
    }

    @Test
    public void resetCopiesTheBaseIntoTheEdit() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        filter(activity, R.id.itemStrong);
        click(activity, R.id.itemRefresh);
        // Reset gives the edit the base's pixels but a separate bitmap, so a later filter cannot
        // change the base.
        assertEquals(pixel(activity, "0"), pixel(activity, "0_1"));
        assertNotSame(cached(activity, "0"), cached(activity, "0_1"));
    }

    @Test
    public void rotateTurnsBaseAndEdit() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        click(activity, R.id.itemRotate);
        // With no edit, rotate turns only the base, from 40 x 30 to 30 x 40, and creates no edit.
        assertEquals(30, cached(activity, "0").getWidth());
        assertNull(cached(activity, "0_1"));

        filter(activity, R.id.itemWeak);
        click(activity, R.id.itemRotate);
        // After the second turn the base is back to 40 wide, and the edit, made from the 30 x 40
        // base, is turned once to 40 x 30.
        assertEquals(40, cached(activity, "0").getWidth());
        assertEquals(40, cached(activity, "0_1").getWidth());
        assertEquals(30, cached(activity, "0_1").getHeight());
    }

    @Test
    public void applyAsksThenMakesTheEditTheBase() throws Exception {
        MainActivity activity = loaded(dark("a.jpg"));
        // Clears earlier dialogs so the null check below sees only what the Done click opened.
        ShadowDialog.reset();
        click(activity, R.id.itemDone);
        assertNull("no edit, nothing to apply", ShadowDialog.getLatestDialog());

        int weak = filter(activity, R.id.itemWeak).getPixel(5, 5);
        click(activity, R.id.itemDone);
        press(AlertDialog.BUTTON_POSITIVE);
        // After confirming, the base holds the edit's pixel value.
        assertEquals(weak, pixel(activity, "0"));
        assertEquals(activity.getString(R.string.toast_msg_default_image), ShadowToast.getTextOfLatestToast());

        int twice = filter(activity, R.id.itemWeak).getPixel(5, 5);
        // A second weak filter starts from the already brightened base, so red rises again.
        assertTrue("a later filter starts from the applied base", Color.red(twice) > Color.red(weak));
    }
}
