/*
 * Base activity that routes UI work through one main-thread handler: other code posts Message
 * objects, and the handler turns each message's what code into a toast, a single progress dialog,
 * an alert dialog, an adapter refresh, an AsyncHandler callback or a double-press exit.
 * SimpleDialog and SimpleProgress hold the dialog parameters and send themselves to that handler
 * as the message object. A static list holds each instance from onCreate to onDestroy, so
 * exitAllActivity can finish all of them. On resume it checks the keyguard and either calls the
 * lock-release hooks at once or waits for a user-present broadcast. onActivityResult stores a
 * picked storage tree URI in shared preferences and takes persistent permission on it.
 */
package com.simple.apps.photo.night.vision.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.utils.CommonUtils;
import com.simple.apps.photo.night.vision.utils.StatusBarUtils;
import com.simple.apps.photo.night.vision.utils.StorageUtil;
import com.simple.apps.photo.night.vision.utils.ViewUnbindHelper;

import java.io.File;
import java.util.ArrayList;

@SuppressLint({"HandlerLeak", "ShowToast"})
public abstract class CommonActivity extends AppCompatActivity {

    // Message codes read by the switch in m_CommonHandler; each value selects one case there.
    public static final int TOAST = 1;
    public static final int PROCESS_START = 2;
    public static final int PROCESS_END = 3;
    public static final int NOTIFY_DATASET_CHANGED = 4;
    public static final int SHOW_SIMPLE_DIALOG = 5;
    public static final int ASYNC_HANDLER = 6;
    public static final int EXIT_TOAST = 7;
    public static final int EXIT_TOAST_CONFIRM = 8;

    public static final int DEFAULT_POSTDELAY_INTERVAL = 300;

    // Default shared preferences, used by loadString and saveString, which reload them if this is
    // null.
    public SharedPreferences prefs = null;
    // Built in onCreate with the no-argument Handler constructor, so it runs on the thread that
    // called onCreate (the main thread) and is null before onCreate.
    public Handler m_CommonHandler;

    // Non-null while a progress dialog is open: PROCESS_START checks it to keep a single dialog,
    // and PROCESS_END and onDestroy dismiss it and reset it to null.
    protected Dialog m_ProcessDialog;
    // Last toast from a TOAST message; it is cancelled before the next one, so quick messages
    // replace each other instead of queueing.
    protected Toast m_Toast;
    // Toast from the first press of the double-press exit; cancelled by EXIT_TOAST_CONFIRM, by the
    // second press or by finish.
    protected Toast m_ExitToast;
    // Static, so every instance shares it; entries are strong references held from onCreate until
    // onDestroy.
    private static final ArrayList<Activity> activityList = new ArrayList<Activity>();

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        StatusBarUtils.setStatusBarTransparent(CommonActivity.this);

