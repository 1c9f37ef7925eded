/*
 * Draws a stroked ring centred in the view, with colours read from SwitchStyle.current() at each
 * draw, so a style change shows on the next invalidate. setMarqueeOn switches the ring between a
 * sweep of the marquee colours and the style's plain off colour, then requests a redraw.
 */
package com.fenvaro.marquee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import g4.SwitchStyle;

/**
 * The drawer's small preview of the marquee: a ring in the marquee colours while it is on, in the
 * style's off colour while it is off.
 */
public class MarqueeSmallCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean marqueeOn;

    public MarqueeSmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // 3 dp in pixels; e.g. at density 2 the stroke is 6 px.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setMarqueeOn(boolean on) {
        marqueeOn = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        SwitchStyle style = SwitchStyle.current();
        if (marqueeOn) {
            int[] colors = style.getMarqueeColors();
            // Repeats the first colour at the end, so the sweep closes without a seam.
            paint.setShader(new SweepGradient(cx, cy, new int[]{colors[0], colors[1], colors[2], colors[0]}, null));
        } else {
            // The shader is cleared because a set shader would take precedence over setColor.
            paint.setShader(null);
            paint.setColor(style.getOffColor());
        }
        // The radius is pulled in by half the stroke so the ring is not clipped at the view edge;
        // e.g. a 100 px square with a 6 px stroke gives a radius of 50 - 3 = 47.
        canvas.drawCircle(cx, cy, Math.min(cx, cy) - paint.getStrokeWidth() / 2, paint);
    }
}
