/*
 * Lists the service's presets in a full-width dialog and highlights the entry whose index the
 * service reports for the saved band gains. setupViews reads the presets and selected index from
 * EqService when it is running, builds the adapter, and sends taps and long presses to the
 * caller's PresetListener before dismissing. While the dialog is open, a receiver for the
 * EQ-progress broadcast moves the highlight and scroll position to the service's current preset
 * index. The receiver is registered in setupViews and unregistered in onDestroy.
 */
package equalizer.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvaro.equalizer14.service.EqService;

import java.util.ArrayList;
import java.util.List;

import adapter.PresetAdapter;
import base.BaseDialogFragment;
import equalizer.bassboost.volumeboost.R;
import model.Preset;
import equalizer.songinfo.EqPrefs;
import util.DimenUtil;

public class PresetDialogFragment extends BaseDialogFragment {

    private RecyclerView presetList;
    private PresetAdapter presetAdapter;
    /**
     * Starts as an empty list so the adapter still gets a non-null list when the service is not
     * running; otherwise it is replaced by the service's list, which click positions index into.
     */
    private List<Preset> presets = new ArrayList<>();
    /**
     * -1 means no selection, and stays so when EqService is absent; it is passed unchanged to both
     * setSelectedPosition and scrollToPosition.
     */
    private int selectedIndex = -1;
    private PresetListener listener;

    public interface PresetListener {
        void onPresetClick(int position, Preset preset);

        void onPresetLongClick(int position, Preset preset);
    }

    public static PresetDialogFragment newInstance() {
        return new PresetDialogFragment();
    }

    /**
     * Returns this so calls can chain, as in newInstance().setListener(l).show(...); with no
     * listener set, a click only dismisses the dialog.
     */
    public PresetDialogFragment setListener(PresetListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_preset;
    }

    @Override
    public void setupViews(View root) {
        presetList = root.findViewById(R.id.rv_preset);
        if (EqService.getInstance() != null) {
            presets = EqService.getInstance().getPresets();
            int[] saved = EqPrefs.getBandGains(requireActivity());
            selectedIndex = EqService.getInstance().indexOfPresetBands(saved);
        }
        presetAdapter = new PresetAdapter(requireActivity(), presets);
        presetAdapter.setSelectedPosition(selectedIndex);
        presetList.setAdapter(presetAdapter);
        presetList.scrollToPosition(selectedIndex);
        presetAdapter.setClickListener(new PresetAdapter.PresetClickListener() {
            @Override
            public void onClick(int position) {
                if (listener != null) {
                    listener.onPresetClick(position, presets.get(position));
                }
                // Dismissal runs whether or not a listener is set, so any tap closes the dialog.
                dismiss();
            }

            @Override
            public void onLongClick(int position) {
                if (listener != null) {
                    listener.onPresetLongClick(position, presets.get(position));
                }
                dismiss();
            }
        });
        // Registered each time setupViews runs; the only matching unregister is in onDestroy.
        registerUpdateReceiver();
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS");
        requireActivity().registerReceiver(updateReceiver, filter);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS".equals(intent.getAction())
                    && EqService.getInstance() != null) {
                // Uses the service's current index rather than matching saved gains again as
                // setupViews does.
                selectedIndex = EqService.getInstance().getCurrentPresetIndex();
                if (presetAdapter != null) {
                    presetAdapter.setSelectedPosition(selectedIndex);
                }
                if (presetList != null) {
                    presetList.scrollToPosition(selectedIndex);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // requireActivity throws if the fragment is detached, and unregisterReceiver throws if
            // the receiver is not registered; both are caught so destruction still completes.
            requireActivity().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog or its window can be null, for example when a DialogFragment is shown without
        // a dialog, so the size is applied only when both exist.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window win = dialog.getWindow();
            if (win != null) {
                // The dialog spans the full width at a fixed height of 560 dp.
                win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtil.dpToPx(requireActivity(), 560.0f));
            }
        }
    }
}