        prefs = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Common handler
        m_CommonHandler = new Handler() {
            @SuppressLint("NewApi")
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case TOAST:
                        try {
                            if (m_Toast != null) {
                                m_Toast.cancel();
                            }
                            // msg.obj must be a String; any other type throws inside the try and
                            // no toast is shown.
                            m_Toast = Toast.makeText(CommonActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                            m_Toast.show();
                        } catch (Exception e) {
                        }
                        break;

                    case PROCESS_START:
                        // The lock is the handler itself. Only one progress dialog exists at a
                        // time: a start while one is showing keeps the current dialog, and the
                        // next PROCESS_END closes it.
                        synchronized (this) {
                            try {
                                if (m_ProcessDialog != null) {
                                    return;
                                }
                            } catch (Exception e) {
                            }
                            try {
                                m_ProcessDialog = new Dialog(CommonActivity.this);
                                m_ProcessDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                m_ProcessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                                m_ProcessDialog.setContentView(R.layout.progressing);
                                m_ProcessDialog.setTitle(R.string.popup_msg_processing);
                                // Not cancelable by default, so only a PROCESS_END message can close it.
                                m_ProcessDialog.setCancelable(false);
                                // A SimpleProgress's own title, cancelable flag and listeners
                                // apply, and it keeps the dialog for isShowing.
                                if (msg.obj instanceof SimpleProgress) {
                                    SimpleProgress progress = (SimpleProgress) msg.obj;
                                    progress.setDialog(m_ProcessDialog);
                                    if (progress.getTitle() != null) {
                                        m_ProcessDialog.setTitle(progress.getTitle());
                                    }
                                    m_ProcessDialog.setCancelable(progress.getCancelable());
                                    m_ProcessDialog.setOnCancelListener(progress.getCancelListener());
                                    m_ProcessDialog.setOnDismissListener(progress.getDismissListener());
                                    m_ProcessDialog.setOnShowListener(progress.getShowListener());
                                }
                                m_ProcessDialog.show();
                            } catch (Exception e) {
                            }
                            // This break leaves the switch, so PROCESS_START never falls into
                            // PROCESS_END.
                            break;
                        }
                    case PROCESS_END:
                        synchronized (this) {
                            try {
                                // msg.obj is not read here, so any PROCESS_END closes the current
                                // dialog, whichever SimpleProgress opened it.
                                if (m_ProcessDialog != null) {
                                    m_ProcessDialog.dismiss();
                                    m_ProcessDialog = null;
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                    case NOTIFY_DATASET_CHANGED:
                        try {
                            // arg1 carries the ListView's id and obj the ArrayAdapter; the adapter
                            // is attached only when the list has none, and the given adapter is
                            // notified either way.
                            ListView listView = findViewById(msg.arg1);
                            ArrayAdapter tempAdapter = (ArrayAdapter) msg.obj;
                            if (listView.getAdapter() == null)
                                listView.setAdapter(tempAdapter);
                            tempAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                        break;
                    case SHOW_SIMPLE_DIALOG:
                        SimpleDialog simpleDialog = (SimpleDialog) msg.obj;
                        try {
                            // The SimpleDialog's titles and listeners are passed as they are; the
                            // builder is shown directly, without keeping the dialog in a field.
                            AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this);
                            builder.setTitle(simpleDialog.getTitle());
                            builder.setMessage(simpleDialog.getMessage());
                            builder.setPositiveButton(simpleDialog.getOkButtonTitle(),
                                    simpleDialog.getOkClickListener());
                            builder.setNegativeButton(simpleDialog.getCancelButtonTitle(),
                                    simpleDialog.getCancelClickListener());
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case ASYNC_HANDLER:
                        try {
                            ((AsyncHandler) msg.obj).onHandleMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Double-press exit: the first EXIT_TOAST shows the toast and queues
                    // EXIT_TOAST_CONFIRM 3000 ms later; a second EXIT_TOAST while that is still
                    // queued finds hasMessages true and finishes. Example: presses at 0 s and 1.5
                    // s exit; presses at 0 s and 4 s show the toast twice, because the confirm
                    // already ran at 3 s.
                    case EXIT_TOAST:
                        try {
                            if (hasMessages(EXIT_TOAST_CONFIRM)) {
                                if (m_ExitToast != null) {
                                    m_ExitToast.cancel();
                                    m_ExitToast = null;
                                }
                                finish();
                                break;
                            }

                            m_ExitToast = Toast.makeText(CommonActivity.this, (String) msg.obj, Toast.LENGTH_SHORT);
                            m_ExitToast.show();
                            sendMessageDelayed(Message.obtain(this, EXIT_TOAST_CONFIRM), 3000);
                        } catch (Exception e) {
                        }
                        break;
                    // Runs 3 s after the first press; hiding the toast here, and leaving the
                    // queue, ends the window in which a second press exits.
                    case EXIT_TOAST_CONFIRM:
                        try {
                            if (m_ExitToast != null) {
                                m_ExitToast.cancel();
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        };
        // addActivity removes before adding, so each instance appears in the list once.
        addActivity(this);

    }

    @Override
    public void finish() {
        // Both toasts are cancelled so they stop showing when the activity closes.
        if (m_Toast != null) {
            m_Toast.cancel();
        }
        if (m_ExitToast != null) {
            m_ExitToast.cancel();
        }
        // System.gc only requests a collection; the printed free memory is for logging.
        System.gc();
        System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());

        super.finish();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    protected void onDestroy() {
        // Removed from the static list first, so exitAllActivity no longer reaches this instance.
        removeActivity(this);
        // An open progress dialog is closed so its window is not leaked.
        if (m_ProcessDialog != null) {
            m_ProcessDialog.dismiss();
            m_ProcessDialog = null;
        }
        // Only logs whether the root view exists; unbindReferences runs in both cases.
        if (null != findViewById(getRootViewId())) {
            System.out.println("Detect view for unbind References");
        } else {
            System.out.println("No view for unbind References");
        }

        // Uses getRootViewId, so a subclass that overrides it changes which view tree is unbound.
        ViewUnbindHelper.unbindReferences(this, getRootViewId());
        System.gc();
        System.out.println("Runtime.getRuntime().freeMemory() = " + Runtime.getRuntime().freeMemory());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The receiver is registered only when the keyguard was showing at resume, and it may
        // already have unregistered itself; unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is ignored here.
        try {
            this.unregisterReceiver(userPresentReceiver);
        } catch (Exception e) {
            // XXX Ignore
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen is shown: the hooks then wait for ACTION_USER_PRESENT;
        // otherwise the automatic hook and then the shared hook run at once.
        boolean isKeyguardShowing = mKeyguardManager.inKeyguardRestrictedInputMode();

        if (isKeyguardShowing) {
            registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        } else {
            onAutoReleaseLockScreen();
            onReleaseLockScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Results other than RESULT_OK, such as a cancelled picker, end here with no change.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Both request codes are handled the same way.
        if (requestCode == 42 || requestCode == 43) {

            if (!CommonUtils.hasLolliPop())
                return;

            // Tree URIs, DocumentFile.fromTreeUri and persistable permissions are API 21 features,
            // which is why the hasLolliPop check comes first.
            Uri treeUri = intent.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

            // get actual path from the picked folder

            boolean found = false;
            // A storage root matches when its absolute path ends with the picked folder's name;
            // e.g. root /storage/ABCD-1234 matches a picked folder named ABCD-1234. The first
            // match saves the URI under the key "treeUri" and stops the loop.
            for (String path : StorageUtil.getStorageDirectories(this)) {
                String full_path = new File(path).getAbsolutePath();
                if (full_path.endsWith(pickedDir.getName())) {
                    found = true;
                    saveString("treeUri", treeUri.toString());
                    break;
                }
            }

            if (found) {
                // Keeps only the read and write grant bits from the result flags, since
                // takePersistableUriPermission accepts just those.
                int takeFlags = intent.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            } else {
                // Two long toasts posted 0 ms and 3000 ms apart keep the message visible about
                // twice as long as one.
                for (int i = 0; i < 2; i++)
                    m_CommonHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CommonActivity.this, R.string.toast_msg_external_folder, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }, i * 3000);
            }

            return;
        }

    }

    // Callback for ASYNC_HANDLER messages: the object in msg.obj implements it and gets the
    // message on the handler's thread.
    public interface AsyncHandler {
        void onHandleMessage(Message msg);
    }

    public Handler getCommonHandler() {
        return m_CommonHandler;
    }

    public View getRootView() {
        // Reads R.id.container directly, not getRootViewId, so an override of that method does not
        // change this result.
        return findViewById(R.id.container);
    }

    public static void addActivity(Activity context) {
        activityList.remove(context);
        activityList.add(context);
    }

    public static void removeActivity(Activity context) {
        activityList.remove(context);
    }

    // finish only asks each activity to close; entries leave the list later in onDestroy, not
    // during this loop.
    public static void exitAllActivity() {
        for (Activity activity : activityList) {
            activity.finish();
        }
    }

    // Not cancelable, so back or an outside touch cannot close it and one of the two buttons must
    // be pressed; the dialog returned is the one shown by builder.show().
    AlertDialog confirm(String message, DialogInterface.OnClickListener onNegative,
                        DialogInterface.OnClickListener onPositive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this);
        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.btn_name_cancel, onNegative);
        builder.setPositiveButton(R.string.btn_name_ok, onPositive);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        return (dialog != null) ? builder.show() : dialog;
    }

    // Same as the string version, but the message and both button labels are string resource ids.
    public AlertDialog confirm(int messageId, int onNegative, int onPositive,
                               DialogInterface.OnClickListener onNegativeClick,
                               DialogInterface.OnClickListener onPositiveClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CommonActivity.this);
        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(messageId);
        builder.setNegativeButton(onNegative, onNegativeClick);
        builder.setPositiveButton(onPositive, onPositiveClick);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        return (dialog != null) ? builder.show() : dialog;
    }

    public String loadString(String key) {

        if (prefs == null) {
            prefs = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Returns null when the key was never saved.
        return prefs.getString(key, null);
    }

    public void saveString(String key, String value) {

        if (prefs == null) {
            prefs = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, value);
        // commit writes synchronously, so the caller waits until the value is stored.
        prefEditor.commit();
    }

    // Root view for ViewUnbindHelper in onDestroy; subclasses override it when their layout root
    // has another id.
    protected int getRootViewId() {
        return R.id.container;
    }

    // Called from onResume when no lock screen is showing, before onReleaseLockScreen.
    protected void onAutoReleaseLockScreen() {
    }

    // Called from userPresentReceiver after the user unlocks while the activity is resumed, before
    // onReleaseLockScreen.
    protected void onUserReleaseLockScreen() {
    }

    // Called after either unlock path, so code needed in both cases goes here.
    protected void onReleaseLockScreen() {
    }

    // Constructing one shows it: the constructor sends SHOW_SIMPLE_DIALOG to the given handler,
    // which should be a CommonActivity common handler, since that switch handles the code.
    public static class SimpleDialog {
        private String title;
        private String message;
        private String okButtonTitle;
        private String cancelButtonTitle;
        private DialogInterface.OnClickListener onOkClickListener;
        private DialogInterface.OnClickListener onCancelClickListener;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getOkButtonTitle() {
            return okButtonTitle;
        }

        public String getCancelButtonTitle() {
            return cancelButtonTitle;
        }

        public DialogInterface.OnClickListener getOkClickListener() {
            return onOkClickListener;
        }

        public DialogInterface.OnClickListener getCancelClickListener() {
            return onCancelClickListener;
        }

        public SimpleDialog(Handler handler, String title, String message, String okButtonTitle,
                            String cancelButtonTitle, DialogInterface.OnClickListener onOkClickListener,
                            DialogInterface.OnClickListener onCancelClickListener) {
            this.title = title;
            this.message = message;
            this.okButtonTitle = okButtonTitle;
            this.cancelButtonTitle = cancelButtonTitle;
            this.onOkClickListener = onOkClickListener;
            this.onCancelClickListener = onCancelClickListener;
            // Sent after every field is set, so the handler reads complete values; the dialog
            // appears when the handler thread processes the message, not inside the constructor.
            handler.sendMessage(Message.obtain(handler, CommonActivity.SHOW_SIMPLE_DIALOG, this));
        }
    }

    // Sent as PROCESS_START or PROCESS_END to a common handler; that handler reads the title,
    // cancelable flag and listeners and stores the created dialog back through setDialog.
    public static class SimpleProgress {
        private String message;
        private String title;
        private boolean indeterminate;
        private boolean cancelable;
        private DialogInterface.OnCancelListener onCancelListener;
        private Handler handler;
        private DialogInterface.OnDismissListener onDismissListener;
        private DialogInterface.OnShowListener onShowListener;
        private Object userData;
        private Dialog dialog;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public Boolean getIndeterminate() {
            return indeterminate;
        }

        public Boolean getCancelable() {
            return cancelable;
        }

        public DialogInterface.OnCancelListener getCancelListener() {
            return onCancelListener;
        }

        public DialogInterface.OnShowListener getShowListener() {
            return onShowListener;
        }

        public DialogInterface.OnDismissListener getDismissListener() {
            return onDismissListener;
        }

        public Object getUserData() {
            return userData;
        }

        public Dialog getDialog() {
            return dialog;
        }

        /**
         * False until a PROCESS_START for this object has created a dialog; if another progress
         * dialog was already open, the handler returns early, the dialog is never set and this
         * stays false.
         */
        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
        }

        public void setDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
        }

        public void setUserData(Object userData) {
            this.userData = userData;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public SimpleProgress(Handler handler, String title, String message, boolean indeterminate,
                              boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
            this.handler = handler;
            this.title = title;
            this.message = message;
            this.indeterminate = indeterminate;
            this.cancelable = cancelable;
            this.onCancelListener = onCancelListener;
        }

        /**
         * Same as show(listener) without a show listener; any listener left from an earlier call
         * is still sent.
         */
        @Deprecated
        public void show() {
            handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_START, this));
        }

        public void show(DialogInterface.OnShowListener onShowListener) {
            this.onShowListener = onShowListener;
            handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_START, this));
        }

        /**
         * PROCESS_END closes whichever progress dialog is open, not only the one this object
         * started.
         */
        public void hide() {
            handler.sendMessage(Message.obtain(handler, CommonActivity.PROCESS_END, this));
        }
    }

    // Unregisters itself first, so one unlock runs the hooks once per registration; each hook has
    // its own try, so an exception in onUserReleaseLockScreen does not skip onReleaseLockScreen.
    protected final BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                try {
                    CommonActivity.this.unregisterReceiver(userPresentReceiver);
                } catch (Exception e) {
                    // XXX Ignore
                }
                try {
                    CommonActivity.this.onUserReleaseLockScreen();
                } catch (Exception e) {
                    // XXX Ignore
                }
                try {
                    CommonActivity.this.onReleaseLockScreen();
                } catch (Exception e) {
                    // XXX Ignore
                }
            }
        }
    };
}
