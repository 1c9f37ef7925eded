/*
 * Frame layout that observes an Android Lifecycle, forwarding pause, resume and destroy events to
 * its held adView when one is set.
 */
package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import net.fenvaro.android.xmlparser.BannerAdsCallback;

public class BannerAdLayout extends FrameLayout implements LifecycleObserver {

    private com.google.android.gms.ads.h adView;



    protected BannerAdLayout(Context context) {

        super(context);
    }



    // The callback is not used by this layout.
    public void setOnBannerAdsCallBack(BannerAdsCallback callback) {
    }


    /**
     * Called on ON_PAUSE only once this layout is added as an observer to a Lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void pause() {
        if (adView != null) adView.c();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void resume() {
        if (adView != null) adView.d();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy() {
        // Any Throwable is printed, not rethrown from the lifecycle callback.
        try {
            if (adView != null) {
                adView.a();
                // Clearing adView after a() turns later lifecycle events into no-ops.
                adView = null;
                removeAllViews();
            }
        } catch (Throwable r) {
            r.printStackTrace();
        }
    }
}
