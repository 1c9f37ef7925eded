/*
 * A single-level version of the spectrum bar. It draws a background bitmap and clips a fill bitmap
 * from the bottom up to show a level from 0 to 15, which callers push through setVisualizerVal.
 * onSizeChanged sizes the clip rectangle and scales both bitmaps to fit the view, right-aligned
 * and vertically centred, before the fill can be seen. Unlike the left-hand view, it has no
 * Visualizer or animation of its own.
 */
package com.fenvaro.equalizer14.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import equalizer.bassboost.volumeboost.R;

public class RightVisualizerView extends View {

    private Bitmap bgBitmap;//cache bgBitmap
    private Bitmap scheduleBitmap;
    private int viewWidth;
    private int viewHeight;
    private int offsetX;
    private int offsetY;

    /**
     * Expected range is 0 to 15, where 0 hides the fill and 15 shows nearly all of it.
     */
    private Byte level = 0;

    private PaintFlagsDrawFilter drawFilter;

    //clipping
    private RectF clipRect = new RectF(); //the amount to clip by in current frame

    public RightVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps(context, attrs);
    }

    private void initBitmaps(Context context, AttributeSet attrs) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_spectrum_right_default, options);
        scheduleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_spectrum_right_schedule, options);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    private void scaleBitmaps() {
        //if we've not been laid out yet or our view is zero size, we can't do anything here
        if (getWidth() > 0 && getHeight() > 0) {
            //scale bitmaps to fit the view
            final int originalWidth = bgBitmap.getWidth();
            final int originalHeight = bgBitmap.getHeight();
            final RectF from = new RectF(0, 0, originalWidth, originalHeight);
            final RectF to = new RectF(0, 0, viewWidth, viewHeight);
            final Matrix m = new Matrix();
            m.setRectToRect(from, to, Matrix.ScaleToFit.CENTER);

            //scale both bitmaps
            try {
                bgBitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(), m, false);
                // The matrix is derived from bgBitmap's size but applied to both bitmaps, so the
                // two need matching dimensions. If the copy throws, the old bitmaps are kept.
                scheduleBitmap = Bitmap.createBitmap(scheduleBitmap, 0, 0, scheduleBitmap.getWidth(), scheduleBitmap.getHeight(), m, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            float[] values = new float[10];
            m.getValues(values);
            final float scaleX = values[Matrix.MSCALE_X];
            final float scaleY = values[Matrix.MSCALE_Y];
            final int scaledWidth = (int) (originalWidth * scaleX);
            final int scaledHeight = (int) (originalHeight * scaleY);

            // This right-aligns the scaled image. For a 100x200 bitmap in a 400x400 view, the
            // scale is min(4, 2) = 2, giving a 200x400 image at offsetX 200 and offsetY 0.
            offsetX = (viewWidth < scaledWidth ? 0 : viewWidth - scaledWidth);
            offsetY = (viewHeight >= scaledHeight ? (viewHeight - scaledHeight) / 2 : 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, offsetX, offsetY, null);
        }

        if (scheduleBitmap != null) {
            if (level != 0) {
                // For a 150 px view, the step is 10 px: level 15 gives top 6, and level 1 gives
                // top 146.
                clipRect.top = getPaddingTop() + ((15 - level) * (getHeight() / 15) + 6);
            } else {
                // Setting top equal to bottom gives a zero-height clip, so no fill is drawn.
                clipRect.top = clipRect.bottom;
            }
            canvas.save();
            canvas.clipRect(clipRect);
            canvas.drawBitmap(scheduleBitmap, offsetX, offsetY, null);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipRect.left = 0;
        clipRect.right = w;
        // The clip starts with zero height until onDraw moves its top edge for a non-zero level.
        clipRect.bottom = clipRect.top = h;
        viewWidth = w;
        viewHeight = h;
        scaleBitmaps();
    }

    public void setVisualizerVal(Byte level) {
        this.level = level;
        // invalidate must run on the UI thread, so callers on other threads need to post this call
        // there.
        invalidate();
    }

}
