package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the gift badge of the cross-promotion library (not part of this build). It has no
 * promoted apps to show: refresh leaves it empty.
 */
public class GiftBadgeActionView extends FrameLayout {

    public GiftBadgeActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
    }
}
