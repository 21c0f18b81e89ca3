package com.simple.apps.photo.night.vision.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.simple.apps.photo.night.vision.R;
import com.simple.apps.photo.night.vision.activity.AdActivity;
import com.simple.apps.photo.night.vision.activity.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Ads (full-screen and banner) and the server's notice.
 */
public class AdmobUtils {

    public interface ConnectListener {
        void onFinish(String result);
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded();

        void OnAdFailed();
    }

    private static final String FULL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";

    /** Set by a purchase of the ad-free version; this app sells none, so ads show. */
    static boolean adFree = false;

    private static AdView adView;

    /** Whether this install is free of ads. */
    public static boolean hasAdver(Context context) {
        return adFree;
    }

    /** Asks the app's server for a notice for this app and language. */
    public static void connect(final Activity activity, final ConnectListener listener) {
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("pkg", activity.getPackageName());
        attrs.put("lang", Locale.getDefault().getLanguage());
        ((BaseActivity) activity).connect("notice", attrs, new BaseActivity.ConnectListener() {
            @Override
            public void OnStart() {
            }

            @Override
            public void OnFinish(final String s) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinish(s);
                    }
                });
            }
        });
    }

    /** Starts AdActivity, which shows a full-screen ad at most once an hour. */
    public static void showFullAdver(Activity activity) {
        activity.startActivity(new Intent(activity, AdActivity.class));
    }

    /** Loads a full-screen ad and shows it once it is loaded. */
    public static void showAdmob(Activity activity, final OnAdLoadedListener listener) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(FULL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
                listener.OnAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.OnAdFailed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Adds a banner at the bottom of the screen, once. */
    public static void makeAdver(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.container);
        if (container == null || (adView != null && adView.getParent() == container)) {
            return;
        }
        adView = new AdView(activity);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Destroys the banner when the screen that holds it is closing. */
    public static void onDestroy() {
        if (adView != null && ((Activity) adView.getContext()).isFinishing()) {
            adView.destroy();
            adView = null;
        }
    }
}
