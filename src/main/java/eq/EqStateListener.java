/*
 * Implemented by the pages' host; each call carries the full state to show, not a change.
 */
package eq;

/**
 * Events the three pages send to their host, which shows them as the home cards' subtitles.
 */
public interface EqStateListener {
    void onBoostProgressChanged(Integer percent);

    void onStateChanged(boolean isOn, String name);

    void onEffectChanged(boolean bassEnabled, Integer bassValue, boolean virtEnabled, Integer virtValue);
}
