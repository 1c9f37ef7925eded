/*
 * Animates by reposting a Runnable on the view every FRAME_MS while running is true. Each step
 * advances angle by 3 degrees and invalidates, and onDraw rotates a new sweep gradient by that
 * angle around the centre. start and stop only toggle the flag and the pending callback. Detaching
 * from the window stops the loop, so it cannot outlive the view.
 */
package com.fenvaro.marquee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import g4.SwitchStyle;

/**
 * A light that runs round the edge of the view: a rounded frame in the colours of the style in use
 * (SwitchStyle), whose gradient turns while the marquee runs.
 */
public class MarqueeView extends View {
    /**
     * About 60 frames a second; at 3 degrees a step, one full turn takes 120 steps, roughly 1.9 s.
     */
    private static final long FRAME_MS = 16;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix rotation = new Matrix();
    private final RectF frame = new RectF();
    private final float cornerRadius;
    private float angle;
    private boolean running;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the angle between 0 and 357; e.g. 357 + 3 gives 0.
            angle = (angle + 3) % 360;
            invalidate();
            // Checked on every step, so clearing the flag ends the loop; stop also removes a step
            // that is already queued.
            if (running) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 24 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * density);
    }

    public void start() {
        // The guard keeps a second start from queuing a second runnable, which would double the
        // speed.
        if (!running) {
            running = true;
            postDelayed(step, FRAME_MS);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(step);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int[] colors = SwitchStyle.current().getMarqueeColors();
        // The first colour closes the circle, so the gradient has no seam.
        SweepGradient gradient = new SweepGradient(cx, cy,
                new int[]{colors[0], colors[1], colors[2], colors[0]}, null);
        rotation.setRotate(angle, cx, cy);
        gradient.setLocalMatrix(rotation);
        paint.setShader(gradient);
        float half = paint.getStrokeWidth() / 2;
        // Inset by half the stroke, so the whole line stays inside the view bounds.
        frame.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawRoundRect(frame, cornerRadius, cornerRadius, paint);
    }
}
