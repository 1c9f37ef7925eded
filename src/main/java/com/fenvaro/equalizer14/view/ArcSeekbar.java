/*
 * Draws a rotary dial from bitmap resources and turns finger drags around the view's center into
 * an integer progress from 0 to max. Touch handling converts each pointer position to a screen
 * angle and passes the change since the last event to addAngle, which clamps the dial angle to
 * 0..angleRange and rounds it to progress. onSizeChanged has to run updateScale before drawing or
 * grabbing works, because that builds the matrix, arc bounds, shaders and grab radius that onDraw
 * and onTouchEvent read. onDraw paints the background, then a progress wedge, then the rotated
 * thumb, in that order. The listener hears progress changes, touch releases and touches while
 * disabled.
 */
package com.fenvaro.equalizer14.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import equalizer.bassboost.volumeboost.R;

import x3.StyleableAttrs;

public class ArcSeekbar extends View {

    private int progress = 0;

    private int max = 100;

    private int min = 0;

    /**
     * Degrees of dial travel: angle runs from 0 to this value, and the full 240 corresponds to
     * progress max.
     */
    private int angleRange = 240;

    /**
     * Pointer angle from calculateAngle at the previous touch event, so that each move can become
     * a delta.
     */
    private float lastAngle;

    /**
     * Current dial position in degrees, kept within 0..angleRange by addAngle; both progress and
     * drawing derive from it.
     */
    private float angle = 0f;

    /**
     * Set on ACTION_DOWN when the press lands inside the dial circle; move events rotate the dial
     * only while this is set.
     */
    private boolean thumbPressed = false;

    /**
     * Selects the highlighted thumb bitmap while a press is held; cleared on up or cancel.
     */
    private boolean thumbActive = false;

    /**
     * False on down, up and cancel, and true from the first move on; it is passed to
     * onProgressChanged to mark changes made by dragging.
     */
    private boolean touched;

    /**
     * Holds a shader of the on-state bitmap, so any shape filled with it shows that image; it is
     * also passed to the plain bitmap draws.
     */
    private Paint activePaint;

    /**
     * Holds a shader of the off-state bitmap and fills the progress wedge while the view is
     * disabled.
     */
    private Paint inactivePaint;

    /**
     * Maps bitmap pixels to view pixels, fitted and centered by updateScale; all bitmap draws and
     * both shaders share it, so they line up.
     */
    private Matrix matrix;

    private PaintFlagsDrawFilter drawFilter;

    /**
     * Bounds of the fitted dial image in view coordinates, used as the oval for the progress
     * wedge.
     */
    private RectF arcRect;

    private Bitmap bottomBitmap;

    private Bitmap bottomOnBitmap;

    private Bitmap bottomOffBitmap;

    private Bitmap topBitmap;
    private Bitmap topDisabledBitmap;
    private Bitmap topScheduleBitmap;

    /**
     * View center, the origin for touch angles.
     */
    private float centerX;

    private float centerY;

    private int viewWidth;
    private int viewHeight;
    /**
     * Scaled width of the on-state dial image; half of it is the radius within which a press grabs
     * the dial.
     */
    private int thumbWidth;
    private int thumbHeight;

    private OnProgressChangedListener listener;

    private ValueAnimator animator;

