/*
 * Draws a background bitmap and, over it, a "schedule" bitmap clipped from the bottom up so that
 * its visible height shows a level from 0 to 15. Two levels are kept. levels[0] is drawn as that
 * bar, and levels[1] is passed to the level listener on every draw. The levels come either from
 * Visualizer FFT captures once setVisualizer registers this view, or from a canned animation that
 * stepAnimation reposts on the Handler every 150 ms. onSizeChanged must run before the bar can
 * appear, because it sizes the clip rectangle and scales both bitmaps and their offsets to the
 * view.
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
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import equalizer.bassboost.volumeboost.R;

public class LeftVisualizerView extends View implements Visualizer.OnDataCaptureListener {

    public static interface OnLevelChangeListener {
        public void onLevelChanged(byte level);
    }

    /**
     * Canned animation frames. stepAnimation reads HIGH_LEVELS into levels[0] and LOW_LEVELS into
     * levels[1] at the same index, so the two arrays must keep equal length and values within the
     * 0 to 15 range that drawLevel maps onto the height.
     */
    private final static byte[] HIGH_LEVELS = {2, 1, 2, 4, 3, 2, 4, 6, 5, 4, 9, 8, 7, 6, 5,
            4, 3, 2, 1, 4, 4, 6, 5, 3, 2, 4, 9, 8, 7, 6, 5, 4, 6, 5, 6, 5, 4, 6, 5, 4, 3, 6, 5, 4,
            3, 10, 9, 8, 7, 6};
    private final static byte[] LOW_LEVELS = {14, 13, 12, 11, 10, 9, 15, 14, 13, 12, 11, 10, 9, 8, 7,
            12, 11, 10, 9, 8, 10, 9, 8, 7, 6, 5, 4, 11, 12, 11, 12, 11, 10, 12, 11, 10, 14, 13, 12,
            11, 10, 15, 14, 13, 12, 15, 14, 13, 12, 15};

    private Bitmap bgBitmap;//cache bgBitmap
    private Bitmap scheduleBitmap;
    //view dimension
    private int viewWidth;
    private int viewHeight;
    //bitmap offsets
    private int offsetX;
    private int offsetY;
    //clipping
    private RectF clipRect = new RectF(); //the amount to clip by in current frame
    private PaintFlagsDrawFilter drawFilter;
    //the level changing listener
    private OnLevelChangeListener levelListener;
    /**
     * Divisor for FFT magnitudes in onFftDataCapture; setVisualizer sets it to 8 before it
     * registers for captures.
     */
    private int scale = 0;

    protected byte[] levels = {0, 0};
    private Handler handler;
    private int stepIndex = 0;

    private boolean visualizerEnabled = true;

    public LeftVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        initResources(context, attrs);
    }

    private void drawLevel(int channel, Canvas canvas, byte level) {

        // When disabled, the bar collapses and the listener receives 0, while the levels array
        // keeps updating underneath.
        if (!visualizerEnabled){
            level = 0;
        }
        if (channel == 0) {
            if (scheduleBitmap != null) {
                if (level != 0) {
                    // Each level step is getHeight() / 15 pixels (integer division). For a 300 px
                    // view with no padding, level 10 gives (15 - 10) * 20 + 6 = 106, so rows 106
                    // to 300 of the fill show.
                    clipRect.top = getPaddingTop() + (15 - level) * (getHeight() / 15) + 6;
                } else {
                    // Setting top equal to bottom gives a zero-height clip, so level 0 draws no
                    // fill.
                    clipRect.top = clipRect.bottom;
                }
                canvas.save();
                canvas.clipRect(clipRect);
                canvas.drawBitmap(scheduleBitmap, offsetX, offsetY, null);
                canvas.restore();
            }
        } else if (channel == 1) {
            if (null != levelListener) {
                levelListener.onLevelChanged(level);
            }
        }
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

            try {
                bgBitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight(), m, false);
                // The matrix is derived from bgBitmap's size but applied to both bitmaps, so the
                // two resources need the same dimensions to stay aligned. If the copy throws, the
                // old bitmaps are kept and only the offsets are updated.
                scheduleBitmap = Bitmap.createBitmap(scheduleBitmap, 0, 0, scheduleBitmap.getWidth(), scheduleBitmap.getHeight(), m, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
            float[] values = new float[10];
            m.getValues(values);
            // E.g. a 200x100 bitmap in a 400x400 view: scale 2, scaled height 200, offsetY 100.
            final float scaleY = values[Matrix.MSCALE_Y];
            final int scaledHeight = (int) (originalHeight * scaleY);
            // The image is left-aligned, and only the vertical position is centred.
            offsetX = (0);
            offsetY = (viewHeight >= scaledHeight ? (viewHeight - scaledHeight) / 2 : 0);
        }
    }

    /**
     * Pending animation steps are not cancelled, so a running animation carries on from its first
     * frame.
     */
    public void resetLevels() {
        levels[0] = 0;
        levels[1] = 0;
        stepIndex = 0;
        postInvalidate();
    }

    public void initResources(Context context, AttributeSet attrs) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_spectrum_left_default, options);
        scheduleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_spectrum_left_schedule, options);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    }


    public void stepAnimation() {
        // The index wraps once it reaches the last index, so the cycle plays entries 0 to length -
        // 2.
        if (stepIndex == HIGH_LEVELS.length - 1) {
            stepIndex = 0;
        }
        levels[0] = HIGH_LEVELS[stepIndex];
        levels[1] = LOW_LEVELS[stepIndex];
        stepIndex++;
        // Removing the callback first keeps at most one step pending, so repeated calls such as
        // restartAnimation do not stack parallel loops.
        handler.removeCallbacks(stepRunnable);
        handler.postDelayed(stepRunnable, 150L);
        // postInvalidate can be called from any thread, not only the UI thread.
        postInvalidate();

    }

    public void restartAnimation() {
        pauseAnimation();
        stepAnimation();
    }

    public void pauseAnimation() {
        if (handler != null) {
            handler.removeCallbacks(stepRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // This clears every pending step, which ends the animation loop until stepAnimation or
            // restartAnimation runs again.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each run calls stepAnimation, which reposts this runnable, so the loop continues until it is
     * paused or the view is detached.
     */
    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, offsetX, offsetY, null);
        }
        // The background is drawn first so that the clipped fill for channel 0 lands on top of it.
        for (int i = 0; i < 2; i++) {
            drawLevel(i, canvas, levels[i]);
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        try {
            int n = fft.length;
            int mags = n / 2 + 1;
            byte[] magnitudes = new byte[mags];
            if (useMagnitude) {
                // Calculate the magnitudes of the remaining bins from their real and imaginary parts.
                for (int i = 1; i < mags; i++) {
                    if (2 * i + 1 < n) {
                        // Bin i is built from its real part (fft[2i]) and imaginary part
                        // (fft[2i+1]). For example, fft[4] = 30 and fft[5] = 40 give a bin 2
                        // magnitude of 50.
                        magnitudes[i] = (byte) Math.hypot(fft[2 * i], fft[2 * i + 1]);
                    }
                }
                // Bin 0 takes the absolute value of fft[1].
                magnitudes[0] = (byte) Math.abs(fft[1]);
            } else {
                // A new byte array is already all zeros, so in this branch every bin is 0 and both
                // levels only decay.
                for (int i = 0; i < 2; i++) {
                    magnitudes[i] = 0;
                }
            }

            // Level k follows bin 2 - k; it rises at once and falls by one step per frame.
            for (int k = 0; k < 2; k++) {
                // Continuing the example, 50 / 8 = 6. If levels[0] is 4 it jumps to 6; if it is 9
                // it drops to 8.
                byte value = (byte) (Math.abs(magnitudes[2 - k]) / scale);
                if (value > levels[k]) {
                    levels[k] = value;
                } else if (levels[k] > 0) {
                    --levels[k];
                }
            }
            postInvalidate();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipRect.left = 0;
        clipRect.right = w;
        // The clip spans the full width but starts with zero height until drawLevel moves its top
        // edge up.
        clipRect.bottom = clipRect.top = h;
        viewWidth = w;
        viewHeight = h;
        scaleBitmaps();
    }

    boolean useMagnitude = true;

    public void setVisualizer(Visualizer visualizer) {
        if (visualizer != null) {
            if (!visualizer.getEnabled()) {
                // The capture size can only be changed while the Visualizer is disabled, so the
                // smallest supported size is applied only in that state.
                visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
            }
            scale = 8;
            // Registers for FFT data only, not waveform data, at half of the maximum capture rate.
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, false, true);
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

    }

    /**
     * set level listener
     *
     * @param levelListener
     */
    public void setOnLeftVisualizerViewChangeListener(OnLevelChangeListener levelListener) {
        this.levelListener = levelListener;
    }

    /**
     * set visualizer enable boolean
     *
     * @param enable
     */
    public void setVisualizerEnable(boolean enable) {
        this.visualizerEnabled = enable;
    }
}
