/*
 * Setters fill a fresh instance and return it, so calls chain. build stores that instance in a
 * static field, and each later build replaces it. Before any build, current hands out a new
 * default instance on every call, so two such calls never return the same object. The three colour
 * setters take a string through Color.parseColor, which throws on a malformed one.
 */
package g4;

import android.graphics.Color;

/**
 * The app's look for switches and the marquee light, filled by a builder. build() makes it the
 * style in use; the views it styles read it through current().
 */
public final class SwitchStyle {
    /**
     * Static and unsynchronized; it holds the last built style for every current() call.
     */
    private static SwitchStyle current;

    private int onDrawable;
    private int offDrawable;
    private int onColor;
    /**
     * Defaults when a setter is not called: light grey when off, the gradient below, and zero or
     * false for everything else.
     */
    private int offColor = Color.LTGRAY;
    private int textColor;
    private int borderColor;
    private int onBorderColor;
    private int thumbColor;
    private int thumbBorderColor;
    private int highlightColor;
    private boolean animated;
    private boolean rippled;
    private boolean glowing;
    /**
     * Default marquee gradient stops, parsed once per instance.
     */
    private int startColor = Color.parseColor("#00cef6");
    private int midColor = Color.parseColor("#00ff4f");
    private int endColor = Color.parseColor("#fffa00");

    private SwitchStyle() {
    }

    public static SwitchStyle builder() {
        return new SwitchStyle();
    }

    /** The style last built, or a default one before any build. */
    public static SwitchStyle current() {
        // A built style is the same object current returns, so calling its setters after build
        // changes the style in use.
        return current != null ? current : new SwitchStyle();
    }

    public SwitchStyle build() {
        current = this;
        return this;
    }

    public SwitchStyle setOnDrawable(int resId) {
        onDrawable = resId;
        return this;
    }

    public SwitchStyle setOffDrawable(int resId) {
        offDrawable = resId;
        return this;
    }

    public SwitchStyle setOnColor(int color) {
        onColor = color;
        return this;
    }

    public SwitchStyle setOffColor(int color) {
        offColor = color;
        return this;
    }

    public SwitchStyle setTextColor(int color) {
        textColor = color;
        return this;
    }

    public SwitchStyle setBorderColor(int color) {
        borderColor = color;
        return this;
    }

    public SwitchStyle setOnBorderColor(int color) {
        onBorderColor = color;
        return this;
    }

    public SwitchStyle setThumbColor(int color) {
        thumbColor = color;
        return this;
    }

    public SwitchStyle setThumbBorderColor(int color) {
        thumbBorderColor = color;
        return this;
    }

    public SwitchStyle setHighlightColor(int color) {
        highlightColor = color;
        return this;
    }

    public SwitchStyle setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public SwitchStyle setRippled(boolean rippled) {
        this.rippled = rippled;
        return this;
    }

    public SwitchStyle setGlowing(boolean glowing) {
        this.glowing = glowing;
        return this;
    }

    public SwitchStyle setStartColor(String color) {
        startColor = Color.parseColor(color);
        return this;
    }

    public SwitchStyle setMidColor(String color) {
        midColor = Color.parseColor(color);
        return this;
    }

    public SwitchStyle setEndColor(String color) {
        endColor = Color.parseColor(color);
        return this;
    }

    /** The marquee light's colours, start to end. */
    public int[] getMarqueeColors() {
        // A new array on each call, so callers may change it without touching the style.
        return new int[]{startColor, midColor, endColor};
    }

    public int getOffColor() {
        return offColor;
    }
}
