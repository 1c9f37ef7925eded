/*
 * Binds a list of Preset objects to rows showing an icon and a name, colouring the row at
 * selectedPosition with the accent colour and every other row white. The adapter keeps the
 * caller's list instance, so changes to that list show only after the caller notifies the adapter.
 * setSelectedPosition rebinds all rows to move the highlight. Taps and long presses are forwarded
 * by adapter position to one PresetClickListener, which decides what they do.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import equalizer.bassboost.volumeboost.R;
import model.Preset;
import x3.EqPresets;

/**
 * The preset list: icon and name per row, the selected row in the accent colour. A tap applies a
 * preset, a long press offers rename and delete.
 */
public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetHolder> {
    private final Context context;
    private final List<Preset> presets;
    /**
     * -1 highlights no row, since no adapter position equals it.
     */
    private int selectedPosition = -1;
    private PresetClickListener clickListener;

    public interface PresetClickListener {
        void onClick(int position);

        void onLongClick(int position);
    }

    public PresetAdapter(Context context, List<Preset> presets) {
        this.context = context;
        this.presets = presets;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setClickListener(PresetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public PresetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PresetHolder(LayoutInflater.from(context).inflate(R.layout.item_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PresetHolder holder, int position) {
        Preset preset = presets.get(position);
        int[] icons = EqPresets.getIconResIds();
        // An icon index at or past the end of the icon table falls back to the first icon; e.g.
        // with a table of n icons, index n shows icons[0].
        holder.icon.setImageResource(preset.getIconIndex() < icons.length ? icons[preset.getIconIndex()] : icons[0]);
        holder.name.setText(preset.getName());
        holder.name.setTextColor(ContextCompat.getColor(context,
                position == selectedPosition ? R.color.colorAccent : R.color.colorWhite));
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    class PresetHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        PresetHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            name = itemView.findViewById(R.id.tv_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // getAdapterPosition returns RecyclerView.NO_POSITION while the row is
                        // being removed or rebound, and that value is passed on unchanged.
                        clickListener.onClick(getAdapterPosition());
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (clickListener != null) {
                        clickListener.onLongClick(getAdapterPosition());
                    }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire for it.
                    return true;
                }
            });
        }
    }
}
