/*
 * Keeps one child visible at currentIndex and forwards the session id and playing flag to it. The
 * last values given to setPlaying are remembered, so showNext can hand them to the new child after
 * releasing the old one. stop and release act only on the shown child. current casts and indexes
 * without checks, so every child must be an EqVisualizerView and at least one must exist.
 */
package com.fenvaro.visualizerlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvaro.visualizerlibrary.EqVisualizerView;

/**
 * Holds the EqVisualizerView children given in the layout and shows one at a time; a tap moves on
 * to the next one, which takes over the session and playing state.
 */
public class VisualizerViewGroup extends FrameLayout {
    private int currentIndex;
    private int sessionId;
    private boolean playing;
    private OnVisualizerChangedListener listener;

    public interface OnVisualizerChangedListener {
        void onVisualizerChanged(int currentIndex);
    }

    public VisualizerViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // currentIndex starts at 0, so only the first child stays visible after inflation.
            getChildAt(i).setVisibility(i == currentIndex ? VISIBLE : GONE);
        }
    }

    private EqVisualizerView current() {
        return (EqVisualizerView) getChildAt(currentIndex);
    }

    private void showNext() {
        // The old visualizer is released before the next one is enabled, so two never hold the
        // session at once.
        current().releaseVisualizer();
        current().setVisibility(GONE);
        // Wraps to the first child; e.g. with 3 children, index 2 moves to 0.
        currentIndex = (currentIndex + 1) % getChildCount();
        current().setVisibility(VISIBLE);
        current().enableVisualizer(sessionId, playing);
        if (listener != null) {
            listener.onVisualizerChanged(currentIndex);
        }
    }

    public void setOnVisualizerChangedListener(OnVisualizerChangedListener listener) {
        this.listener = listener;
    }

    /**
     * While playing, the shown visualizer captures the session; otherwise it falls back to idle.
     */
    public void setPlaying(int sessionId, boolean playing) {
        this.sessionId = sessionId;
        this.playing = playing;
        current().enableVisualizer(sessionId, playing);
    }

    public void stop() {
        current().disableVisualizer();
    }

    public void release() {
        current().releaseVisualizer();
    }
}
