package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;

/**
 * Stand-in for AppLovin MAX's banner view, with no ad network behind it: a plain placeholder that
 * says "Ad" once loaded.
 */
public class MaxAdView extends TextView {
    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
    }

    /**
     * The parameters are dropped here, while MAX sends them with the ad request.
     */
    public void setExtraParameter(String key, String value) {
    }

    public void setLocalExtraParameter(String key, Object value) {
    }

    public void loadAd() {
        setText("Ad");
    }

    public void destroy() {
    }

    public MaxAdFormat getAdFormat() {
        return MaxAdFormat.BANNER;
    }
}
