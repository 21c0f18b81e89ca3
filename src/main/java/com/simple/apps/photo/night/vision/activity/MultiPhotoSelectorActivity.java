/*
 * Queries the media store for image file paths, newest first, shows them in a multiple-choice list
 * under an OK button, and returns the ticked paths when OK is pressed. The adapter draws imageList
 * directly, so list row i is path i, and that shared indexing is what lets the click handler map
 * checked positions back to paths. Leaving with back sets no result, so the caller gets the
 * default canceled result with no data.
 */
package com.simple.apps.photo.night.vision.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.simple.apps.photo.night.vision.R;

import java.util.ArrayList;

/**
 * Lists the device's images; the user ticks several and confirms, and their paths go back as the
 * ArrayList extra KEY_MULTI_IMAGES.
 */
public class MultiPhotoSelectorActivity extends Activity {

    public static final String KEY_MULTI_IMAGES = "KEY_MULTI_IMAGES";

    /**
     * Filled once in onCreate before the adapter is built; it backs both the adapter and the OK
     * handler, so its order must not change afterwards.
     */
    private final ArrayList<String> imageList = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the DATA column is requested, so getString(0) below is the file path.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, and OK then returns an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                imageList.add(cursor.getString(0));
            }
            cursor.close();
        }

        Button btnOk = new Button(this);
        btnOk.setText(R.string.btn_name_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                // listView is assigned further down, before the layout is shown, so it is set by
                // the time a click can arrive.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // Walking by imageList position keeps the result in list order, and positions
                // never checked read as false; checks on rows 0 and 3 give [path0, path3].
                for (int i = 0; i < imageList.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(imageList.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(KEY_MULTI_IMAGES, selected));
                finish();
            }
        });

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, imageList));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setFitsSystemWindows(true);
        layout.addView(btnOk, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout);
    }
}
