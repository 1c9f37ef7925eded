/*
 * Draws a vertical volume slider from bitmaps and lets the user drag its thumb to set a value from
 * 0 to max. onSizeChanged runs computeLayout, which scales the bitmaps to the view and derives the
 * track geometry. Every draw and hit-test method then maps progress to a y coordinate with the
 * same formula. Touch, setProgress, setMax and the animators all route through
 * setProgressInternal, which clamps the value, notifies the listener and redraws. A single
 * ValueAnimator field is shared by the progress animation and the shake, so only one of them runs
 * at a time.
 */
package com.fenvaro.equalizer14.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import equalizer.bassboost.volumeboost.R;
import util.DimenUtil;
import app.eq.media.LayoutDirectionHelper;

public class VolumeSeekbar extends View implements View.OnTouchListener {

    /**
     * Starts at -1, outside the valid range, so the first set to any value, 0 included, counts as
     * a change and reaches the listener.
     */
    private int progress = -1;
    private int max = 200;
    private boolean fromUser;
    private boolean pressed;
    private boolean thumbTouched;
    private int trackMarginX;
    private int labelMargin;
    private float topMargin;
    private float bottomMargin;
    private float trackHeight;
    private float trackLength;
    private float thumbWidth;
    private float thumbHeight;
    private int viewWidth;
    private int viewHeight;
    private float boostIconHeight;
    private float labelWidth;
    private Bitmap bgDefaultBitmap;
    private Bitmap bgScheduleBitmap;
    private Bitmap progressBgDefaultBitmap;
    private Bitmap progressBgScheduleBitmap;
    private Bitmap thumbDefaultBitmap;
    private Bitmap thumbScheduleBitmap;
    private Bitmap boostIconDefaultBitmap;
    private Bitmap boostIconScheduleBitmap;
    private Matrix drawMatrix;
    private RectF srcRect;
    private RectF dstRect;
    private TextPaint textPaint;
    private PaintFlagsDrawFilter drawFilter;
    private OnProgressChangedListener progressListener;
    private ValueAnimator animator;
    private int shakeOffset = 0;
    /**
     * While true, setProgressInternal skips onStopTrackingTouch. It is set during drags and
     * animations so that only the release or the final animation step reports a stop.
     */
    private boolean callbackSuppressed;

