/*
 * Binds a list of image file paths to pager pages, each showing a zoomable decoded bitmap, and
 * applies edits chosen from menu items to the page that is currently selected. Each position keeps
 * two bitmaps in a memory cache: the plain position key (for example "3") holds the base image and
 * the "_1" key ("3_1") holds the edited working copy. Pages are decoded through the image view's
 * message queue, while filtering and saving run on background threads that bracket their work with
 * PROCESS_START and PROCESS_END messages to the hosting MainActivity. selectedIdx, set by the
 * pager, decides which page and which cache entries every menu action touches.
 */
package com.simple.apps.photo.night.vision.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.activity.CommonActivity;
import com.simple.apps.photo.night.vision.activity.MainActivity;
import com.simple.apps.photo.night.vision.cache.utils.CacheFactory;
import com.simple.apps.photo.night.vision.cropper.utils.CropConfig;
import com.simple.apps.photo.night.vision.cropper.utils.CropUtils;
import com.simple.apps.photo.night.vision.filter.GammaFilter;
import com.simple.apps.photo.night.vision.filter.LightenFilter;
import com.simple.apps.photo.night.vision.filter.NightVisionFilter;
import com.simple.apps.photo.night.vision.utils.CommonUtils;
import com.simple.apps.photo.night.vision.utils.DialogUtil;
import com.simple.apps.photo.night.vision.utils.GIFDecoder;
import com.simple.apps.photo.night.vision.utils.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Keys in views, keys in the cache and selectedIdx are all list positions, so they match the right
 * file only while pathList keeps the same order.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private Activity activity;
    /**
     * Live page views by position, filled in instantiateItem and cleared in destroyItem; menu
     * actions look up the selected page here and do nothing to the display if it is absent.
     */
    SparseArray<View> views = new SparseArray<>();
    private ArrayList<String> pathList;
    private HashMap<String, String> pathMap;
    public CacheFactory cacheFactory;
    /**
     * Position last reported by setPrimaryItem; it is 0 until the pager reports one.
     */
    public int selectedIdx;

    public ViewPagerAdapter(Activity activity, ArrayList<String> pathList) {
        this.activity = activity;
        this.pathList = pathList;
        this.pathMap = new HashMap<>();
        this.cacheFactory = CacheFactory.getInstance(activity, CacheFactory.CacheType.MEMORY);
        // Clears the cache right after obtaining it, so bitmaps stored under position keys for an
        // earlier list are not shown for the new list's pages.
        onDestroy();
    }

    /**
     * Swaps the list reference and then rebinds live pages through the overridden
     * notifyDataSetChanged.
     */
    public void setItems(ArrayList<String> list) {
        pathList = list;
        notifyDataSetChanged();
    }

    public ArrayList<String> getItems() {
        return pathList;
    }

    /**
     * Overwrites the entry at selectedIdx in the same list object and returns it, e.g. selectedIdx
     * 1 on [a, b, c] gives [a, replacePath, c]; a null path or an empty list leaves it unchanged.
     * Cached bitmaps for that position are not touched here.
     */
    public ArrayList<String> getReplaceItems(String replacePath) {
        if (pathList != null && pathList.size() > 0 && replacePath != null) {
            pathList.remove(selectedIdx);
            pathList.add(selectedIdx, replacePath);
        }
        return pathList;
    }

    @Override
    public int getCount() {
        return (pathList == null) ? 0 : pathList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflates with attachToRoot false and adds the view by hand, since the pager expects
        // instantiateItem to put the page into the container itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.recycle_view_items, container, false);
        container.addView(view);

        // Registered before binding so onItemClick and notifyDataSetChanged can find this page by
        // its position.
        views.put(position, view);
        setFileBackground(new ViewPagerHolder(view), pathList.get(position), position);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Called by the pager for the page now on screen; every menu action and the crop file name
        // read this value.
        selectedIdx = position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Binding with a null path posts a run that loads nothing, so the page is dropped without
        // reading any file; its cached bitmaps stay under its position keys.
        setFileBackground(new ViewPagerHolder(view), null, position);
        container.removeView(view);
        views.remove(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The full file path serves as the page title.
        return pathList.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebinds every page still in views with the path now in pathList at the same position,
        // before the pager itself is told. A page past the end of a shorter list gets no path.
        for (int i = 0; i < views.size(); i++) {
            int key = views.keyAt(i);
            View view = views.get(key);
            if (view != null) {
                setFileBackground(new ViewPagerHolder(view), key < getCount() ? pathList.get(key) : null, key);
            }
        }

        super.notifyDataSetChanged();
    }

    public void onDestroy() {
        if (cacheFactory != null) {
            cacheFactory.clearCache();
        }
    }

    /**
     * Loads a page image asynchronously: the posted run first tries the edited "_1" entry, and on
     * a miss decodes the file and caches the result under the plain position key before showing it
     * and its size. Because the edited entry is checked first, a page re-created while the cache
     * still holds its edit shows the edit rather than the file.
     */
    private void setFileBackground(final ViewPagerHolder holder, final String filePath, final int position) {
        final SubsamplingScaleImageView imgView = holder.samplingImgView;
        imgView.setMaxScale(5f);
        if (imgView != null) {
            // Posting moves the decode onto the view's message queue, so it runs on the UI thread
            // after this method returns rather than inline.
            imgView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (filePath != null) {
                            Bitmap bitmap = null;
                            bitmap = cacheFactory.getBitmapFromCache(String.format(Locale.US, "%d_1", position));

                            // The type is judged from the MIME type of a file URI, compared
                            // case-insensitively with "GIF".
                            if ("GIF".equalsIgnoreCase(CommonUtils.getMimeType(activity, Uri.fromFile(new File(filePath))))) {

                                try {
                                    if (bitmap == null) {
                                        // A GIF is read through GIFDecoder from a stream on the
                                        // file into a single bitmap.
                                        bitmap = new GIFDecoder(activity).getBitmap(new FileInputStream(filePath));
                                        bitmap = ImageUtil.autoRotatedBitmap(activity, filePath, bitmap);
                                        cacheFactory.addBitmapToCache(String.valueOf(position), bitmap);
                                    }
                                    imgView.setImage(ImageSource.cachedBitmap(bitmap));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (bitmap == null) {
                                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                                    // Decoding is sampled against the screen width and height in
                                    // pixels rather than the file's full size.
                                    bitmap = ImageUtil.decodeSampledBitmapFromPath(filePath, dm.widthPixels, dm.heightPixels);
                                    // The rotation step takes the file path, and its result is
                                    // what gets cached as the base, so later rotate and filter
                                    // actions start from it.
                                    bitmap = ImageUtil.autoRotatedBitmap(activity, filePath, bitmap);

                                    cacheFactory.addBitmapToCache(String.valueOf(position), bitmap);
                                }

                                imgView.setImage(ImageSource.cachedBitmap(bitmap));
                            }

                            // The size label reads the base bitmap under the plain position key,
                            // not the bitmap just displayed.
                            showSize(holder, pathList.get(position), position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            imgView.setVisibility(View.VISIBLE);
        }

        // The touch listener below forwards every event on the image view to this detector and
        // returns its result as the handled flag.
        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (imgView.isReady()) {
                    return true;
                }

                return true;
            }
        });

        imgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Looks up the two child views of a page layout; a fresh holder is built from the view each
     * time one is needed, since none is stored on it.
     */
    public class ViewPagerHolder {
        private SubsamplingScaleImageView samplingImgView;
        private TextView txtSize;

        public ViewPagerHolder(View view) {
            samplingImgView = view.findViewById(R.id.SubsamplingScaleImageView);
            txtSize = view.findViewById(R.id.txtSize);
        }
    }

    /**
     * Shows the base bitmap's pixel size, e.g. "1080 X 1920"; a null path hides the label instead.
     */
    private void showSize(final ViewPagerHolder holder, final String filePath, final int position) {
        TextView txtSize = holder.txtSize;

        if (filePath != null) {
            Bitmap bitmap = cacheFactory.getBitmapFromCache(String.valueOf(position));
            txtSize.setText(bitmap.getWidth() + " X " + bitmap.getHeight());
        } else {
            txtSize.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches a menu item by its view id against the page at selectedIdx; nothing happens for
     * an empty list or a null path at that position. The filter, save and share branches cast
     * activity to MainActivity, so they require it as the host.
     */
    public void onItemClick(View view) {
        final int id = view.getId();
        if (pathList == null || pathList.size() == 0) { return; }

        final String tempPath = pathList.get(selectedIdx);
        if (tempPath == null) { return; }

        // 초기화
        if (id == R.id.itemRefresh) {
            // Reset copies the base bitmap into the edited slot and shows the base, discarding
            // earlier edits for this page.
            View v = views.get(selectedIdx);
            if (v != null) {
                Bitmap bitmap = cacheFactory.getBitmapFromCache(String.valueOf(selectedIdx));
                cacheFactory.addBitmapToCache(String.format(Locale.US, "%d_1", selectedIdx), ImageUtil.copyBitmap(activity, bitmap));
                ViewPagerHolder holder = new ViewPagerHolder(v);
                holder.samplingImgView.setImage(ImageSource.cachedBitmap(bitmap));
            }
        }

        // 회전
        if (id == R.id.itemRotate) {
            View v = views.get(selectedIdx);
            if (v != null) {
                // Rotation turns both the base and the edited bitmap 90 degrees and writes each
                // back under its own key, keeping them in the same orientation; the edited one is
                // shown if present, otherwise the base.
                Bitmap src = ImageUtil.getRotatedBitmap(cacheFactory.getBitmapFromCache(String.valueOf(selectedIdx)), 90);
                cacheFactory.addBitmapToCache(String.valueOf(selectedIdx), src);

                Bitmap bitmap = ImageUtil.getRotatedBitmap(cacheFactory.getBitmapFromCache(String.format(Locale.US, "%d_1", selectedIdx)), 90);
                cacheFactory.addBitmapToCache(String.format(Locale.US, "%d_1", selectedIdx), bitmap);

                ViewPagerHolder holder = new ViewPagerHolder(v);
                holder.samplingImgView.setImage(ImageSource.cachedBitmap(bitmap != null ? bitmap : src));
            }
        }

        // 잘라내기
        if (id == R.id.itemCrop) {
            // Crop first asks for an aspect ratio from a list, then starts the crop activity on a
            // copy of the selected file.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.popup_title_select_rate)
                    .setItems(R.array.popup_rate_list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final CropConfig cropParams = new CropConfig(activity);

                            // Indexes 0 to 4 set the ratio directly and reach the crop call at the
                            // end; index 5 returns early and starts the crop from its own input
                            // dialog instead.
                            if (which == 0) {
                                cropParams.aspectX = 0;
                                cropParams.aspectY = 0;
                            }

                            if (which == 1) {
                                cropParams.aspectX = 1;
                                cropParams.aspectY = 1;
                            }

                            if (which == 2) {
                                cropParams.aspectX = 1;
                                cropParams.aspectY = 2;
                            }

                            if (which == 3) {
                                cropParams.aspectX = 2;
                                cropParams.aspectY = 1;
                            }

                            if (which == 4) {
                                // The display size in pixels becomes the ratio, e.g. 1080 by 1920.
                                Point p = CommonUtils.getDisplaySize(activity);
                                cropParams.aspectX = p.x;
                                cropParams.aspectY = p.y;
                            }

                            if (which == 5) {
                                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // The input layout is inflated without a parent because the dialog
                                // takes it as its content view.
                                final View view = inflater.inflate(R.layout.input_scale, null);

                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.popup_title_input_scale)
                                        .setView(view)
                                        .setCancelable(false)
                                        .setNegativeButton(R.string.btn_name_cancel, null)
                                        .setPositiveButton(R.string.btn_name_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                EditText editWidth = view.findViewById(R.id.editWidth);
                                                EditText editHeight = view.findViewById(R.id.editHeigh);

                                                // Values are trimmed before parsing, so " 16 "
                                                // becomes 16, while a field of only spaces passes
                                                // the empty check and then fails parsing, which also
                                                // returns.
                                                String strWidth = editWidth.getText().toString();
                                                String strHeight = editHeight.getText().toString();

                                                // An empty field, or a number too large for an int,
                                                // closes the dialog without starting a crop.
                                                if ("".equals(strWidth) || "".equals(strHeight)) { return; }

                                                try {
                                                    cropParams.aspectX = Integer.parseInt(strWidth.trim());
                                                    cropParams.aspectY = Integer.parseInt(strHeight.trim());
                                                } catch (NumberFormatException e) {
                                                    return;
                                                }

                                                // The crop result comes back to the activity's
                                                // onActivityResult under CropUtils.REQUEST_CROP.
                                                Intent intent = CropUtils.buildCropFromFileIntent(activity, getCropPath(tempPath), cropParams);
                                                activity.startActivityForResult(intent, CropUtils.REQUEST_CROP);
                                            }
                                        }).create().show();
                                return;
                            }

                            Intent intent = CropUtils.buildCropFromFileIntent(activity, getCropPath(tempPath), cropParams);
                            activity.startActivityForResult(intent, CropUtils.REQUEST_CROP);
                        }
                    })
                    .setNegativeButton(R.string.btn_name_cancel, null)
                    .create().show();
        }

        // 저장 또는 공유
        if (id == R.id.itemSave || id == R.id.itemShare) {

            // Saving asks for confirmation first, while sharing goes straight to goSave.
            if (id == R.id.itemSave) {
                DialogUtil.showDialog(activity, R.string.popup_title_noti, R.string.popup_msg_save_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewPagerAdapter.this.goSave(id);
                    }
                });
            } else {
                goSave(id);
            }

        }

        // 적용
        if (id == R.id.itemDone) {
            // Apply needs an edited bitmap; with none in the "_1" slot the action is ignored
            // before any dialog opens.
            final Bitmap tmpmap = cacheFactory.getBitmapFromCache(String.format(Locale.US, "%d_1", selectedIdx));
            if (tmpmap == null) { return; }

            DialogUtil.showDialog(activity, R.string.popup_title_noti, R.string.popup_msg_default_image, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After confirmation the edited bitmap is copied into the base slot, so later
                    // filters, rotations and resets start from this result.
                    cacheFactory.addBitmapToCache(String.valueOf(selectedIdx), ImageUtil.copyBitmap(activity, tmpmap));
                    Toast.makeText(activity, R.string.toast_msg_default_image, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 3가지 필터링
        if (id == R.id.itemWeak || id == R.id.itemMedium || id == R.id.itemStrong) {

            final View v = views.get(selectedIdx);
            // The page is fixed here, so a swipe while the filter runs leaves its result on this page.
            final int idx = selectedIdx;

            if (v != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The cast requires the host to be MainActivity.
                        final MainActivity activity = (MainActivity)ViewPagerAdapter.this.activity;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // PROCESS_START is sent before the background work and PROCESS_END
                                // after it, both through the activity's handler on the UI thread with a
                                // 100 ms delay.
                                activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_START), 100);
                            }
                        });

                        // Each filter starts from the base bitmap, not from the last edit, so
                        // choosing a second strength replaces the first instead of stacking on it.
                        Bitmap src = cacheFactory.getBitmapFromCache(String.valueOf(idx));
                        Bitmap bitmap = null;

                        if (id == R.id.itemWeak) {
                            LightenFilter filter = new LightenFilter();
                            bitmap = filter.fastLighten(activity, src);
                        }

                        if (id == R.id.itemMedium) {
                            GammaFilter filter = new GammaFilter();
                            bitmap = filter.changeToGamma(src, 16, 16, 16);
                        }

                        if (id == R.id.itemStrong) {
                            NightVisionFilter filter = new NightVisionFilter(0.4f, 1.1f);
                            bitmap = filter.process(activity, src);
                        }

                        // Whatever the filter returns is stored in the edited slot, and the
                        // display falls back to the base when that result is null.
                        cacheFactory.addBitmapToCache(String.format(Locale.US, "%d_1", idx), bitmap);

                        final Bitmap srcmap = (bitmap != null) ? bitmap : src;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Setting the image is done inside runOnUiThread because views may
                                // only be touched on the UI thread.
                                ViewPagerHolder holder = new ViewPagerHolder(v);
                                holder.samplingImgView.setImage(ImageSource.cachedBitmap(srcmap));

                                activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                            }
                        });
                    }
                }).start();

            }
        }
    }

    /**
     * Runs save or share off the UI thread on the edited bitmap of the page selected when called;
     * idx is fixed first so a swipe during the work does not change which page is written.
     */
    private void goSave(final int id) {
        final int idx = selectedIdx;
        new Thread(new Runnable() {
            private String filePath = null;

            @Override
            public void run() {
                final MainActivity activity = (MainActivity)ViewPagerAdapter.this.activity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_START), 100);
                    }
                });

                // The path defaults to the source file, so with no edited bitmap nothing is
                // written and a share sends the unedited original.
                filePath = pathList.get(idx);
                Bitmap bitmap = cacheFactory.getBitmapFromCache(String.format(Locale.US,"%d_1", idx));

                if (bitmap != null) {
                    if (id == R.id.itemSave) {
                        // Save and share call different onSave overloads; the returned path is
                        // what gets shared.
                        filePath = activity.onSave(bitmap);
                    } else {
                        filePath = activity.onSave(bitmap, null, true);
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saving is done by this point; only share needs the path, and a null path
                        // skips the send.
                        if (id == R.id.itemShare) {
                            if (filePath != null) {
                                CommonUtils.sendMediaFile(activity, "image/*", new String[]{filePath});
                            }
                        }

                        activity.m_CommonHandler.sendMessageDelayed(Message.obtain(activity.m_CommonHandler, CommonActivity.PROCESS_END), 100);
                    }
                });
            }
        }).start();
    }

    /**
     * Copies the source into the crop file for selectedIdx and returns that path, or the original
     * path when the copy fails, so the crop gets a separate file whenever copying works.
     */
    private String getCropPath(String filePath) {
        String path = getCropPath(selectedIdx);
        return CommonUtils.copyFile(filePath, path) ? path : filePath;
    }

    /**
     * Builds the crop file name in the app's temporary directory, e.g. index 2 gives
     * "<tempdir>/crop_2.jpg", falling back to the public Pictures directory when getTemporaryDir
     * throws. The same index always gives the same name, so a later crop of that position reuses
     * the file.
     */
    private String getCropPath(int idx) {
        String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        // The Pictures directory is created up front so the fallback path has an existing parent.
        new File(picturesPath).mkdirs();

        String fileName = "";

        try {
            fileName = String.format(Locale.US, "%s/crop_%d.jpg", CommonUtils.getTemporaryDir(activity), idx);
        } catch (Exception e) {
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            fileName = String.format(Locale.US, "%s/crop_%d.jpg", dirPath, idx);
            e.printStackTrace();
        }

        return fileName;
    }

}
