/*
 * Stand-in for the Google Mobile Ads SDK's MobileAds (not served by Maven Central). It serves no
 * real ads: an ad "loads" when the SDK was initialised and the device is online, else it fails.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MobileAds {
    private static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }

    static boolean canServe(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return appId != null && info != null && info.isConnected();
    }
}