    public VolumeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeSeekbar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initResources(context, attrs);
    }

    /**
     * Reuses the thumb's y position from drawThumb and accepts a band of thumbHeight centred on
     * it. Horizontally, any x between the side margins counts, not just the thumb bitmap's width.
     */
    private boolean hitTestThumb(float x, float y){
        float the_progress = trackLength * progress / max;
        // Bottom of the usable track is (viewHeight + trackHeight) / 2 - bottomMargin, and the
        // thumb rises by trackLength * progress / max. Example: viewHeight 600, trackHeight 400,
        // bottomMargin 87.2, trackLength 257.6 and progress 100 of 200 give 412.8 - 128.8 = 284.
        int thumb_y = (int) (((viewHeight + trackHeight) / 2.0f - bottomMargin - the_progress));
        return x > trackMarginX && x < (viewWidth - trackMarginX) && y >= (thumb_y - thumbHeight / 2.0f) && y <= (thumb_y + thumbHeight / 2.0f);
    }

    private void drawBackground(Canvas canvas){
        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        // The highlighted background appears only when the view is enabled and progress is above
        // zero.
        canvas.drawBitmap(isEnabled() && progress > 0 ? bgScheduleBitmap : bgDefaultBitmap, drawMatrix, null);
    }

    private void drawLabels(Canvas canvas){
        boolean rtl = LayoutDirectionHelper.Companion.isRtl();
        // The tick labels sit on the start side of the track. In right-to-left layouts the
        // alignment flips so the text still grows away from the track.
        textPaint.setTextAlign(!rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        textPaint.setTextSize(DimenUtil.dpToPx(getContext(), 9));
        textPaint.setColor(getContext().getResources().getColor(R.color.colorDarkText));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent from y centres the text
        // vertically on y rather than placing its baseline there.
        float BaselineOffset = (fm.descent + fm.ascent) / 2;
        float x = !rtl ? (viewWidth - labelWidth) / 2 - labelMargin : (viewWidth + labelWidth) / 2 + labelMargin;
        // The label texts are fixed. They are spaced in fifths of the track, so they line up with
        // the values only when max is 200.
        String[] numbers = {"0(%)", "40", "80", "120", "160", "200"};
        for (int i = 0; i <= 5; i++){
            float y = (viewHeight + trackHeight) / 2.0f - bottomMargin - i * trackLength / 5;
            canvas.drawText(numbers[i], x, y - BaselineOffset, textPaint);
        }
        textPaint.setTextAlign(!rtl ? Paint.Align.LEFT : Paint.Align.RIGHT);
        x = !rtl ? (viewWidth + labelWidth) / 2 + labelMargin : (viewWidth - labelWidth) / 2 - labelMargin;
        // Max is placed so its bottom edge touches the top end of the track, and Min so its top
        // edge touches the bottom end.
        float y = (viewHeight - trackHeight) / 2 + topMargin - fm.descent;
        canvas.drawText("Max", x, y, textPaint);
        y = (viewHeight + trackHeight) / 2 - bottomMargin - fm.ascent;
        canvas.drawText("Min", x, y, textPaint);

        // While dragging, the current value is drawn in a larger white font level with the thumb,
        // on the Max/Min side, with the boost icon just above it.
        if (pressed){
            textPaint.setTextSize(DimenUtil.dpToPx(getContext(), 18));
            textPaint.setColor(getContext().getResources().getColor(R.color.white));
            fm = textPaint.getFontMetrics();
            BaselineOffset = (fm.descent + fm.ascent) / 2;

            float the_progress = trackLength * progress / max;
            int thumb_y = (int) (((viewHeight + trackHeight) / 2.0f - bottomMargin - the_progress));
            String str = progress + "%";
            if (progress == 0){
                str = "Min";
            }else if (progress == max){
                str = "Max";
            }

            canvas.drawText(str, x, thumb_y - BaselineOffset, textPaint);
            drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);
            canvas.save();
            canvas.translate(x - trackMarginX, thumb_y - boostIconHeight + fm.ascent);
            // The highlighted boost icon appears once progress passes half of max.
            canvas.drawBitmap(progress > max / 2 ? boostIconScheduleBitmap : boostIconDefaultBitmap, drawMatrix, null);
            canvas.restore();
        }
    }

    private void drawProgressTrack(Canvas canvas){
        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        canvas.drawBitmap(progressBgDefaultBitmap, drawMatrix, null);

        canvas.save();
        // The filled bitmap is clipped to the band from the thumb's y down to the bottom of the
        // view, so only the part below the thumb shows.
        float the_progress = trackLength * progress / max;
        int progress_y = (int) (((viewHeight + trackHeight) / 2.0f - bottomMargin - the_progress));
        if (progress == max){
            // At max, the clip starts at the top of the view so the filled bitmap's rounded top is
            // not cut off at the track end.
            progress_y = 0;
        }
        Rect rect = new Rect(0, progress_y, viewWidth, viewHeight);
        canvas.clipRect(rect);
        if (progress > 0){
            canvas.drawBitmap(progressBgScheduleBitmap, drawMatrix, null);
        }
        canvas.restore();
    }

    private void drawThumb(Canvas canvas){
        // START mapping keeps the bitmap's scale but puts its left edge at trackMarginX. The
        // translate below subtracts trackMarginX back out and centres the thumb horizontally.
        drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);
        canvas.save();
        float the_progress = trackLength * progress / max;
        int thumb_y = (int) (((viewHeight + trackHeight) / 2.0f - bottomMargin - the_progress));
        // shakeOffset moves the thumb only vertically and is zero unless shake is running.
        canvas.translate((viewWidth - thumbWidth) / 2 - trackMarginX, thumb_y - thumbHeight / 2 + shakeOffset);
        canvas.drawBitmap(pressed ? thumbScheduleBitmap: thumbDefaultBitmap, drawMatrix, null);
        canvas.restore();
    }

    private void initResources(Context context, AttributeSet attrs){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bitmaps are decoded at their stored pixel size with no density scaling. The matrix in
        // computeLayout then scales them to the view. RGB_565 keeps no alpha channel.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        bgDefaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_vol_bottom_default, options);
        bgScheduleBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_vol_bottom_schedule, options);
        progressBgDefaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_vol_default, options);
        progressBgScheduleBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.bg_vol_schedule, options);
        thumbDefaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.btn_vol_default, options);
        thumbScheduleBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.btn_vol_schedule, options);
        boostIconDefaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_booster_default, options);
        boostIconScheduleBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_booster_schedule, options);

        drawMatrix = new Matrix();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(DimenUtil.dpToPx(getContext(), 9));
        textPaint.setColor(getContext().getResources().getColor(R.color.colorDarkText));

        // Adds anti-aliasing and bitmap filtering to every draw, including the bitmap draws that
        // pass a null Paint, which makes the scaled bitmaps smoother.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        trackMarginX = DimenUtil.dpToPx(context, 50);
        labelMargin = DimenUtil.dpToPx(context, 10);

        setOnTouchListener(this);
    }

    private void setProgressInternal(int progress) {
        // Out-of-range input is clamped, not rejected. For example, -5 becomes 0 and 250 becomes
        // 200 when max is 200.
        progress = Math.min(Math.max(progress, 0), max);
        if (this.progress != progress) {
            this.progress = progress;

            if (progressListener != null) {
                // Callback order is onProgressChanged, then onStopTrackingTouch unless suppressed,
                // then onUserAction for user-driven changes. A repeated value triggers none of
                // them.
                progressListener.onProgressChanged(this, progress, fromUser);

                if (!callbackSuppressed) {
                    progressListener.onStopTrackingTouch(this);
                }

                if (fromUser) {
                    progressListener.onUserAction();
                }
            }

            invalidate();
        }
    }

    private void computeLayout(){
        if (viewWidth > 0 && viewHeight > 0) {
            // One uniform scale fits the background bitmap inside the area between the side
            // margins. Every other bitmap size is multiplied by that same scale, so all the pieces
            // stay aligned.
            srcRect = new RectF(0, 0, bgScheduleBitmap.getWidth(), bgScheduleBitmap.getHeight());
            dstRect = new RectF(trackMarginX, 0, viewWidth - trackMarginX, viewHeight);
            drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
            float[] values = new float[10];
            drawMatrix.getValues(values);
            float scaleX = values[Matrix.MSCALE_X];
            float scaleY = values[Matrix.MSCALE_Y];
            thumbWidth = progressBgScheduleBitmap.getWidth() * scaleX;
            trackHeight = progressBgScheduleBitmap.getHeight() * scaleY;
            thumbHeight = thumbScheduleBitmap.getHeight() * scaleY;
            boostIconHeight = boostIconScheduleBitmap.getHeight() * scaleY;
            // The track bitmap's ends are padding. The usable length leaves out 13.8% at the top
            // and 21.8% at the bottom. Example: trackHeight 400 gives margins 55.2 and 87.2 and a
            // trackLength of 257.6.
            topMargin = trackHeight * 0.138f;
            bottomMargin = trackHeight * 0.218f;
            trackLength = trackHeight - topMargin - bottomMargin;
            labelWidth = thumbWidth * 0.7f;
        }
    }

    private void setProgressFromY(float y){
        // Inverts the y formula from hitTestThumb. With the example geometry, y = 284 gives (412.8
        // - 284) / 257.6 * 200 = 100. The int cast truncates the result, and setProgressInternal
        // clamps it.
        setProgressInternal((int) (((viewHeight + trackHeight) / 2.0f - bottomMargin - y) / (trackLength) * max));
    }

    public int getMax(){
        return max;
    }

    public int getProgress(){
        return progress;
    }

    public void setFromUser(boolean fromUser){
        this.fromUser = fromUser;
    }

    public boolean isFromUser(){
        return fromUser;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener l) {
        this.progressListener = l;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ending the animator jumps it to its final value. For a progress animation, that last
        // update still applies the target and clears the suppression flag.
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the first onSizeChanged, srcRect and dstRect are unset, so nothing is drawn.
        if (viewWidth <= 0 || viewHeight <= 0){
            return;
        }
        canvas.setDrawFilter(drawFilter);

        // The order sets the layering: background, then the filled track, then the thumb, with the
        // labels drawn last on top.
        drawBackground(canvas);
        drawProgressTrack(canvas);
        drawThumb(canvas);
        drawLabels(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        computeLayout();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!isEnabled()){
            // Even when disabled, the event is consumed so it does not fall through to other
            // handlers.
            return true;
        }

        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:{
                fromUser = false;
                callbackSuppressed = false;
                // A drag starts only if the press lands on the thumb. Then the parent is told not
                // to intercept, so scrolling containers do not steal the moves.
                thumbTouched = hitTestThumb(motionEvent.getX(), motionEvent.getY());
                if (thumbTouched){
                    pressed = true;
                    invalidate();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                else{
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                fromUser = true;
                // Moves report onUserAction on each change but hold back onStopTrackingTouch until
                // the finger lifts.
                callbackSuppressed = true;
                if (thumbTouched){
                    setProgressFromY(motionEvent.getY());
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                if (progressListener != null) {
                    // Called on every release or cancel, even if the thumb was never touched or
                    // progress did not change.
                    progressListener.onStopTrackingTouch(this);
                }

                fromUser = false;
                pressed = false;
                callbackSuppressed = false;
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
            default:
                break;
        }

        return true;
    }
    public void setMax(int max) {
        this.max = max;
        postInvalidate();

        // Only a value above the new max is pulled down. A smaller max raises nothing and leaves
        // the existing progress in place.
        if (progress > this.max) {
            setProgressInternal(this.max);
        }
    }

    public void setProgress(int progress) {
        this.setProgressInternal(progress);
    }

    public void setProgressAnimated(final int progress, boolean animated) {
        if (animated) {
            // Intermediate animation steps must not fire onStopTrackingTouch. The flag is cleared
            // when the animated value reaches the target, so only the last step reports. It is set
            // after ending a previous animation, whose last step clears it.
            if (animator != null && animator.isRunning()) {
                animator.end();
            }
            callbackSuppressed = true;

            // Animates from the current value, so a value mid-way through an animation that has
            // just ended becomes the new start.
            animator = ValueAnimator.ofInt(getProgress(), progress);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int p = (int) animation.getAnimatedValue();
                    // If the start equals the target, this fires on the first frame.
                    // setProgressInternal then sees no change and reports nothing.
                    if (p == progress) {
                        callbackSuppressed = false;
                    }

                    setProgressInternal(p);
                }
            });

            animator.setDuration(300).start();
        } else {
            setProgressInternal(progress);
        }
    }

    public void shake() {
        // The listener is told of a user action even when the shake itself is skipped.
        if (progressListener != null) {
            progressListener.onUserAction();
        }

        // The animator field is shared, so a running progress animation also blocks the shake.
        if (animator != null && animator.isRunning()) {
            return;
        }

        // Offsets are in pixels. CycleInterpolator(3) repeats the wobble three times over the 500
        // ms.
        animator = ValueAnimator.ofInt(0, -3, 0, 3, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shakeOffset = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setInterpolator(new CycleInterpolator(3));
        animator.setDuration(500).start();
    }

    /**
     * onProgressChanged fires on every distinct value, onStopTrackingTouch on release or after a
     * non-drag, non-animated step, and onUserAction on drag changes and shake calls.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(VolumeSeekbar seekbar, int progress, boolean fromUser);
        void onStopTrackingTouch(VolumeSeekbar seekbar);
        void onUserAction();
    }
}
