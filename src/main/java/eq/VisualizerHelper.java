/*
 * start creates the Visualizer once and enables it. pause disables it and clears the views.
 * release frees it, so the next start builds a new one. If creating or enabling throws, start
 * releases and falls back to the canned animation, so the page still moves without capture.
 */
package eq;

import android.content.Context;
import android.media.audiofx.Visualizer;

import com.fenvaro.equalizer14.view.LeftVisualizerView;
import com.fenvaro.equalizer14.view.RightVisualizerView;

/**
 * Feeds the volume page's two level views from a Visualizer on the output mix (session 0). The
 * left view draws its own level and hands the second one to the right view. Where no Visualizer
 * can be had (no record permission), the left view plays its canned animation instead.
 */
public class VisualizerHelper {
    private final LeftVisualizerView leftView;
    private Visualizer visualizer;

    public VisualizerHelper(Context context, LeftVisualizerView leftView, final RightVisualizerView rightView) {
        this.leftView = leftView;
        // Every level the left view reports goes straight to the right view, so only the left view
        // needs the Visualizer.
        leftView.setOnLeftVisualizerViewChangeListener(new LeftVisualizerView.OnLevelChangeListener() {
            @Override
            public void onLevelChanged(byte level) {
                rightView.setVisualizerVal(level);
            }
        });
    }

    public void start() {
        try {
            if (visualizer == null) {
                // Session 0 is the global output mix, not one player's session.
                visualizer = new Visualizer(0);
                leftView.setVisualizer(visualizer);
            }
            visualizer.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            // release sets visualizer to null, so the next start tries the whole setup again.
            release();
            leftView.restartAnimation();
        }
    }

    public void pause() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
        leftView.pauseAnimation();
        // Clearing the levels keeps a paused page from showing the last frame's bars.
        leftView.resetLevels();
    }

    public void release() {
        leftView.pauseAnimation();
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
