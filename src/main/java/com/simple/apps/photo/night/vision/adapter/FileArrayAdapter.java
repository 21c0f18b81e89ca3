/*
 * Shows file paths in a list, each row as path text with an image thumbnail or a generic file icon
 * on its left. Thumbnails for jpeg, jpg, png, gif and tiff files come from a lazily created
 * ThumbCreator cache. On a cache miss the whole path list is queued with it, and a Handler redraws
 * the list whenever the creator posts a message. setStopThumbCreator cancels that work and drops
 * the creator, so the next miss builds a new one.
 */
package com.simple.apps.photo.night.vision.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.utils.CommonUtils;
import com.simple.apps.photo.night.vision.utils.FileManager;
import com.simple.apps.photo.night.vision.utils.ThumbCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class FileArrayAdapter extends ArrayAdapter<String> {
	private Context _Context;
	/**
	 * Paths read by getView and queued for thumbnails; set_FileList replaces only this reference,
	 * not the list held by the ArrayAdapter superclass.
	 */
	private ArrayList<String> _FileList;
	private FileManager _FileMag;
	/**
	 * Created on the first thumbnail lookup and reset to null by setStopThumbCreator.
	 */
	private ThumbCreator _ThumbCreator;

	/**
	 * resourceId names the TextView inside the row layout; the other constructor uses
	 * android.R.id.text1.
	 */
	public FileArrayAdapter(Context context, int simpleListItem1, int resourceId, ArrayList<String> fileList, FileManager dir) {
		super(context, simpleListItem1, resourceId, fileList);
		_Context = context;
		_FileList = fileList;
		_FileMag = dir;
	}

	public FileArrayAdapter(Context context, int simpleListItem1, ArrayList<String> fileList, FileManager dir) {
		super(context, simpleListItem1, android.R.id.text1, fileList);
		_Context = context;
		_FileList = fileList;
		_FileMag = dir;
	}

	public void set_FileList(ArrayList<String> fileList) {
		this._FileList = fileList;
	}
	

	public void setStopThumbCreator() {
		if(_ThumbCreator != null) {
			_ThumbCreator.setCancelThumbnails(true);
			_ThumbCreator = null;
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given, otherwise inflates the platform dialog-item layout,
		// whose text view has the id android.R.id.text1.
		View thisView = convertView;
		if (thisView == null) {
			LayoutInflater mInflater = (LayoutInflater) _Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			thisView = mInflater.inflate(android.R.layout.select_dialog_item, null);
		}

		String fileName = _FileList.get(position);
		File file = new File(fileName);

		// 디렉토리 및 권한 체크
		String info = "-";
		if (file.isDirectory()) {
			info += "d";
		}
		if (file.canRead()) {
			info += "r";
		}
		if (file.canWrite()) {
			info += "w";
		}

		// 파일 정보 표시
		if (file.isFile()) {
			double fileSize = file.length();


			String size = "bytes";

			// Picks the largest unit the size exceeds, with two decimals: 1,500,000 bytes is over
			// 1,048,576, giving "1.43 MB "; a size of exactly 1024 shows as "1024.00 bytes ".
			if(fileSize > (double) 1024 * 1024 * 1024){		// GB
				fileSize = fileSize / (1024 * 1024 * 1024);
				size = String.format(Locale.US, "%.2f GB ", fileSize);
			}else if(fileSize < (double) 1024 * 1024 * 1024 && fileSize > (double) 1024 * 1024) {	// MB
				fileSize = fileSize / (1024 * 1024);
				size = String.format(Locale.US, "%.2f MB ", fileSize);
			}else if(fileSize <  (double) 1024 * 1024 && fileSize > 1024) {							// KB
				fileSize = fileSize / 1024;
				size = String.format(Locale.US, "%.2f KB ", fileSize);
			}else{														// bytes
				size = String.format(Locale.US, "%.2f bytes ", fileSize);
			}

			if (file.isHidden()) {
				String detail = "(hidden) | " + size + " | " + info;
			} else {
				String detail = size + " | " + info;
			}
		}

		TextView view = thisView.findViewById(android.R.id.text1);
		view.setText(fileName);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setCompoundDrawablesWithIntrinsicBounds(getThumbnail(file), null, null, null);
		// Converts 5 dp to pixels rounded to nearest, for example 10 px at density 2.0.
		int dp5 = (int) (5 * this._Context.getResources().getDisplayMetrics().density + 0.5f);
		view.setPadding(dp5, dp5, dp5, dp5);
		view.setCompoundDrawablePadding(dp5);
		return thisView;
	}

	private Bitmap getThumbOfImageFile(File file) {
		Bitmap b = null;
		int size = 0;

		if (this._ThumbCreator == null) {
			// Thumbnail edge is 80 dp in pixels, such as 160 at density 2.0, fixed when the
			// creator is first built.
			size = (int) (80 * this._Context.getResources().getDisplayMetrics().density + 0.5f);
			this._ThumbCreator = new ThumbCreator(size, size);
		}
		b = this._ThumbCreator.getCachedBitmap(file.getPath());
		if (b == null) {
			// 썸네일 생성 완료 시 목록 갱신
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					FileArrayAdapter.this.notifyDataSetChanged();
					return true;
				}

			});
			// On a miss the whole path list is queued, not just this file, and any message from
			// the creator redraws the list.
			this._ThumbCreator.createNewThumbnail(_FileList, handler);

			// Started only when not already running; later misses just queue more work.
			if (!this._ThumbCreator.isAlive()) {
				this._ThumbCreator.start();
			}
			// Returns null on a miss; the row is drawn again when the creator posts.
			return b;
		} else {
			return b;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private Drawable getThumbnail(File path) {
		if (path != null && path.isFile()) {
			String fileName = path.toString();
			// The extension is the text after the last dot; a name with no dot yields the whole
			// path, which matches no image type.
			String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
			if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("tiff")) {
				// Empty files skip thumbnailing and get the generic icon.
				if(path.length() != 0){
					try {
						return new BitmapDrawable(_Context.getResources(),getThumbOfImageFile(path));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Chooses between Context.getDrawable, available from API 21, and the older
		// Resources.getDrawable by CommonUtils.hasLolliPop().
		return CommonUtils.hasLolliPop() ? _Context.getDrawable(R.drawable.file_icon) : _Context.getResources().getDrawable(R.drawable.file_icon);
	}
}
