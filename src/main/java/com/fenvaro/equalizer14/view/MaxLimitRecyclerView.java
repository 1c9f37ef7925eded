/*
 * A RecyclerView whose measured height is capped at 300 dp, so longer content scrolls inside that
 * height.
 */
package com.fenvaro.equalizer14.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import util.DimenUtil;

public class MaxLimitRecyclerView extends RecyclerView {

    private int maxHeight;

    public MaxLimitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMaxHeight();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The content is measured normally first, then only the height is clamped. At density 2
        // the cap is 600 px, so a list measuring 900 px is reported as 600 px.
        super.onMeasure(widthSpec, heightSpec);
        if (maxHeight >= 0) {
            int height = getMeasuredHeight();
            if (height > maxHeight) {
                height = maxHeight;
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    private void initMaxHeight() {
        maxHeight = DimenUtil.dpToPx(getContext(), 300.0F);
    }
}
