/*
 * Draws a vertical slider made of a dark rounded track, a gradient part rising from the bottom in
 * proportion to progress/max, a thumb bitmap and, while dragging, a text label at the thumb.
 * onSizeChanged works out the thumb's travel from the view height, padding, stroke width and thumb
 * height, and onDraw, isTouchOnThumb and the move handler all read those values. Progress changes
 * from touch, setProgress or the 500 ms animation all pass through setProgressInternal, which
 * clamps to 0..max and notifies the listener only on a real change. The listener also receives the
 * thumb's center y on every draw.
 */
package com.fenvaro.equalizer14.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import equalizer.bassboost.volumeboost.R;

import util.DimenUtil;

import x3.StyleableAttrs;

public class EqSeekbar extends View {

    private int progress = 0;
    private int max = 100;
    /**
     * Gap in pixels (10 dp) between each end of the track and the view edge.
     */
    private int padding;
    private int trackColor;
    private int trackDisabledColor;
    /**
     * Track line width of 12 dp; the round caps extend each end by half of it.
     */
    private float strokeWidth;
    /**
     * Height of the highlighted thumb bitmap, used for the geometry of both thumbs.
     */
    private float thumbHeight;
    /**
     * Thumb bitmap top y at full progress, the highest position the thumb reaches.
     */
    private float trackTop;
    /**
     * Thumb bitmap top y at zero progress, the lowest position the thumb reaches.
     */
    private float thumbBottom;
    /**
     * Track span, height - 2 * padding, scaled by progress for the filled part.
     */
    private int trackLength;
    /**
     * Distance the thumb top moves from zero to full progress, thumbBottom - trackTop.
     */
    private float travel;
    private int width;
    private int height;
    /**
     * Colors of the filled part's gradient, spread diagonally across the view.
     */
    private int[] gradientColors = {Color.parseColor("#E409F2"), Color.parseColor("#9D40F3"), Color.parseColor("#6530E4")};


    /**
     * Set on down when the press is near the thumb; moves change progress only while this is set.
     */
    private boolean touchingThumb;

    private boolean thumbActive;
    /**
     * True from the first move until release; it shows the label and is passed to
     * onProgressChanged.
     */
    private boolean dragging;


    /**
     * Text shown while dragging; setValue replaces it.
     */
    private String label = "+0";
    private OnProgressChangedListener listener;

    private PaintFlagsDrawFilter drawFilter;

    private Paint trackPaint;
    private LinearGradient trackGradient;
    private Paint textPaint;

    private Bitmap defaultThumb;

    private Bitmap scheduleThumb;

    private ValueAnimator animator;

    public EqSeekbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqSeekbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void drawTrack(Canvas canvas) {

        trackPaint.setColor(trackColor);
        trackPaint.setShader(null);
        canvas.drawLine(width * 0.5f, padding, width * 0.5f, height - padding, trackPaint);

    }

    /**
     * Centers the label horizontally. Its baseline follows the thumb top but never rises above
     * trackTop + thumbHeight / 2, which keeps the text in view near full progress. The label is
     * drawn twice, first as a 2 px black outline and then as a white fill on top.
     */
    private void drawLabel(Canvas canvas) {
        if (dragging) {
            float wFont = textPaint.measureText(label);
            float xFont = (getWidth() - wFont) * 0.5f;
            float yFont = Math.max(thumbBottom - travel * getPrecentage(),trackTop + thumbHeight / 2f);
            textPaint.setStrokeWidth(2f);
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            canvas.drawText(label, xFont, yFont, textPaint);
            textPaint.setStrokeWidth(0f);
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            canvas.drawText(label, xFont, yFont, textPaint);
        }
    }

