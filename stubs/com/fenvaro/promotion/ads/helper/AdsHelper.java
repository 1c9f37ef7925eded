package com.fenvaro.promotion.ads.helper;

import android.app.Activity;
import android.app.Application;

/**
 * Stand-in for the interstitial ad helper of the promotion library (not part of this build).
 * No ad is ever loaded: isAdReady answers false and show does nothing.
 */
public final class AdsHelper {
    private static AdsHelper instance;

    public static synchronized AdsHelper getInstance(Application application) {
        if (instance == null) {
            instance = new AdsHelper();
        }
        return instance;
    }

    public boolean isAdReady() {
        return false;
    }

    public void show(Activity activity) {
    }
}