    public ArcSeekbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Adds a delta in degrees, clamps the angle, and rounds it to progress: with max 100, angle
     * 120 gives round(100 * 120 / 240) = 50. The listener call and the redraw happen only when the
     * rounded progress changes, so small moves within one step cost nothing.
     */
    private void addAngle(float ang) {
        angle += ang;
        if (angle > angleRange) {
            angle = angleRange;
        }
        if (angle < min) {
            angle = min;
        }
        int temProgress = 0;
        try {
            temProgress = Math.round(max * angle / angleRange);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (progress != temProgress) {
            progress = temProgress;
            if (listener != null) {
                listener.onProgressChanged(progress, touched);
            }
            invalidate();

        }
    }

    /**
     * Returns the pointer direction from (cx, cy) in degrees, measured clockwise from the positive
     * x axis because screen y grows downward: right of center gives 0, below gives 90, left gives
     * 180, and above-right gives 270 to 360. The quadrant branches turn atan of |dy/dx| into the
     * full range. When dx is 0, the result is 90 below the center and -90 otherwise.
     */
    private float calculateAngle(float cx, float cy, float x, float y) {
        float movedX = x - cx;
        float movedY = y - cy;
        double touchR;
        if (movedX != 0) {
            touchR = Math.abs(movedY / movedX);
            if (movedX > 0) {
                if (movedY >= 0) {
                    touchR = Math.atan(touchR);
                } else {
                    touchR = 2 * Math.PI - Math.atan(touchR);
                }
            } else {
                if (movedY >= 0) {
                    touchR = Math.PI - Math.atan(touchR);
                } else {
                    touchR = Math.PI + Math.atan(touchR);
                }
            }
        } else {
            if (movedY > 0) {
                touchR = Math.PI / 2;
            } else {
                touchR = -Math.PI / 2;
            }
        }

        return (float) (touchR * 180 / Math.PI);

    }

    private void drawBackground(Canvas canvas) {
        canvas.drawBitmap(bottomBitmap, matrix, activePaint);

    }

    /**
     * Between 0 and max exclusive, fills a pie wedge of the dial oval with the paint's shader, so
     * that part of the on or off image shows over the background. The wedge starts at 90 degrees
     * (straight down) and ends at 150 + angle, which is where the thumb's top points after
     * drawThumb rotates it (270 + angle - 120). At max the whole on or off image is drawn instead,
     * and at 0 nothing is added.
     */
    private void drawProgress(Canvas canvas) {
        if (progress > 0 && progress < max) {
            if (isEnabled()) {
                canvas.drawArc(arcRect, 90f, 60 + angle, true, activePaint);
            } else {
                canvas.drawArc(arcRect, 90f, 60 + angle, true, inactivePaint);
            }
        } else if (progress == max) {
            if (isEnabled()) {
                canvas.drawBitmap(bottomOnBitmap, matrix, activePaint);
            } else {
                canvas.drawBitmap(bottomOffBitmap, matrix, activePaint);
            }
        }

    }

    /**
     * Rotates the canvas about the view center by angle - 120, so the thumb turns from -120
     * degrees at progress 0 to +120 at full. The rotation is not restored; this is the last step
     * of onDraw, so nothing after it is affected.
     */
    private void drawThumb(Canvas canvas) {
        canvas.rotate(angle - angleRange * 0.5f, getWidth() * 0.5f, getHeight() * 0.5f);
        if (isEnabled()) {
            if (thumbActive) {
                canvas.drawBitmap(topScheduleBitmap, matrix, activePaint);
            } else {
                canvas.drawBitmap(topBitmap, matrix, activePaint);
            }

        } else {
            canvas.drawBitmap(topDisabledBitmap, matrix, activePaint);
        }
    }

    /**
     * Does nothing until the view has a size. It fits the on-state image into the view, keeping
     * its aspect ratio and centering it, and then reuses that matrix for the wedge bounds, both
     * shaders' local matrices and the grab radius. As a result, shader pixels coincide with
     * bitmaps drawn through the same matrix.
     */
    private void updateScale() {
        if (getWidth() > 0 && getHeight() > 0) {
            int w = bottomOnBitmap.getWidth();
            int h = bottomOnBitmap.getHeight();
            RectF src = new RectF(0, 0, w, h);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(arcRect, src);

            Shader shaderActive = new BitmapShader(bottomOnBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderActive.setLocalMatrix(matrix);
            activePaint.setShader(shaderActive);

            Shader shaderInactive = new BitmapShader(bottomOffBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderInactive.setLocalMatrix(matrix);
            inactivePaint.setShader(shaderInactive);

            // Only the scale entries are read; the CENTER fit scales both axes equally, so
            // thumbWidth and thumbHeight keep the image's proportions.
            float[] values = new float[10];
            matrix.getValues(values);
            float widthScale = values[Matrix.MSCALE_X];
            float heightScale = values[Matrix.MSCALE_Y];
            thumbWidth = (int) (w * widthScale);
            thumbHeight = (int) (h * heightScale);
            centerX = getWidth() * 0.5f;
            centerY = getHeight() * 0.5f;
        }
    }

    /**
     * Reads max from attribute index 0 and progress from index 1 (defaults 100 and 0) and sets the
     * angle to match. It then decodes the dial bitmaps at their raw pixel size (inScaled false) in
     * RGB_565 and creates the paints, arc bounds, matrix and draw filter.
     */
    private void init(Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, StyleableAttrs.arcSeekbarAttrs);
            progress = ta.getInteger(1, 0);
            max = ta.getInteger(0, 100);
            ta.recycle();
            // Sets angle to match the given progress.
            setProgressInternal(progress);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        bottomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bass_bottom_default, options);

        bottomOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bass_bottom_off, options);

        bottomOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bass_bottom_on, options);

        topDisabledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bass_top, options);

        topBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bass_top, options);

        topScheduleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_bass_top_schedule, options);

        activePaint = new Paint();
        inactivePaint = new Paint();
        arcRect = new RectF();
        matrix = new Matrix();
        // Adds antialiasing and bitmap filtering to every draw made in onDraw, which smooths the
        // scaled and rotated images.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    }

    /**
     * True when (x, y) lies strictly inside radius of the view center.
     */
    private boolean isPointInCircle(float x, float y, float radius) {
        return (Math.sqrt((x - getWidth() * 0.5f) * (x - getWidth() * 0.5f) + (y - getHeight() * 0.5f) * (y - getHeight() * 0.5f)) < radius);
    }

    /**
     * Rebuilds the angle from zero as progress * 240 / max, so progress 25 of 100 sets 60 degrees,
     * and lets addAngle clamp it and recompute progress. Values above max clamp to 240 degrees and
     * therefore to progress max.
     */
    private void setProgressInternal(int progress) {
        angle = 0;
        addAngle(progress * 1.0f * angleRange / max);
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
        // Draws nothing until onSizeChanged has recorded a size, because the matrix and shaders
        // are built then.
        if (viewWidth > 0 && viewHeight > 0) {
            canvas.setDrawFilter(drawFilter);
            drawBackground(canvas);
            drawProgress(canvas);
            drawThumb(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Keeps the full width and caps the height at the width, so the view is never taller than
        // it is wide.
        setMeasuredDimension(width, height > width ? width : height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateScale();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled dial consumes no gesture and only reports the attempt to the listener.
        if (!isEnabled()) {
            if (listener != null) {
                listener.onTouchDisabled();
            }
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touched = false;
                // Only a press inside the dial circle starts a drag; its angle becomes the
                // reference for the first move.
                thumbPressed = isPointInCircle(event.getX(), event.getY(), thumbWidth * 0.5f);
                if (thumbPressed) {
                    thumbActive = true;
                    invalidate();
                    lastAngle = calculateAngle(centerX, centerY, event.getX(), event.getY());
                    // Stops parent containers from intercepting the gesture while the dial is
                    // being turned.
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                touched = true;

                if (thumbPressed) {
                    float eventAngle = calculateAngle(centerX, centerY, event.getX(), event.getY());
                    float moved = eventAngle - lastAngle;
                    // Undoes the jump when the pointer crosses the 0/360 seam: moving from 350 to
                    // 5 degrees gives a raw delta of -345, which becomes +15.
                    if (moved < -angleRange){
                        moved+=360.0f;
                    }else if(moved> angleRange){
                        moved-=360.0f;
                    }
                    addAngle(moved);
                    lastAngle = eventAngle;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release and cancel reset the press state and notify the listener even when no
                // drag took place.
                touched = false;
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
     * get max value
     *
     * @return int
     */
    public int getMax() {
        return max;
    }

    /**
     * get progress
     *
     * @return int
     */
    public int getProgress() {
        return progress;
    }

    /**
     * @param listener OnProgressChangedListener
     */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * set progress
     *
     * @param progress int value
     */
    public void setProgress(int progress) {
        setProgressInternal(progress);
    }

    /**
     * set max value
     *
     * @param max int value
     */
    public void setMax(int max) {
        this.max = max;
        postInvalidate();
        // Realigns angle to the new max. A progress above it is clamped to max and the listener
        // is told. postInvalidate above schedules the redraw.
        setProgressInternal(this.progress);
    }

    /**
     * Callbacks for progress changes, touches while disabled, and the end of each touch.
     */
    public interface OnProgressChangedListener {

        /**
         * Called when the drag progress is changed.
         *
         * @param progress int: new progress value
         * @param touched  boolean: touched by finger
         */
        void onProgressChanged(int progress, boolean touched);


        /**
         * touch disabled event
         */
        void onTouchDisabled();

        /**
         * touch event release
         */

        void onTouchReleased(ArcSeekbar view);
    }
}