    /**
     * drawTrack runs first and clears the shader, so the disabled branch only needs a color. The
     * line rises from the bottom track end by trackLength * progress/max: at 50 of 100 with
     * trackLength 380, it ends 190 px above the bottom end.
     */
    private void drawProgressTrack(Canvas canvas) {
        if (isEnabled()) {
            trackPaint.setShader(trackGradient);
        } else {
            trackPaint.setColor(trackDisabledColor);
        }
        canvas.drawLine(width * 0.5f, height - padding - trackLength * getPrecentage(), width * 0.5f, height - padding, trackPaint);
    }

    private void drawThumb(Canvas canvas) {
        // The thumb top moves up from thumbBottom by travel * progress/max and is clamped to
        // trackTop..thumbBottom; both bitmaps are centered using the width of the highlighted one.
        float bitmapTop = Math.min(Math.max(thumbBottom - travel * getPrecentage(), trackTop), thumbBottom);
        float bitmapLeft = (width - scheduleThumb.getWidth()) * 0.5f;

        if (isEnabled() && thumbActive) {
            canvas.drawBitmap(scheduleThumb, bitmapLeft, bitmapTop, null);
        } else {
            canvas.drawBitmap(defaultThumb, bitmapLeft, bitmapTop, null);
        }
        // Reports the thumb's center y on every draw, not only when progress changes.
        if (listener != null) {
            listener.onThumbMoved( bitmapTop + thumbHeight / 2);
        }
    }

    /**
     * Reads max from attribute index 0 and progress from index 1 (defaults 100 and 0), then sets
     * up the track and text paints, renders both thumb drawables to bitmaps and creates the draw
     * filter.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.eqSeekbarAttrs);
            progress = ta.getInteger(1, 0);
            max = ta.getInteger(0, 100);
            ta.recycle();
        }
        trackColor = Color.parseColor("#191919");
        trackDisabledColor = Color.parseColor("#363640");
        padding = DimenUtil.dpToPx(context, 10);
        strokeWidth = DimenUtil.dpToPx(context, 12);
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint.setColor(trackColor);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DimenUtil.sp2px(getContext(), 18));
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorWhite));
        textPaint.setStrokeWidth(0);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        defaultThumb = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.btn_eq_default));

        scheduleThumb = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.btn_eq_schedule));
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Returns progress / max in the range 0..1, or 0 when progress or max is not positive. As a
     * side effect it lowers a progress above max to max, without notifying the listener.
     */
    private float getPrecentage() {
        if (progress > max) {
            progress = max;
        }
        return progress > 0 && max > 0 ? progress * 1.0f / max : 0;
    }

    /**
     * Renders a drawable at its intrinsic size into a new bitmap, using ARGB_8888 unless the
     * drawable reports itself opaque, in which case RGB_565. A null drawable gives null.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Tests only the vertical position: a touch counts when y is within one thumb height above or
     * below the thumb's current top, at any x.
     */
    private boolean isTouchOnThumb(float x, float y) {
        float top = thumbBottom - travel * getPrecentage();
        return y > (top-thumbHeight) && y < (top+thumbHeight);

    }

    /**
     * Clamps to 0..max, then stores the value, notifies the listener with the current dragging
     * flag and redraws, but only when the value differs, so repeating the same value is silent.
     */
    private void setProgressInternal(int progress) {

        progress = Math.min(Math.max(progress, 0), max);
        if (this.progress != progress) {
            this.progress = progress;
            if (listener != null) {
                listener.onProgressChanged(this, progress, dragging);
            }
            invalidate();
        }
    }

