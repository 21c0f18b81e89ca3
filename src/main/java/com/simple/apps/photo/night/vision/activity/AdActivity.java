/*
 * Shows an interstitial ad at most about once an hour and then closes itself, so its launch leaves
 * no screen behind. A "destroyTime" value in the app's default preferences holds the last time an
 * ad was requested. When AdmobUtils reports that an ad has loaded, that time is updated and this
 * activity is started again in single-top mode.
 */
package com.simple.apps.photo.night.vision.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.simple.apps.photo.night.vision.utils.AdmobUtils;

public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFullAdver();
		finish();
	}

	/**
	 * Finishes the activity whenever it comes back to the foreground, for example after the ad is
	 * closed.
	 */
	public void onRestart() {
		finish();
		super.onRestart();
	}

	public void onDestroy() {
		AdmobUtils.onDestroy();
		super.onDestroy();
	}

	private void showFullAdver() {
		final long currentTime = System.currentTimeMillis();
		final SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", 0);
		long destroyTime = prefs.getLong("destroyTime", 0);
		// Zero means no time has been stored yet, so the first launch only records the current
		// time and shows no ad.
		if (destroyTime == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("destroyTime", currentTime);
			editor.commit();
		} else {
			// 60 * 60 * 1000 = 3,600,000 ms, one hour. For example, a stored 1,000,000 with a
			// current time of 5,000,000 is past that limit, so an ad is requested.
			if (destroyTime < currentTime - (60 * 60 * 1000)) {
				AdmobUtils.showAdmob(this, new AdmobUtils.OnAdLoadedListener() {

					@Override
					public void OnAdLoaded() {
						// The time is saved only after a load succeeds, so a failed load leaves
						// the old value and the next launch tries again.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("destroyTime", currentTime);
						editor.commit();
						Intent intent = new Intent(getApplicationContext(), AdActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}

					@Override
					public void OnAdFailed() {
						;
					}
				});
			}
		}
	}
}
