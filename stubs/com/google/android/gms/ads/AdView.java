/*
 * Stand-in for the Google Mobile Ads SDK's AdView (not served by Maven Central): a plain grey
 * banner that shows once its ad "loads" (see MobileAds) and stays hidden when the load fails.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setVisibility(View.GONE);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(MobileAds.canServe(getContext()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void destroy() {
        setVisibility(View.GONE);
    }
}
