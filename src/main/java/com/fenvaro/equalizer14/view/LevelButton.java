/*
 * An image button that swaps between two image resources according to its selected state. It
 * paints optional text centred in the view, coloured by that same state, and optionally an icon
 * centred at its minimum size. Defaults are set in init and can be overridden by XML attributes.
 * onDraw chooses the text colour and onSizeChanged positions the icon, so the icon only appears
 * after the view has been sized.
 */
package com.fenvaro.equalizer14.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import equalizer.bassboost.volumeboost.R;

import app.eq.media.LayoutDirectionHelper;
import util.DimenUtil;

import x3.StyleableAttrs;

public class LevelButton extends AppCompatImageView {

    private TextPaint textPaint;
    private Drawable icon;
    private String text;

    private int colorOff;
    private int colorOn;
    private int unselectedResId;
    private int selectedResId;

    public LevelButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void updateImageResource() {
        if (isSelected()) {
            setImageResource(selectedResId);
        } else {
            setImageResource(unselectedResId);
        }
    }

    private void init(Context context, AttributeSet attrs) {

        colorOff = getResources().getColor(R.color.levelColorOff);
        colorOn = getResources().getColor(R.color.levelColorOn);
        unselectedResId = R.drawable.btn_booster_volume;
        selectedResId = R.drawable.btn_booster_volume_selected;

        if (attrs != null) {
            // Indices are positions in levelButtonAttrs, and an absent attribute keeps the default
            // set above. recycle() must come after the last read.
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.levelButtonAttrs);
            text = typedArray.getString(5);
            colorOff = typedArray.getColor(2, colorOff);
            colorOn = typedArray.getColor(3, colorOn);
            icon = typedArray.getDrawable(4);
            unselectedResId = typedArray.getResourceId(0, unselectedResId);
            selectedResId = typedArray.getResourceId(1, selectedResId);
            typedArray.recycle();
        }

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DimenUtil.dpToPx(getContext(), 13.0F));
        // With LEFT alignment the x coordinate is the text's left edge, and with RIGHT alignment
        // it is the right edge. onDraw relies on this to centre the text in both directions.
        textPaint.setTextAlign(LayoutDirectionHelper.Companion.isRtl() ? Paint.Align.RIGHT : Paint.Align.LEFT);
        textPaint.setFakeBoldText(true);

        // The image is applied here because setSelected may never be called before the first draw.
        updateImageResource();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            textPaint.setColor(colorOn);
        } else {
            textPaint.setColor(colorOff);
        }
        if (!TextUtils.isEmpty(text)) {
            final float textWidth = textPaint.measureText(text);
            // Example: width 100 and text width 40. Left to right, px = 30 and the text spans 30
            // to 70. Right to left, px = 70 as the right edge, so it spans 30 to 70 as well.
            final float px = 0.5f * (!LayoutDirectionHelper.Companion.isRtl() ? getWidth() - textWidth : getWidth() + textWidth);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Ascent is negative, so this centres the glyph box vertically. For example, height
            // 60, ascent -12 and descent 4 give a baseline of 34, and the text spans 22 to 38.
            final float py = 0.5f * (getHeight() - (fontMetrics.descent + fontMetrics.ascent));
            canvas.drawText(text, px, py, textPaint);
        }
        if (null != icon) {
            // The icon is drawn after the text, so it covers any overlap.
            icon.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (null != icon) {
            // Bounds are only set on a size change. An icon set at any other time would keep
            // whatever bounds it already has.
            int left = (w - icon.getMinimumWidth()) / 2;
            int top = (h - icon.getMinimumHeight()) / 2;
            int right = left + icon.getMinimumWidth();
            int bottom = top + icon.getMinimumHeight();
            icon.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The image is kept in sync here, and onDraw reads the same selected state to pick the
        // text colour.
        updateImageResource();
    }
}
