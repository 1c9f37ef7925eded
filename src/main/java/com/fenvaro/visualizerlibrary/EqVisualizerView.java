/*
 * Draws the spectrum of an audio session from FFT data captured by an android Visualizer, mirrored
 * above and below a centre line. enableVisualizer attaches the Visualizer on a worker thread. Each
 * FFT capture clears mIdle and goes through updateSpectrum, which turns the bytes into band
 * heights and falling peak markers and requests a redraw. With no capture, scheduleUpdate feeds an
 * all-zero buffer every 100 ms so the peaks sink, and mIdle is set once every drawn peak is zero.
 * While not idle, onDraw also paints into an offscreen bitmap that an alpha mask fades each frame,
 * leaving a trail behind new shapes.
 */
package com.fenvaro.visualizerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class EqVisualizerView extends View {
    private Visualizer mVisualizer;
    private Thread mThread;
    /**
     * Session the current Visualizer was built for. It is updated only after a Visualizer is made
     * without an exception.
     */
    private int mSessionId;
    private Paint mBarPaint;
    private Paint mMaskPaint;
    private int mWidth;
    private int mHeight;
    /**
     * True when no capture is driving the view. Size changes and the end of decay set it, and each
     * FFT capture clears it; while it is true the trail bitmap is neither drawn into nor shown.
     */
    private boolean mIdle;
    private float mPadding;
    private WeakViewHandler mHandler;
    /**
     * Zero-filled 1024-byte buffer that scheduleUpdate makes lazily and reuses for every decay
     * step.
     */
    private byte[] mWaveData;
    /**
     * Per-band arrays that updateSpectrum sizes to at least mSpectrumCount and never shrinks. They
     * hold the current heights, the peak marker heights, and how far each peak drops on its next
     * fall step.
     */
    private float[] mMagnitudes;
    private int[] mPeaks;
    private int[] mFallSpeeds;
    private Bitmap mBitmap;
    private Canvas mBitmapCanvas;
    private Matrix mMaskMatrix;

    /**
     * 0 draws curves, 1 bars and 2 circles; any other value draws no shapes.
     */
    private int mRenderMode = 0;
    private int mSpectrumCount = 64;

    /**
     * mGradientColors at 70% alpha, used for the fade mask; under DST_IN only their alpha affects
     * the result.
     */
    private int[] mMaskColors;
    /**
     * Multiplier from byte magnitude to pixels, applied to both band heights and peaks.
     */
    private int mScale = 1;

    private int[] mGradientColors = new int[]{
            Color.parseColor("#f30b2c"), Color.parseColor("#f903f3"),
            Color.parseColor("#3d01e1"), Color.parseColor("#0bd8fc"),
            Color.parseColor("#1ceb40"), Color.parseColor("#fbea10"),
            Color.parseColor("#ed3106")
    };
    /**
     * How many steps in a row each peak has been falling; drawCurves widens the trail points with
     * it.
     */
    private int[] mFallCounts;


    public EqVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private float dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adds 0.5 as a rounding offset but keeps the float, so at density 2 one dp gives 2.5 px.
        return dp * scale + 0.5f;
    }

    /**
     * Runs the decay runnable on the main looper and holds the view only weakly.
     */
    private static class WeakViewHandler extends Handler {
        private WeakReference<EqVisualizerView> viewRef;

        public WeakViewHandler(EqVisualizerView view) {
            super(Looper.getMainLooper());
            viewRef = new WeakReference<>(view);
        }
    }

    private void drawBars(Canvas canvas) {

        // Bands are 1 dp apart, and the bar width shares out what remains after both paddings and
        // the gaps. For example, width 1080 at density 3 gives padding 45.5 and gap 3.5, so 64
        // bands get (1080 - 91 - 220.5) / 64 ≈ 12 px each.
        float draw_width = dpToPx(1f);
        float bar_width = (mWidth - mPadding - mPadding - draw_width * (mSpectrumCount - 1)) / mSpectrumCount;

        float centerY = mHeight * 0.5f;

        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(bar_width);

        if (mMagnitudes != null) {
            // Draws no more bands than the magnitude array holds, which matters when
            // setSpectrumCount raised the count before the next update.
            int count = mMagnitudes.length > mSpectrumCount ? mSpectrumCount : mMagnitudes.length;
            for (int i = 0; i < count; i++) {
                float x = (bar_width + draw_width) * i + mPadding + bar_width / 2;
                if (!mIdle) {
                    // The trail bitmap gets the same bar only while live data arrives.
                    mBitmapCanvas.drawLine(x, centerY - mMagnitudes[i] * mScale, x, centerY + mMagnitudes[i] * mScale, mBarPaint);
                }
                canvas.drawLine(x, centerY - mMagnitudes[i] * mScale, x, centerY + mMagnitudes[i] * mScale, mBarPaint);
                // Peak markers sit half a gap beyond the peak height, on both sides of the centre
                // line.
                canvas.drawPoint(x, centerY - mPeaks[i] - draw_width / 2, mBarPaint);
                canvas.drawPoint(x, centerY + mPeaks[i] + draw_width / 2, mBarPaint);
            }
        }

        mBarPaint.setStrokeWidth(draw_width);
        // A thin axis is drawn across the padded width on every frame, even with no data.
        canvas.drawLine(mPadding, mHeight * 0.5f, mWidth - mPadding, mHeight * 0.5f, mBarPaint);
    }

    private void drawCurves(Canvas canvas) {

        float draw_width = dpToPx(1f);
        float bar_width = (mWidth - mPadding - mPadding - draw_width * (mSpectrumCount - 1)) / mSpectrumCount;

        float centerY = mHeight * 0.5f;

        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(bar_width / 2);
        // All humps are gathered into two paths, so each side is stroked with one draw call per
        // canvas.
        Path ph_top = new Path();
        Path ph_bottom = new Path();
        if (mMagnitudes != null) {
            int count = mMagnitudes.length > mSpectrumCount ? mSpectrumCount : mMagnitudes.length;
            for (int i = 0; i < count; i++) {
                float left = (bar_width + draw_width) * i + mPadding;
                float right = left + bar_width;
                float top = centerY - mMagnitudes[i] * mScale;
                float bottom = centerY + mMagnitudes[i] * mScale;
                float xCenter = (left + right) / 2;
                if (!mIdle) {
                    // Trail peak points widen by one pixel per falling step, from half a bar up to
                    // a full bar width.
                    mBarPaint.setStrokeWidth(Math.min(mFallCounts[i] + bar_width / 2, bar_width));
                    mBitmapCanvas.drawPoint(xCenter, centerY - mPeaks[i], mBarPaint);
                    mBitmapCanvas.drawPoint(xCenter, centerY + mPeaks[i], mBarPaint);
                }
                // Each band is a hump: a quadratic from the band's left edge at the centre up to
                // its top at the middle, then back down to the right edge. The bottom path mirrors
                // it.
                ph_top.moveTo(left, centerY);
                ph_top.quadTo(left, top, xCenter, top);
                ph_top.quadTo(right, top, right, centerY);
                ph_bottom.moveTo(left, centerY);
                ph_bottom.quadTo(left, bottom, xCenter, bottom);
                ph_bottom.quadTo(right, bottom, right, centerY);
            }
            if (!mIdle) {
                mBitmapCanvas.drawPath(ph_top, mBarPaint);
                mBitmapCanvas.drawPath(ph_bottom, mBarPaint);
            }
            canvas.drawPath(ph_top, mBarPaint);
            canvas.drawPath(ph_bottom, mBarPaint);
        }
        mBarPaint.setStrokeWidth(draw_width);
        canvas.drawLine(mPadding, mHeight * 0.5f, mWidth - mPadding, mHeight * 0.5f, mBarPaint);
    }


    private void drawCircles(Canvas canvas) {
        float draw_width = dpToPx(1f);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        if (mMagnitudes != null) {
            int count = mMagnitudes.length > mSpectrumCount ? mSpectrumCount : mMagnitudes.length;
            for (int i = 0; i < count; i++) {
                // The cast keeps whole multiples, so the radius is 1 to 5 times the 1 dp width,
                // and a new random x is chosen every frame.
                float r = (int) (1 + Math.random() * 5) * draw_width;
                float cx = (float) (r + Math.random() * (this.getWidth() - r));
                // Circles appear only while live data arrives, so in the idle state this mode
                // draws nothing.
                if (!mIdle) {
                    mBitmapCanvas.drawCircle(cx, this.getHeight() - mPeaks[i], r, mBarPaint);
                    canvas.drawCircle(cx, this.getHeight() - mPeaks[i], r, mBarPaint);
                }
            }
        }
    }

    private int colorWithAlpha(float alpha, int baseColor) {
        // Clamps alpha to 0..255 and puts it in the top byte over the colour's RGB; 0.7 gives 178,
        // which is 0xB2.
        int a = Math.min(255, Math.max(0, (int) (alpha * 255))) << 24;
        int rgb = 0x00ffffff & baseColor;
        return a + rgb;
    }

    private void initPaints() {
        mHandler = new WeakViewHandler(this);

        mMaskColors = new int[mGradientColors.length];
        for (int i = 0; i < mGradientColors.length; i++) {
            mMaskColors[i] = colorWithAlpha(0.7f, mGradientColors[i]);
        }

        mBarPaint = new Paint();
        mBarPaint.setAntiAlias(true);
        mBarPaint.setDither(true);
        mMaskPaint = new Paint();
        mMaskMatrix = new Matrix();
        // 15 dp of horizontal padding, used by the band layout of every draw mode and by the
        // gradient range.
        mPadding = dpToPx(15);
    }

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A null array means no update has ever run; the loop then stops without marking the
            // view idle.
            if (mPeaks != null) {
                // Only the drawn bands fall, so peaks past the band count are not waited for.
                for (int i = 0; i < mPeaks.length && i < mSpectrumCount; i++) {
                    if (mPeaks[i] != 0) {
                        // scheduleUpdate runs another zero step and posts this runnable again, so
                        // the loop repeats every 100 ms until every drawn peak reaches zero.
                        scheduleUpdate();
                        return;
                    }
                }
                mIdle = true;
                EqVisualizerView.this.postInvalidate();
            }
        }
    };

    /**
     * Runs on the worker thread that enableVisualizer starts. The Visualizer is reused for the
     * same session and rebuilt for a new one. If construction fails, the exception is printed, and
     * with no Visualizer left the view falls back to the zero-data decay loop.
     */
    private void setSessionId(int id) {
        try {
            if (mVisualizer == null) {
                mVisualizer = new Visualizer(id);
            } else {
                if (mSessionId != id) {
                    releaseVisualizer();
                    mVisualizer = new Visualizer(id);
                }
            }
            mSessionId = id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mVisualizer == null) {
            scheduleUpdate();
            return;
        }
        try {
            // The capture size can only be changed while the Visualizer is disabled, so a running
            // one is stopped first and then set to the largest supported size.
            if (mVisualizer.getEnabled()) {
                mVisualizer.setEnabled(false);
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            }
            // Requests only FFT capture, at half the maximum capture rate. Each capture clears
            // mIdle and passes the bytes to updateSpectrum.
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                  int samplingRate) {
                   
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] waveData, int samplingRate) {
                    mIdle = false;
                    updateSpectrum(waveData);
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            if (!mVisualizer.getEnabled()) {
                mVisualizer.setEnabled(true);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void scheduleUpdate() {
        if (mWaveData == null) {
            // 1024 bytes give 513 slots in updateSpectrum, enough for up to 511 bands.
            mWaveData = new byte[1024];
            Arrays.fill(mWaveData, (byte) 0);
        }
        try {
            updateSpectrum(mWaveData);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        if (mHandler != null) {
            // Removing the callback first keeps at most one decay step pending.
            mHandler.removeCallbacks(mRefreshRunnable);
            mHandler.postDelayed(mRefreshRunnable, 100);
        }
    }

    public void disableVisualizer() {
        try {
            if (mVisualizer != null && mVisualizer.getEnabled()) {
                mVisualizer.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the current capture and the decay loop before either branch. With render set, any
     * earlier worker is interrupted and a new thread attaches to session id; otherwise one zero
     * step starts the decay.
     */
    public void enableVisualizer(int id, boolean render) {
        disableVisualizer();
        if (mHandler!=null){
            mHandler.removeCallbacks(mRefreshRunnable);
        }
        if (render) {
            if (mThread != null) {
                if (!mThread.isInterrupted()) {
                    mThread.interrupt();
                }
            }
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    setSessionId(id);
                }
            });
            mThread.start();
        } else {
            scheduleUpdate();
        }
    }

    public void releaseVisualizer() {
        try {
            if (mVisualizer != null) {
                if (mVisualizer.getEnabled()) {
                    mVisualizer.setEnabled(false);
                }
                mVisualizer.release();
                mVisualizer = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Unlike releaseVisualizer, this does not call release(); it only disables the Visualizer and
     * clears the reference, so the next setSessionId builds a new one.
     */
    public void dropVisualizer() {
        try {
            if (mVisualizer != null) {
                if (mVisualizer.getEnabled()) {
                    mVisualizer.setEnabled(false);
                }
                mVisualizer = null;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseVisualizer();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mThread != null) {
            if (!mThread.isInterrupted()) {
                mThread.interrupt();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until a size is known, or when the band count is zero.
        if (mWidth <= 0 || mHeight <= 0 || mSpectrumCount == 0) {
            return;
        }
        // The bitmap and its canvas are made lazily at the current size, and onSizeChanged clears
        // them so they are rebuilt here. The draw methods rely on mBitmapCanvas existing by this
        // point.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        }
        if (mBitmapCanvas == null) {
            mBitmapCanvas = new Canvas(mBitmap);
        }
        if (mRenderMode == 0) {
            drawCurves(canvas);
        } else if (mRenderMode == 1) {
            drawBars(canvas);
        } else if (mRenderMode == 2) {
            drawCircles(canvas);
        }
        if (!mIdle) {
            // With DST_IN the mask scales the bitmap by its own 0.7 alpha, so a shape fades to
            // about 0.7^5 ≈ 17% after five frames while new shapes are added at full strength.
            mBitmapCanvas.drawPaint(mMaskPaint);
            canvas.drawBitmap(mBitmap, mMaskMatrix, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = h;
        mWidth = w;
        // The trail bitmap is made again at the new size on the next draw.
        mBitmap = null;
        mBitmapCanvas = null;
        if (w != oldw) {
            // The gradients span the padded width and mirror beyond it. They depend only on the
            // width, so they are rebuilt only when it changes.
            mBarPaint.setShader(new LinearGradient(mPadding, 0, mWidth - mPadding, 0, mGradientColors, null, Shader.TileMode.MIRROR));
            mMaskPaint.setShader(new LinearGradient(mPadding, 0, mWidth - mPadding, 0, mMaskColors, null, Shader.TileMode.MIRROR));
            mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        // Marks the view idle so the new, empty trail is not shown until the next capture.
        mIdle = true;
    }

    public void updateSpectrum(byte[] data) {
        if (data == null) {
            return;
        }
        // Follows the Visualizer FFT layout: data[0] is the real part at DC, data[1] the real part
        // at half the sampling rate, and the rest are real and imaginary pairs. For 1024 bytes n
        // is 513, so slot 0 holds DC, slots 1 to 511 hold the pair magnitudes and slot 512 holds
        // the last bin.
        int n = data.length / 2 + 1;
        byte[] tempSpectrum = new byte[n];
        tempSpectrum[0] = (byte) Math.abs(data[0]);
        for (int k = 1; k < n - 1; ++k) {
            // The hypotenuse of two bytes can reach about 181, so it is capped at 127 before the
            // byte cast.
            tempSpectrum[k] = (byte) Math.min(Math.hypot(data[2 * k], data[2 * k + 1]), 127);
        }
        tempSpectrum[n - 1] = (byte) Math.abs(data[1]);
        // Bands read slots 1 to count, so the count is capped at n - 2 and never reaches the last
        // slot. The lowered count stays in place afterwards.
        if (mSpectrumCount > tempSpectrum.length - 2) {
            mSpectrumCount = tempSpectrum.length - 2;
        }
        // Arrays are reallocated only when too short, and new ones start with peaks at 0, fall
        // speeds at 1 and fall counts at 0.
        if (mMagnitudes == null || mMagnitudes.length < mSpectrumCount) {
            mMagnitudes = new float[mSpectrumCount];
        }
        if (mPeaks == null || mPeaks.length < mSpectrumCount) {
            mPeaks = new int[mSpectrumCount];
        }
        if (mFallSpeeds == null || mFallSpeeds.length < mSpectrumCount) {
            mFallSpeeds = new int[mSpectrumCount];
            Arrays.fill(mFallSpeeds, 1);
        }
        if (mFallCounts == null || mFallCounts.length < mSpectrumCount) {
            mFallCounts = new int[mSpectrumCount];
            Arrays.fill(mFallCounts, 0);
        }

        for (int i = 0; i < mSpectrumCount; i++) {
            mMagnitudes[i] = tempSpectrum[i + 1];
            if (mMagnitudes[i] <= 0) {
                mMagnitudes[i] = 0;
            }
            // The cast applies to the magnitude before the multiplication by mScale.
            int peakHeight = (int) mMagnitudes[i] * mScale;
            // A peak above the new height drops by a speed that doubles each step, but never below
            // the height; otherwise it jumps to the height and the speed resets. A peak of 100
            // over zero data goes 99, 97, 93, 85, 69, 37 and then 0, which takes about 0.7 s at
            // 100 ms per step.
            if (mPeaks[i] > peakHeight) {
                mPeaks[i] -= mFallSpeeds[i];
                if (mPeaks[i] < peakHeight) {
                    mPeaks[i] = peakHeight;
                }
                mFallSpeeds[i] *= 2;
                mFallCounts[i]++;
            } else {
                mPeaks[i] = peakHeight;
                mFallSpeeds[i] = 1;
                mFallCounts[i] = 0;
            }
        }
        postInvalidate();
    }

    /**
     * Takes effect on the next updateSpectrum, which caps the count and grows the arrays; until
     * then the draw loops stop at the array length. A count of zero makes onDraw skip drawing.
     */
    public void setSpectrumCount(int spectrumCount) {
        mSpectrumCount = spectrumCount;
        invalidate();
    }
}