    /**
     * When animated, first ends any running animation, which jumps it to its end value. It then
     * counts from the current progress to the target over 500 ms and passes each frame through
     * setProgressInternal, so the listener hears every intermediate integer and the target is
     * clamped frame by frame.
     */
    public void setProgressAnimated(int progress, boolean animated) {
        if (animated) {
            if (null != animator && animator.isRunning()) {
                animator.end();
            }
            animator = ValueAnimator.ofInt(this.progress, progress);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setProgressInternal((Integer) animation.getAnimatedValue());
                }
            });
            animator.setDuration(500).start();
        } else {
            setProgressInternal(progress);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != animator && animator.isRunning()) {
            animator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until onSizeChanged has computed the geometry and gradient.
        if (width > 0 && height > 0) {
            canvas.setDrawFilter(drawFilter);
            drawTrack(canvas);
            drawProgressTrack(canvas);
            drawThumb(canvas);
            drawLabel(canvas);

        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        trackLength = height - padding * 2;
        thumbHeight = scheduleThumb.getHeight();
        // Worked example with height 400, padding 10, stroke 12 and thumb height 50: overhang is
        // 11, thumbBottom is 400 - 10 + 6 - 50 + 11 = 357, trackTop is 10 - 6 - 11 = -7, and
        // travel is 364. The overhang lets the thumb pass each rounded track end by 22% of its
        // height.
        float overhang = thumbHeight * 0.22f;
        thumbBottom = height - padding + strokeWidth / 2 - thumbHeight+overhang;
        trackTop = padding - strokeWidth / 2-overhang;
        travel = thumbBottom - trackTop;

        trackGradient = new LinearGradient(0, 0, width, height, gradientColors, null, Shader.TileMode.MIRROR);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider reports the touch to the listener and refuses the gesture.
        if (!isEnabled()) {
            if (listener != null) {
                listener.onTouchDisabled();
            }
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                touchingThumb = isTouchOnThumb(event.getX(), event.getY());
                if (touchingThumb) {
                    thumbActive = true;
                    invalidate();
                    // Keeps parent containers from taking over the drag once the thumb is grabbed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                dragging = true;

                if (touchingThumb) {
                    // Measures how far the finger is above the thumb's center at zero progress and
                    // scales that by travel. In the example geometry the zero-progress center is
                    // at 382, so a touch at y 200 gives (int)(100 * 182 / 364) = 50 with max 100.
                    float yDistance = (thumbBottom + thumbHeight / 2 - event.getY());
                    int progress = (int) (max * (yDistance / travel));
                    progress = Math.min(Math.max(progress, 0), max);
                    setProgressInternal(progress);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release and cancel clear all press state and notify the listener even when no
                // drag happened.
                touchingThumb = false;
                dragging = false;
                thumbActive = false;
                if (listener != null) {
                    listener.onTouchReleased(this);
                }
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;

        }
        return true;

    }

    /**
     * set eq max value
     *
     * @param max int，default 100
     */
    public void setMax(int max) {
        this.max = max;
        postInvalidate();
        if (this.progress > this.max) {
            // setProgressInternal clamps progress and tells the listener.
            setProgressInternal(this.max);
        }
    }

    /**
     * get max value
     *
     * @return int value
     */
    public int getMax() {
        return max;
    }

    /**
     * get progress value
     *
     * @return int value
     */
    public int getProgress() {
        return progress;
    }

    /**
     * listener
     *
     * @param listener OnProgressChangedListener
     */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * set progress
     *
     * @param progress int
     */
    public void setProgress(int progress) {
        setProgressAnimated(progress, false);
    }

    /**
     * set text
     *
     * @param value
     */
    public void setValue(String value) {

        // Null or empty text is ignored and the previous label stays.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        label = value;

        invalidate();
    }

    /**
     * onThumbMoved receives the thumb's center y in view pixels on every draw.
     */
    public interface OnProgressChangedListener {
        /**
         * Called when the drag progress is changed.
         *
         * @param progress int: new progress value
         * @param touchd   boolean: touched by finger
         */
        void onProgressChanged(EqSeekbar view, int progress, boolean touchd);

        /**
         * touch disabled event
         */
        void onTouchDisabled();

        /**
         * touch event release
         * @param view
         */
        void onTouchReleased(EqSeekbar view);

        /**
         * thumb update
         *
         * @param value
         */
        void onThumbMoved(float value);
    }
}
