/*
 * Base screen of the app. It sets the main layout, and on creation it either stops the user with a
 * network dialog or starts the ad and notice flow through AdmobUtils. It also routes menu choices
 * to other apps, the store, the privacy page or the image picker. Back must be pressed twice
 * within one second to exit, which the isExit flag and _Handler coordinate. Subclasses can save
 * bitmaps as JPEG files, show simple dialogs, prompt once a day for a companion app, and fetch
 * server results on a background thread through connect.
 */
package com.simple.apps.photo.night.vision.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.utils.AdmobUtils;
import com.simple.apps.photo.night.vision.utils.CommonUtils;
import com.simple.apps.photo.night.vision.utils.Logs;
import com.simple.apps.photo.night.vision.utils.MediaScanUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared parent activity; the lint suppressions cover the anonymous Handler and the locale-free
 * formatting.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" }) public class BaseActivity extends CommonActivity {
  // 종료 여부
  public boolean isExit;
  // 핸들러
  public Handler _Handler = new Handler() {
    // Message 0 is posted 1000 ms after the first back press, and clearing isExit here closes that
    // exit window.
    public void handleMessage(final Message msg) {
      if (msg.what == 0) {
        // 종료 대기 해제
        isExit = false;
      }
    }
  };

  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 사용 화면을 설정합니다.
    setContentView(R.layout.activity_main);

    // 광고 확인
    if (!AdmobUtils.hasAdver(getApplicationContext())) {
      // Runs only when AdmobUtils.hasAdver is false. Without a network, a dialog that cannot be
      // cancelled leaves the user one choice, OK, and OK finishes the activity.
      if (!isConnectedNetwork(this)) {
        // 알람
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.popup_title_noti);
        builder.setMessage(R.string.popup_msg_network);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(final DialogInterface dialog, final int which) {
            finish();
          }
        });
        // 팝업 표시
        if (!isFinishing()) {
          final AlertDialog alertDialog = builder.create();
          if (alertDialog != null) {
            alertDialog.show();
          }
        }
      } else {
        AdmobUtils.connect(this, new AdmobUtils.ConnectListener() {
          @Override public void onFinish(String result) {
            // Only a non-null, non-empty result that starts with "http" is treated as a notice
            // link and passed to goNoti.
            if (result != null && !"".equals(result) && result.startsWith("http")) {
              goNoti(R.string.popup_msg_translate, result);
            }
          }
        });
        // 전면 광고 표시
        AdmobUtils.showFullAdver(this);
      }
    }
  }

  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_menu, menu);
    return true;
  }

  public boolean onOptionsItemSelected(final MenuItem item) {
    // 선택된 메뉴 아이템의 아이디
    switch (item.getItemId()) {
      // The first two cases and "more apps" break and so return whatever
      // super.onOptionsItemSelected returns; the gallery and privacy cases return true directly.
      case R.id.menu_making:
        goSimpleApps("com.simple.apps.photo.editor");
        break;
      case R.id.menu_resize:
        goSimpleApps("com.simple.apps.photo.resizer");
        break;
      case R.id.menu_gallery:
        // Request code 1 identifies this pick when the chosen image comes back through
        // onActivityResult.
        selectBg("image/*", 1);
        return true;
      case R.id.menu_more_apps:
        try {
          final Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExampleApps"));
          startActivity(intent);
        } catch (final android.content.ActivityNotFoundException anfe) {
          anfe.printStackTrace();
        }
        break;
      case R.id.menu_privacy_policy:
        try {
          // The language "ko" selects the first policy page; every other language gets the second.
          final String language = getResources().getConfiguration().locale.getLanguage();
          Uri uri = Uri.parse("http://privacy.example/2?id=" + getPackageName());
          if ("ko".equalsIgnoreCase(language)) {
            uri = Uri.parse("http://privacy.example/1?id=" + getPackageName());
          }
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (final ActivityNotFoundException e) {
          e.printStackTrace();
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void onResume() {
    // 광고 생성
    AdmobUtils.makeAdver(this);
    super.onResume();
  }

  @TargetApi(19) protected void selectBg(final String mimeType, final int requestCode) {
    try {
      // On KitKat and later, setAction replaces ACTION_OPEN_DOCUMENT, so both branches send
      // ACTION_GET_CONTENT; only this branch adds CATEGORY_OPENABLE.
      if (CommonUtils.hasKitKat()) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        startActivityForResult(intent, requestCode);
      } else {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        startActivityForResult(intent, requestCode);
      }
    } catch (final android.content.ActivityNotFoundException anfe) {
      anfe.printStackTrace();
    }
  }

  // The first back press sets isExit, shows a toast and schedules the reset; a second press within
  // one second finishes the activity. Other keys go straight to the superclass.
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!isExit) {
        isExit = true;
        Toast.makeText(this, R.string.toast_msg_exit, Toast.LENGTH_SHORT).show();
        _Handler.sendEmptyMessageDelayed(0, 1000);
        // Returning without calling super skips the default back handling, so the activity stays
        // open on the first press.
        return false;
      } else {
        finish();
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public void onDestroy() {
    AdmobUtils.onDestroy();
    super.onDestroy();
  }

  // Saves under a timestamp name in the public Pictures folder and shows a result toast.
  public String onSave(Bitmap bitmap) {
    return onSave(bitmap, null, false);
  }

  // Returns the written path, or null when the bitmap is null or any step fails. The folder is the
  // public Pictures directory, or the app's temporary directory when temporary is true. For
  // example, fileName "a" with temporary false gives <Pictures>/SimpleNightVision/a.jpg, and a
  // null fileName uses System.currentTimeMillis() as the name. The image is JPEG at quality 90.
  public String onSave(Bitmap bitmap, String fileName, boolean temporary) {
    if (bitmap == null) {
      return null;
    }
    // Starts as the failure message and is switched to the success message only after the file is
    // fully written.
    int message = R.string.toast_msg_save_fail;
    String path = null;
    {
      FileOutputStream out = null;
      try {
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        if (temporary) {
          dir = CommonUtils.getTemporaryDir(getApplicationContext()).getAbsolutePath();
        }
        String filePath;
        if (fileName == null) {
          filePath = String.format(Locale.US, "%s/SimpleNightVision/%d.jpg", dir, System.currentTimeMillis());
        } else {
          filePath = String.format(Locale.US, "%s/SimpleNightVision/%s.jpg", dir, fileName);
        }

        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream throws
        // and is caught below, so the method returns null.
        new File(filePath).getParentFile().mkdirs();
        out = new FileOutputStream(filePath);
        // A false result from compress is turned into an IOException so it takes the same failure
        // path as an I/O error.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
          throw new IOException("JPEG encode failed: " + filePath);
        }
        new MediaScanUtils(getApplicationContext(), filePath, null);
        // 저장에 성공한 경우에만 경로를 반환합니다.
        path = filePath;
        message = R.string.toast_msg_save;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Closes the stream on every path. A close error is only logged, and a path that was
        // already set is still returned.
        try {
          if (out != null) {
            out.close();
          }
        } catch (IOException ie) {
          ie.printStackTrace();
        }
      }
    }
    // Temporary saves show no toast. runOnUiThread lets onSave be called from a worker thread.
    if (!temporary) {
      final int msgId = message;
      runOnUiThread(new Runnable() {
        @Override public void run() {
          Toast.makeText(BaseActivity.this, msgId, Toast.LENGTH_SHORT).show();
        }
      });
    }
    return path;
  }

  /**
   * Alert창을 표시합니다.
   *
   * @param messageId 엘럿 메세지
   */
  void alert(final int messageId) {
    // The OK button has a null listener, so it only dismisses; the dialog cannot be cancelled, so
    // that button is the only way out.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.popup_title_noti);
    builder.setMessage(messageId);
    builder.setNegativeButton(R.string.btn_name_ok, null);
    builder.setCancelable(false);
    AlertDialog alertDialog = builder.create();
    if (alertDialog != null) {
      alertDialog.show();
    }
  }

  /**
   * Alert창을 표시합니다.
   *
   * @param messageId 메세지
   * @param no 아니오 버튼
   * @param yes 예 버튼
   */
  void confirm(final int messageId, final DialogInterface.OnClickListener no, final DialogInterface.OnClickListener yes) {
    // Cancel runs no and OK runs yes; either listener may be null, and then that button only
    // dismisses the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.popup_title_noti);
    builder.setMessage(messageId);
    builder.setNegativeButton(R.string.btn_name_cancel, no);
    builder.setPositiveButton(R.string.btn_name_ok, yes);
    builder.setCancelable(false);
    AlertDialog alertDialog = builder.create();
    if (alertDialog != null) {
      alertDialog.show();
    }
  }

  // Returns true as soon as a Wi-Fi, WiMAX, mobile or mobile-DUN network is available, connected
  // or connecting, and in the CONNECTED state. On Android M and later the active network is
  // checked first, and then every network is scanned. Returns false only when a
  // ConnectivityManager exists and no network qualifies.
  public static boolean isConnectedNetwork(Context context) {
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          final NetworkInfo info = cm.getActiveNetworkInfo();
          if (info != null) {
            final int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN) {
              if (info.isAvailable() && info.isConnectedOrConnecting() && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
              }
            }
          }
        }
        final NetworkInfo[] _NetworkInfo = cm.getAllNetworkInfo();
        if (_NetworkInfo != null) {
          for (int i = 0; i < _NetworkInfo.length; i++) {
            final int type = _NetworkInfo[i].getType();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX || type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN) {
              if (_NetworkInfo[i].isAvailable() && _NetworkInfo[i].isConnectedOrConnecting() && _NetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
              }
            }
          }
        }
        return false;
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    // Reached when there is no ConnectivityManager or a check throws, so an unknown state counts
    // as connected.
    return true;
  }

  protected void goMoreApps() {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:ExampleApps"));
      startActivity(intent);
    } catch (final android.content.ActivityNotFoundException anfe) {
      anfe.printStackTrace();
    }
  }

  // Scans the installed applications for an exact package-name match. If found, it launches the
  // app in a new task, or shows a toast if the app has no launch intent. If not installed, the
  // package name goes to CommonUtils.goMarket.
  protected void goSimpleApps(String findPackageName) {
    for (final ApplicationInfo appInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
      if (appInfo.packageName.equals(findPackageName)) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
        if (intent != null) {
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(intent);
        } else {
          Toast.makeText(this, "Could not launch", Toast.LENGTH_SHORT).show();
        }
        return;
      }
    }
    CommonUtils.goMarket(this, findPackageName);
  }

  // Does nothing if the companion wallpaper package is installed. Otherwise the prompt appears at
  // most once per calendar day: both buttons store today's date as a yyyyMMdd string under
  // "download", and a stored value equal to today's string returns early.
  protected void goDownload() {
    for (final ApplicationInfo appInfo : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
      if (appInfo.packageName.equals("com.simple.apps.wallpaper")) {
        return;
      }
    }
    final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", 0);
    String downloadVersion = mPrefs.getString("download", "");
    Date date = new Date();
    final String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date);

    if (downloadVersion.equals(currentDate)) {
      return;
    }

    if (isFinishing()) {
      return;
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.popup_title_noti);
    // The message resource is a format string that takes the new app's name as its argument.
    builder.setMessage(String.format(Locale.US, getResources().getString(R.string.popup_msg_download), getResources().getString(R.string.new_app_name)));
    builder.setCancelable(false);
    builder.setNegativeButton(R.string.btn_name_later, new DialogInterface.OnClickListener() {
      @Override public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("download", currentDate);
        editor.commit();
      }
    });
    builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
      @Override public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        CommonUtils.goMarket(BaseActivity.this, "com.simple.apps.wallpaper");
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("download", currentDate);
        editor.commit();
      }
    });

    final AlertDialog alertDialog = builder.create();
    if (alertDialog != null && !isFinishing()) {
      alertDialog.show();
    }
  }

  // Returns false without a dialog when the locale language is Korean. Otherwise it returns the
  // "noti" preference, which defaults to true, and shows the dialog only when that value is true
  // and the activity is not finishing. "Never" stores false, so later calls return false silently.
  // "Yes" opens the URL but changes no setting, so the notice can appear again.
  protected boolean goNoti(final int contentId, final String url) {
    final android.content.res.Configuration conf = getResources().getConfiguration();
    final String language = conf.locale.getLanguage();

    if (language.equals(Locale.KOREAN.getLanguage())) {
      return false;
    }

    final SharedPreferences mPrefs = getSharedPreferences(getPackageName() + "_preferences", 0);
    boolean goNoti = mPrefs.getBoolean("noti", true);

    if (goNoti) {
      if (isFinishing()) {
        return goNoti;
      }
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.popup_title_noti);
      builder.setMessage(contentId);
      builder.setCancelable(false);
      builder.setNegativeButton(R.string.btn_name_never, new DialogInterface.OnClickListener() {
        @Override public void onClick(final DialogInterface dialog, final int which) {
          dialog.dismiss();
          final SharedPreferences.Editor editor = mPrefs.edit();
          editor.putBoolean("noti", false);
          editor.commit();
        }
      });
      builder.setPositiveButton(R.string.btn_name_yes, new DialogInterface.OnClickListener() {
        @Override public void onClick(final DialogInterface dialog, final int which) {
          dialog.dismiss();
          final Uri uri = Uri.parse(url);
          final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
        }
      });

      final AlertDialog alertDialog = builder.create();
      if (alertDialog != null && !isFinishing()) {
        alertDialog.show();
      }
    }
    return goNoti;
  }

  /**
   * 연결 인터페이스
   */
  public interface ConnectListener {
    public void OnStart();

    public void OnFinish(String s);
  }

  /**
   * 연결 결과를 받습니다.
   *
   * @param path 서비스 경로
   * @param l 이벤트 핸들러
   */
  public void connect(final String path, final ConnectListener l) {
    // Same request with no extra query attributes.
    connect(path, null, l);
  }

  /**
   * 연결 결과를 받습니다.
   *
   * @param path 서비스 경로
   * @param attrs 속성들
   * @param l 이벤트 핸들러
   */
  public void connect(final String path, final HashMap<String, String> attrs, final ConnectListener l) {
    // Each call starts a new thread. OnStart runs before the request, and OnFinish receives the
    // response body.
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          if (l != null) {
            l.OnStart();
          }
          // The server's host:port is the "server.address" setting; the address below is its default.
          final String url = String.format(Locale.US, "http://%s/spring/select/%s.do%s", System.getProperty("server.address", "192.168.0.5:8080"), path, CommonUtils.mapToQueryString(attrs));
          String resultJson = CommonUtils.downloadUrl(url);
          Logs.e("CommonUtils", resultJson);
          if (l != null) {
            l.OnFinish(resultJson);
          }
        } catch (final IOException e) {
          e.printStackTrace();
          // A failed download still finishes, with no result.
          if (l != null) {
            l.OnFinish(null);
          }
        }
      }
    }).start();
  }
}
