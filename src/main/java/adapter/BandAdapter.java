/*
 * Feeds one EqSeekbar per band to a RecyclerView laid out as a single grid row, and relays each
 * bar's events to one BandSeekListener tagged with that bar's band index. The labels fix both the
 * row count and the span count. Gains and the enabled flag are held in fields and applied on every
 * bind, so each setter ends in notifyDataSetChanged to rebind all rows. setGains and refreshGains
 * differ only in the animated flag, which stays in force for every later bind until the other one
 * is called.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaro.equalizer14.view.EqSeekbar;

import equalizer.bassboost.volumeboost.R;

/**
 * One row per band, side by side: a vertical EqSeekbar (progress 1500 + 100 × level, max 3000)
 * over the band's label.
 */
public class BandAdapter extends RecyclerView.Adapter<BandAdapter.BandHolder> {
    /**
     * Must be non-null with at least one entry: getItemCount and onAttachedToRecyclerView read its
     * length unguarded, and the length becomes the grid's span count.
     */
    private String[] labels;
    private int[] gains;
    private boolean enabled;
    private boolean animated;
    private BandSeekListener seekListener;

    public interface BandSeekListener {
        void onProgressChanged(EqSeekbar bar, int progress, boolean fromUser, int index);

        void onStopTracking(EqSeekbar bar, int progress);

        void onDisabledTouch();

        void onCurveChanged(float value, int index);
    }

    public BandAdapter(String[] labels) {
        this.labels = labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setSeekListener(BandSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    /**
     * Keeps these gains and moves the bars to them with an animation.
     */
    public void setGains(int[] gains) {
        this.gains = gains;
        animated = true;
        notifyDataSetChanged();
    }

    /**
     * Keeps these gains and sets the bars to them at once.
     */
    public void refreshGains(int[] gains) {
        this.gains = gains;
        animated = false;
        notifyDataSetChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * The rows share the list's width equally, so the span count follows the band count; a
     * swapAdapter after setLabels attaches again and so picks up a new count.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Replaces whatever layout manager the RecyclerView had, with one span per label so every
        // band fits in one row.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), labels.length));
    }

    @NonNull
    @Override
    public BandHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BandHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_band, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BandHolder holder, int position) {
        // Rewritten on every bind because holders are recycled across rows; the holder's callbacks
        // report this index to the listener.
        holder.index = position;
        holder.label.setText(labels[position]);
        holder.bar.setEnabled(enabled);
        // Before any gains arrive, or for rows past the end of a shorter gains array, the bar
        // keeps the progress it already had. Example: a gain of 3 gives 1500 + 300 = 1800, a gain
        // of -15 gives 0, and 15 gives the maximum of 3000.
        if (gains != null && position < gains.length) {
            holder.bar.setProgressAnimated(1500 + 100 * gains[position], animated);
        }
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    class BandHolder extends RecyclerView.ViewHolder implements EqSeekbar.OnProgressChangedListener {
        final EqSeekbar bar;
        final TextView label;
        int index;

        BandHolder(View itemView) {
            super(itemView);
            bar = itemView.findViewById(R.id.sb_band);
            label = itemView.findViewById(R.id.tv_band);
            // The holder itself is the bar's listener and forwards each event only while a
            // BandSeekListener is set.
            bar.setOnProgressChangedListener(this);
        }

        @Override
        public void onProgressChanged(EqSeekbar view, int progress, boolean touched) {
            if (seekListener != null) {
                seekListener.onProgressChanged(view, progress, touched, index);
            }
        }

        @Override
        public void onTouchDisabled() {
            if (seekListener != null) {
                seekListener.onDisabledTouch();
            }
        }

        @Override
        public void onTouchReleased(EqSeekbar view) {
            if (seekListener != null) {
                // Sends the progress the bar holds at release, read back from the view rather than
                // passed with the event.
                seekListener.onStopTracking(view, view.getProgress());
            }
        }

        @Override
        public void onThumbMoved(float value) {
            if (seekListener != null) {
                seekListener.onCurveChanged(value, index);
            }
        }
    }
}
