/*
 * Draws a smooth curve through a row of y values, one value per equal-width slot across the view.
 * Callers set the slot count with setNum and each height with setPointValue, and both trigger a
 * redraw. onSizeChanged resets every value to mid-height, so the curve starts as a flat line.
 */
package com.fenvaro.equalizer14.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import equalizer.bassboost.volumeboost.R;

import java.util.Arrays;

import util.DimenUtil;

/**
 * 贝塞尔曲线
 */
public class BezierView extends View {

    private int count = 10;
    private Paint paint;
    private Path path;
    /**
     * Y coordinates in view pixels, one per slot; setNum keeps its length equal to count.
     */
    private float[] values;
    private int width;
    private int height;

    public BezierView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BezierView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        paint.setStrokeWidth(DimenUtil.dpToPx(context, 2));
        path = new Path();
        values = new float[count];
    }

    /**
     * Places each value at the center of its slot: with width 1000 and count 10, space is 100 and
     * the points sit at x 50, 150 and so on. Each cubic runs from one center to the next, with
     * both control points on the shared slot boundary at the old and new heights, which gives the
     * curve a flat tangent at every point. An empty array yields an empty path.
     */
    private Path getBezierPath() {
        path.reset();
        if (null == values || values.length == 0) {
            return path;
        }

        float space = width * 1.0f / count;
        path.moveTo(space / 2, values[0]);
        for (int i = 1; i < values.length; i++) {
            float x = space * i;

            path.cubicTo(x, values[i - 1], x, values[i], (x + space * (i + 1)) / 2, values[i]);
        }
        return path;
    }

    public void setNum(int num) {
        count = num;
        // The new array is all zeros, which is the top edge, until values are set; the mid-height
        // fill happens only in onSizeChanged.
        values = new float[count];
        invalidate();
    }

    public void setPointValue(int position, float value) {
        // Positions at or beyond the current count are ignored.
        if (position >= values.length) {
            return;
        }
        values[position] = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (width > 0 && height > 0) {
            // The stroke color follows the enabled state on every draw.
            if (isEnabled()){
                paint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            }else {
                paint.setColor(Color.parseColor("#363640"));
            }
            canvas.drawPath(getBezierPath(), paint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        Arrays.fill(values, height * 0.5f);
    }


}
