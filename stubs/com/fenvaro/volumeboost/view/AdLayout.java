package com.fenvaro.volumeboost.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the banner ad container (ad SDK not part of this build). It stays empty: refresh
 * loads no ad.
 */
public class AdLayout extends FrameLayout {

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
    }
}
