/*
 * Builds and shows a two-button confirm dialog from string resource ids for title and message. The
 * dialog is already showing when it is returned, so callers only keep it to dismiss it later.
 */
package com.simple.apps.photo.night.vision.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.simple.apps.photo.night.vision.R;

public class DialogUtil {

    /**
     * Shows a confirm dialog: OK runs the listener, Cancel only closes it.
     */
    public static AlertDialog showDialog(Activity activity, int title, int message, DialogInterface.OnClickListener onOk) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.btn_name_cancel, null)
                .setPositiveButton(R.string.btn_name_ok, onOk)
                .show();
    }
}
