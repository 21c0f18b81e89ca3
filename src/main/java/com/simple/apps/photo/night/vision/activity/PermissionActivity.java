/*
 * Gates the activity on a one-time consent notice and on runtime storage read and write
 * permissions. On each resume, unless isPassiveChecked is set, it either shows the consent dialog
 * or, once "agree" is stored as "Y", schedules checkPermissions. In the consent dialog, decline
 * finishes the activity, the neutral button opens a policy page in a browser, and accept saves
 * consent and requests the permissions. hasPermissions either launches the system request or,
 * after an earlier refusal, offers a dialog leading to system settings. Results from the request
 * and from settings both come back into checkPermissions, and permissionDialog holds the one
 * dialog this class keeps on screen.
 */
package com.simple.apps.photo.night.vision.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.cropper.utils.BaseImageCropActivity;

public abstract class PermissionActivity extends BaseImageCropActivity {
    /**
     * Request code shared by the runtime permission request and the app-details settings screen,
     * so both results come back under it.
     */
    public static final int REQUEST_PERMISSIONS = 168;	//requestPermissions request code
    /**
     * Request code used only when the app-details screen cannot be opened and the application list
     * screen is launched instead.
     */
    public static final int REQUEST_APP_SETTINGS = 192;

    /**
     * When true, onResume skips consent and permission checks, a refused request is not
     * re-checked, and returning from a settings screen does trigger a re-check.
     */
    public boolean isPassiveChecked = false;
    /**
     * Dialog currently shown by this class; it is dismissed and replaced before a new one is
     * built, and its showing state keeps hasPermissions from stacking a settings prompt on top of
     * it.
     */
    private AlertDialog permissionDialog = null;
    /**
     * Default list used by the no-argument checkPermissions and hasPermissions.
     */
    public final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {

		// Consent is read from storage on every resume, so once "Y" is stored only the permission
		// check runs.
		if(!isPassiveChecked) {
            String agree = loadString("agree");
            if("Y".equals(agree)) {
				/* 필요한 권한 체크 */
                checkPermissions();
            }else {
                // Dismissing the earlier dialog first keeps repeated resumes from stacking consent
                // dialogs.
                if(permissionDialog != null) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }

				/* 앱의 사용권한 고지 (팝업) */
                permissionDialog = confirm(R.string.popup_msg_agree_msg, R.string.btn_name_no, R.string.menu_privacy_policy, R.string.btn_name_yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining consent closes the activity.
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // Devices set to Korean get the first policy page and all others get
                            // the second; if no app can open it the exception is only logged.
                            String lang = getResources().getConfiguration().locale.getLanguage();
                            Uri uri = Uri.parse("http://policy.example/2?id="+getPackageName());

                            if("ko".equalsIgnoreCase(lang)){
                                uri = Uri.parse("http://policy.example/1?id="+getPackageName());
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW,uri);

                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* 동의한 경우 다시 묻지 않도록 설정 */
                        saveString("agree", "Y");

                        // Consent is saved before the request so a later onResume goes straight to
                        // checkPermissions.
                        ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, REQUEST_PERMISSIONS);
                    }
                });

                // Set after confirm has already shown the dialog, replacing the notice title set
                // there.
                permissionDialog.setTitle(R.string.popup_msg_agree_tit);
            }
		}

		super.onResume();
	}

	public void checkPermissions() {
		checkPermissions(requiredPermissions);
	}

	/**
	 * 권한 요구 체크
	 * @param permissions
	 */
	public void checkPermissions(final String[] permissions) {
		// The check runs 250 ms later on a Handler bound to the calling thread's Looper, so this
		// must be called from a thread that has one, such as the main thread in onResume;
		// exceptions are only logged.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					if(!hasPermissions(permissions,true)) return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 250);
	}

	/**
	 * Reports state only, never requesting or showing a dialog.
	 */
	public boolean hasPermissions() {
		return hasPermissions(requiredPermissions,false);
	}

	/**
	 * 권한 요구에 따른 접근 허용 여부 설정
	 * @param permissions 확인 하고자 하는 권한 String[]
	 * @return 요구한 모든 권한이 허용 혹은 이미 설정 되었을 경우 : true
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean hasPermissions(final String[] permissions,boolean isRequest) {
		/* SDK 22 이하에서는 모두 사용가능으로 간주한다. */
		if(Build.VERSION.SDK_INT <= 22) return true;

		// Stops at the first entry that is not granted, so later entries are not checked on this
		// call, though requestPermissions still receives the whole array; with read granted and
		// write denied on API 23+, the loop passes read and returns false at write.
		for (String p : permissions) {
			// The overlay and write-settings permissions are answered by their own Settings checks
			// and end the loop at once, whatever follows them in the array.
			if (Manifest.permission.SYSTEM_ALERT_WINDOW == p) {
				return Settings.canDrawOverlays(this);
			} else if (Manifest.permission.WRITE_SETTINGS == p) {
				return Settings.System.canWrite(this);
			}

			/* 이미 허가 되었는지 먼저 체크 한다. */
			if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,p) == PackageManager.PERMISSION_GRANTED) {
				/* 허가 상태 */
			} else {
                /* 필요한 권한을 요구한 이력이 있는 경우 */
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,p)) {
					/* 권한 사용에 대한 기존 요구의 이력이 있는 경우: 사용자에게 정상 실행을 위한 개별 권한이 필요하다는 설명 처리 */
					if(isRequest && (permissionDialog == null || !permissionDialog.isShowing())) goSettings(null, true);
				} else {
					/* 권한 사용에 대한 기존 요구의 이력이 없는 경우 */
					if(isRequest) {
						/* 권한요구 */
						ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
					}
				}

				// Any entry not yet granted makes the call false, whether or not a request or
				// dialog was started; after an earlier refusal the settings prompt appears only if
				// no other dialog is showing, otherwise the system request is launched.
				return false;
			}
		}

		// Reached when every entry is granted; an empty array also lands here.
		return true;
	}

	/*
	 * 권한 요청 결과 처리: 허용되지 않은 경우 다시 권한 체크
	 */
    @TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_PERMISSIONS: {
				// Only the first two results are summed; PERMISSION_GRANTED is 0 and
				// PERMISSION_DENIED is -1, so the sum is 0 only when both are granted, while 0
				// plus -1 gives -1.
				if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// Permission is granted.
				} else {
                    /* 권한이 허용되지 않은 경우 */
                    if(!isPassiveChecked){
                        // A refusal schedules another check, which asks again or, once the system
                        // reports an earlier refusal, offers the settings dialog.
                        checkPermissions();
                    }
				}

				break;
			}
		}

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PERMISSIONS:
            case REQUEST_APP_SETTINGS:{
                // Only passive mode re-checks here, because otherwise onResume runs the check when
                // the activity comes back to the front.
                if(isPassiveChecked){
                    checkPermissions();
                }
                break;
            }
        }

        switch(resultCode){
            case Activity.RESULT_OK:
                break;
        }
    }

    /**
     * With doConfirm, first shows an exit-or-move dialog whose move button opens settings; without
     * it, settings open directly.
     */
    private void goSettings(final String permission,boolean doConfirm) {
        if(doConfirm) {
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }

			/* 앱의 사용권한 고지 (팝업) */
            permissionDialog = confirm(R.string.popup_msg_permission, R.string.btn_name_exit, R.string.btn_name_move, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Exiting from the settings prompt closes the activity.
                    finish();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goSettings(permission);
                }
            });
        }else{
            goSettings(permission);
        }
    }

	/**
	 * 시스템 설정 페이지 이동
	 */
	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.M)
	private void goSettings(String permission) {
		try {
			// Defaults to this app's details page; the overlay and write-settings permissions get
			// their own screens, and a null permission, as hasPermissions passes, keeps the
			// default.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));

			if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
				intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			} else if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
				intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			// Started for a result so onActivityResult can re-check when the user returns.
			startActivityForResult(intent, REQUEST_PERMISSIONS);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();

			// Falls back to the application list screen under a second request code, which
			// onActivityResult handles the same way.
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);

			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			startActivityForResult(intent, REQUEST_APP_SETTINGS);
		}
	}

	/**
	 * Two-button notice that back or an outside touch cannot dismiss, so the user must pick a
	 * button; it is already shown when returned.
	 */
	@Override
	public AlertDialog confirm(int messageId, int negativeButton, int positiveButton ,DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(messageId);

		builder.setNegativeButton(negativeButton, onNegative);
		builder.setPositiveButton(positiveButton, onPositive);
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();

		if(dialog!=null) dialog.show();

		return dialog;
	}

	/**
	 * Three-button variant used for the consent notice, with the same title and non-cancelable
	 * behaviour.
	 */
	public AlertDialog confirm(int messageId,int negativeButton, int neutralButton ,int positiveButton, DialogInterface.OnClickListener onNegative ,DialogInterface.OnClickListener onNeutral, DialogInterface.OnClickListener onPositive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.popup_title_noti);
		builder.setMessage(messageId);

		builder.setNegativeButton(negativeButton,onNegative);
		builder.setNeutralButton(neutralButton,onNeutral);
		builder.setPositiveButton(positiveButton,onPositive);
		builder.setCancelable(false);

		AlertDialog dialog = builder.create();

		if(dialog!=null) dialog.show();

		return dialog;
	}

}
