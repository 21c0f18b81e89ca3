/*
 * Runs the main screen of a photo app: images chosen from a gallery, a multi-picker or a crop flow
 * are shown in a ViewPager adapter, and the adapter's processed bitmaps can later be saved or
 * shared. Selections arrive through onActivityResult or the crop callbacks, and each one replaces
 * pathList and refreshes the adapter. The adapter's bitmap cache is shared state: goSave reads
 * entries keyed "<index>_1", and a re-crop evicts both keys for the selected index. Long work runs
 * off the UI thread and is bracketed by PROCESS_START and PROCESS_END messages on m_CommonHandler.
 */
package com.simple.apps.photo.night.vision.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.adapter.ViewPagerAdapter;
import com.simple.apps.photo.night.vision.cropper.utils.CropConfig;
import com.simple.apps.photo.night.vision.cropper.utils.CropUtils;
import com.simple.apps.photo.night.vision.utils.CommonUtils;
import com.simple.apps.photo.night.vision.utils.DialogUtil;
import com.simple.apps.photo.night.vision.utils.ImageWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MainActivity extends PermissionActivity {


	public static String TAG = "MainActivity";
	// Paths of the images now in the pager, in pager order, so index i matches cache key "i_1";
	// null until something is selected.
	private ArrayList<String> pathList = null;
	private ViewPagerAdapter adapter = null;

	// Created with the activity and reused for every crop; the crop dialog overwrites only its
	// aspect fields, so an earlier choice stays until a new ratio is picked.
	private CropConfig mCropParams = new CropConfig(MainActivity.this);
	private FirebaseAnalytics mFirebaseAnalytics;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Ads are initialised before the super call.
		MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
		super.onCreate(savedInstanceState);
		// The global ImageLoader is initialised here, before any adapter is created, because the
		// pager's adapter is built straight after.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Toolbar toolBar = findViewById(R.id.toolBar);
		toolBar.setLogo(R.drawable.ic_launcher_114);
		setSupportActionBar(toolBar);

		((TextView) findViewById(R.id.txt_title)).setText(getResources().getString(R.string.app_name).replace("\n", " "));

		ViewPager viewPager = findViewById(R.id.ViewPager);

		// A null list gives an empty pager until the user selects images.
		adapter = new ViewPagerAdapter(MainActivity.this, null);
		viewPager.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// The gallery and reset menu items are consumed here with no action.
		if (item.getItemId() == R.id.menu_gallery) {
			return true;
		}

		// Save and file-share only run when there is at least one image. Save asks for
		// confirmation first, while share starts at once. Both then fall through to the super
		// call.
		if ((item.getItemId() == R.id.menu_save || item.getItemId() == R.id.menu_file_share) && pathList != null && pathList.size() > 0) {

			if (item.getItemId() == R.id.menu_save) {
				DialogUtil.showDialog(MainActivity.this, R.string.popup_title_noti, R.string.popup_msg_save_image, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						goSave(item.getItemId());
					}
				});
			} else {
				goSave(item.getItemId());
			}

		}

		if (item.getItemId() == R.id.menu_init) {
			return true;
		}

		if (item.getItemId() == R.id.menu_share) {
			// Shares plain text made of the app name (newlines turned into spaces) and a store
			// link built from this package name.
			CommonUtils.sendMessage(MainActivity.this,
					String.format(Locale.US, "[%s]\n" + "https://play.google.com/store/apps/details?id=%s", getResources().getString(R.string.app_name).replace("\n", " "), getPackageName()));
		}
		return super.onOptionsItemSelected(item);

	}

	// Saves or shares every image on a worker thread. Each slot in pathArray starts as the
	// original path and is replaced by the path returned from onSave only when the adapter holds a
	// processed bitmap for that index. For example, i = 2 looks up key "2_1" and, if found, saves
	// it under "<millis>_2". The last argument of onSave is true for sharing and false for saving.
	// A failure on one item is logged and that slot keeps its original path.
	private void goSave(final int id) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				final String[] pathArray = new String[pathList.size()];

				for (int i = 0; i < pathList.size(); i++) {

					// PROCESS_START is sent once before the first item and PROCESS_END once after
					// the last, so every save pairs them. Callers only start a save when pathList is
					// non-empty, so the pair is always sent.
					if (i == 0) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100L);
							}
						});
					}
					try {
						pathArray[i] = pathList.get(i);
						if(adapter != null && adapter.cacheFactory != null){
							Bitmap bitmap = adapter.cacheFactory.getBitmapFromCache(String.format(Locale.US, "%d_1", i));
							if(bitmap != null) {
								pathArray[i] = onSave(bitmap, System.currentTimeMillis() + "_" + (i), id != R.id.menu_save);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (i == pathList.size() - 1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Sharing happens only after the loop, so it receives the full
								// array of paths.
								if (id == R.id.menu_file_share) {
									CommonUtils.sendMediaFile(MainActivity.this, "image/*", pathArray);
								}
								m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
							}
						});
					}
				}

			}
		});
		thread.start();

	}

	@Override
	public CropConfig getCropConfig() {
		return mCropParams;
	}

	@Override
	public void onImageCropped(Uri uri, boolean fromCamera) {
		// Camera results are renamed to "crop.<ext>" in the temporary directory, replacing any
		// older file there, and then go through the same path as a gallery pick with request code
		// 1. If the rename fails, the original uri is used.
		if (fromCamera) {
			String path = uri.getPath();

			String ext = CommonUtils.getMimeType(MainActivity.this, Uri.fromFile(new File(path)));
			File outFile = new File(CommonUtils.getTemporaryDir(getApplicationContext()) + String.format(Locale.US, "/crop.%s", ext.toLowerCase()));

			if (outFile.exists()) {
				outFile.delete();
			}

			// On API 24 and up the uri path contains the "/external_files" segment, and that
			// segment is replaced by the external storage root so that File can find the file on
			// disk.
			if (Build.VERSION.SDK_INT >= 24 && !TextUtils.isEmpty(path)) {
				path = path.replace("/external_files", Environment.getExternalStorageDirectory().getAbsolutePath());
			}

			File file = new File(path);
			if (file.exists()) {
				if (file.renameTo(outFile)) {
					uri = Uri.fromFile(outFile);
				}
			}

			Intent intent = new Intent();
			intent.setData(uri);
			onActivityResult(1, RESULT_OK, intent);
		} else {

			// A non-camera crop replaces only the selected item: its path is swapped in place, and
			// both of its cache keys (plain index and "index_1") are evicted so the adapter
			// rebuilds that page.
			if (adapter != null) {
				if (pathList != null && pathList.size() > 0) {
					String path = uri.getPath();
					if (Build.VERSION.SDK_INT >= 24 && !TextUtils.isEmpty(path)) {
						path = path.replace("/external_files", Environment.getExternalStorageDirectory().getAbsolutePath());
					}

					if (path != null) {
						pathList.remove(adapter.selectedIdx);
						pathList.add(adapter.selectedIdx, path);
						if(adapter.cacheFactory != null) {
							adapter.cacheFactory.removeBitmapToCache(String.valueOf(adapter.selectedIdx));
							adapter.cacheFactory.removeBitmapToCache(String.format(Locale.US, "%d_1", adapter.selectedIdx));
						}
					}

				}

				adapter.setItems(pathList);
			}

		}
	}

	@Override
	public void onImageCanceled() {

	}

	@Override
	public void onImageFailed(String msg) {

	}

	// Builds "<temp dir>/temp_<idx>.jpg" (idx 3 gives ".../temp_3.jpg"). If getTemporaryDir
	// throws, it falls back to the same file name in the public Pictures directory.
	public String getTempPath(int idx) {
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		File emptyFile = new File(path);
		emptyFile.getParentFile().mkdirs();

		try {
			path = String.format(Locale.US, "%s/temp_%d.jpg", CommonUtils.getTemporaryDir(getApplicationContext()), idx);
		} catch (Exception e) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			path = String.format(Locale.US, "%s/temp_%d.jpg", path, idx);
			e.printStackTrace();
		}

		return path;
	}

	public void onItemClick(View v) {
		if (adapter != null) {
			adapter.onItemClick(v);
		}

	}

	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.btnDelete) {
			// Reset clears the adapter reference, so init builds a fresh adapter with no items and
			// shows the info panel again.
			DialogUtil.showDialog(MainActivity.this, R.string.popup_title_noti, R.string.popup_msg_init, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					adapter = null;
					init(null);
				}
			});

		}

		if (id == R.id.btnGallery) {
			selectBg("image/*", 1);
		}

		if (id == R.id.btnMulti) {

			Intent mIntent = new Intent(MainActivity.this, MultiPhotoSelectorActivity.class);
			startActivityForResult(mIntent, 6);

		}

		if (id == R.id.btnCrop) {
			// Ratio choices: 0 sets both aspects to 0, 1 gives 1:1, 2 gives 1:2, 3 gives 2:1, 4
			// uses the display size (for example 1080x1920), and 5 asks for custom values.
			new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.popup_title_select_rate)
					.setItems(R.array.popup_rate_list, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mCropParams == null) {
								mCropParams = new CropConfig(MainActivity.this);
							}

							if (which == 0) {
								mCropParams.aspectX = 0;
								mCropParams.aspectY = 0;
							}

							if (which == 1) {
								mCropParams.aspectX = 1;
								mCropParams.aspectY = 1;
							}

							if (which == 2) {
								mCropParams.aspectX = 1;
								mCropParams.aspectY = 2;
							}

							if (which == 3) {
								mCropParams.aspectX = 2;
								mCropParams.aspectY = 1;
							}

							if (which == 4) {
								Point size = CommonUtils.getDisplaySize(MainActivity.this);
								mCropParams.aspectX = size.x;
								mCropParams.aspectY = size.y;
							}

							if (which == 5) {
								LayoutInflater li = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

								final View view = li.inflate(R.layout.input_scale, null);
								new android.support.v7.app.AlertDialog.Builder(MainActivity.this).setTitle(R.string.popup_title_input_scale).setView(view).setCancelable(false)
										.setNegativeButton(R.string.btn_name_cancel, null).setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										EditText editWidth = view.findViewById(R.id.editWidth);
										EditText editHeight = view.findViewById(R.id.editHeigh);
										String sWidth = editWidth.getText().toString();
										String sHeight = editHeight.getText().toString();
										// Both fields must be non-empty before the custom ratio is
										// applied, and a number too large for an int is not one.
										// Otherwise nothing is launched.
										if(!"".equals(sWidth) && !"".equals(sHeight)){
											try {
												// For example, inputs " 16" and "9" become aspect
												// 16:9. If the width parses but the height fails,
												// aspectX keeps the new value.
												mCropParams.aspectX = Integer.parseInt(sWidth.trim());
												mCropParams.aspectY = Integer.parseInt(sHeight.trim());
											} catch (NumberFormatException e) {
												return;
											}
											Intent intent = CropUtils.buildCropFromGalleryIntent(MainActivity.this, mCropParams);
											startActivityForResult(intent, CropUtils.REQUEST_CROP);
										}

									}
								}).create().show();

								// The early return stops the crop from being launched before the
								// custom ratio is entered. Only the input dialog's OK button
								// launches it.
								return;
							}

							Intent intent = CropUtils.buildCropFromGalleryIntent(MainActivity.this, mCropParams);
							startActivityForResult(intent, CropUtils.REQUEST_CROP);
						}
					}).setNegativeButton(R.string.btn_name_cancel, null).create().show();

		}

	}

	// Callback type with one method and no arguments, meant to signal that processing has
	// finished.
	public interface OnProcessingListener {
		void OnProcessDone();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled or failed result is ignored, so neither request code does any work.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case 1:
				// PROCESS_START is sent before the worker starts, and each exit of OnProcessDone
				// sends PROCESS_END.
				m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_START), 100L);
				// ImageWorker handles the picked data and reports back through OnProcessDone.
				new ImageWorker(MainActivity.this, null, requestCode, data, new ImageWorker.OnImageWorkerListener() {

					@Override
					public void OnProcessDone(Bitmap bmp, String outPath) {
						// The bitmap is recycled at once because only outPath is used from here
						// on.
						if (bmp != null && !bmp.isRecycled()) {
							bmp.recycle();
							bmp = null;
							System.gc();
						}

						if (outPath == null) {
							m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
							return;
						}

						// An outPath starting with "http" (any case) is not loaded. The user is
						// told to download it, and it is opened with a view intent.
						if (outPath.toLowerCase().startsWith("http")) {
							m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
							Toast.makeText(MainActivity.this, R.string.toast_msg_download_image, Toast.LENGTH_LONG).show();
							Uri uri = Uri.parse(outPath);
							Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(downloadIntent);
						} else {
							// A local result replaces the whole selection with that single image
							// in a new adapter.
							adapter = null;
							ArrayList<String> selectedList = new ArrayList<String>();
							selectedList.add(outPath);
							init(selectedList);
							m_CommonHandler.sendMessageDelayed(Message.obtain(m_CommonHandler, PROCESS_END), 100L);
						}
					}
				}).execute();
				break;
			case 6:
				// Results from the multi-picker replace the current selection. An empty or missing
				// list leaves the screen as it is.
				ArrayList<String> selectedList = data.getStringArrayListExtra(MultiPhotoSelectorActivity.KEY_MULTI_IMAGES);
				if (selectedList == null || selectedList.size() == 0)
					return;
				adapter = null;
				init(selectedList);
				break;
		}

	}

	// Replaces the selection. It clears the old list before dropping it, shows the item and effect
	// layouts only for a non-empty list, and builds a new adapter when adapter is null. Callers
	// set adapter to null first, so the pager always gets a fresh adapter.
	private void init(ArrayList<String> selectedList) {

		if (pathList != null) {
			pathList.clear();
		}

		pathList = selectedList;

		findViewById(R.id.itemLayout).setVisibility(View.GONE);
		findViewById(R.id.effectLayout).setVisibility(View.GONE);

		if (pathList != null && pathList.size() > 0) {
			findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.effectLayout).setVisibility(View.VISIBLE);
		}



		if (adapter == null) {

			ViewPager viewPager = findViewById(R.id.ViewPager);

			adapter = new ViewPagerAdapter(MainActivity.this, selectedList);
			viewPager.setAdapter(adapter);
		} else {
			adapter.setItems(selectedList);
		}

		showSize(pathList);
	}

	// The info panel is shown only when there are no images and hidden otherwise.
	private void showSize(ArrayList<String> list) {


		ScrollView svInfo = findViewById(R.id.svInfo);


		if(list != null && list.size() > 0){
			svInfo.setVisibility(View.GONE);
		} else {
			svInfo.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onDestroy() {

		// The adapter is released before the ImageLoader disk cache is cleared, and both happen
		// before the super call.
		if (adapter != null) {
			adapter.onDestroy();
		}

		ImageLoader.getInstance().clearDiskCache();

		super.onDestroy();
	}


}
