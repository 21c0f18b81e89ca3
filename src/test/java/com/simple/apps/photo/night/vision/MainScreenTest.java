/*
 * Checks the empty main screen right after start: toolbar logo, app title, visible info panel,
 * hidden item bar and a pager with no pages.
 */
package com.simple.apps.photo.night.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.simple.apps.photo.night.vision.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenStartsWithToolbarInfoAndEmptyPager() {
        // setup drives the activity through create, start and resume, so everything checked below
        // is in its resumed state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(((Toolbar) activity.findViewById(R.id.toolBar)).getLogo());
        assertEquals("Simple Night Vision", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svInfo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.itemLayout).getVisibility());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.ViewPager)).getAdapter().getCount());
    }
}
