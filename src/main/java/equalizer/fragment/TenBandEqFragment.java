/*
 * Ten-band equalizer screen that loads the saved band gains, shows them as seek bars and a curve,
 * and labels them with a matching service preset or "Custom". User drags write levels into
 * bandGains and refresh the label; on release, the whole array is pushed to EqService. Tapping the
 * preset name opens PresetDialogFragment, and the save, rename and remove dialogs call back here
 * to update the label and forward the change to the service. A receiver reloads bands, gains or
 * the on/off state when the matching broadcast arrives. Each label change is reported to the host
 * activity if it implements EqStateListener.
 */
package equalizer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvaro.equalizer14.service.EqService;
import com.fenvaro.equalizer14.view.BezierView;
import com.fenvaro.equalizer14.view.EqSeekbar;

import java.util.Arrays;

import adapter.BandAdapter;
import effect.EqAnalytics;
import base.BaseFragment;
import util.PermissionUtil;
import x3.EqPresets;
import dialog.PresetActionListener;
import dialog.PresetOptionsDialog;
import dialog.PresetSaveDialog;
import equalizer.bassboost.volumeboost.R;
import eq.EqManager;
import eq.EqStateListener;
import model.Preset;
import equalizer.songinfo.EqPrefs;
import util.ToastUtil;
import util.ViewAnimUtil;

public class TenBandEqFragment extends BaseFragment implements PresetActionListener {

    private TextView presetNameView;
    private FrameLayout saveButton;
    private ImageView eqSwitch;
    private RecyclerView bandsList;
    private BezierView curveView;
    private BandAdapter bandAdapter;
    private Vibrator vibrator;

    /**
     * Per-band gain in whole levels. The same array goes to the adapter, the save dialog and the
     * service, and user drags change it in place by band index.
     */
    private int[] bandGains;
    /**
     * Set only in onAttach, and only when the host implements the interface; while it is null,
     * state notifications are skipped.
     */
    private EqStateListener stateListener;

    @Override
    public void onViewCreated(View root) {
        presetNameView = root.findViewById(R.id.tv_preset);
        saveButton = root.findViewById(R.id.btn_save);
        eqSwitch = root.findViewById(R.id.switch_eq);
        bandsList = root.findViewById(R.id.rv_equalizer);
        curveView = root.findViewById(R.id.bezierView);
        bandAdapter = new BandAdapter(EqPresets.getBandLabels());
        bandsList.setAdapter(bandAdapter);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // restoreState needs the adapter and curve view created above, and it fills the gains
        // before bindSeekBars attaches the seek listener.
        restoreState();
        bindSeekBars();
        registerUpdateReceiver();
    }

    private void bindSeekBars() {
        setClickListeners(eqSwitch, presetNameView, saveButton);
        bandAdapter.setSeekListener(new BandAdapter.BandSeekListener() {
            @Override
            public void onProgressChanged(EqSeekbar bar, int progress, boolean fromUser, int index) {
                // Seek bar progress is centred at 1500, 100 units per level
                int level = (progress - 1500) / 100;
                // Example: progress 1800 gives level 3, shown "+3"; 1200 gives -3, shown "-3";
                // 1450 gives -50/100, which truncates to 0, shown "0".
                bar.setValue(level > 0 ? "+" + level : String.valueOf(level));
                if (fromUser) {
                    // Only user drags write into bandGains; programmatic progress changes just
                    // relabel the bar.
                    bandGains[index] = level;
                    updatePresetView();
                    EqAnalytics.onBandGainChanged(index, level);
                    if (EqManager.getInstance().vibrateEnabled) {
                        // Pattern {0, 15} means no delay, then 15 ms of vibration; -1 means it
                        // does not repeat.
                        vibrator.vibrate(new long[]{0, 15}, -1);
                    }
                }
            }

            @Override
            public void onStopTracking(EqSeekbar bar, int progress) {
                // Snap the bar to the nearest whole level
                int snapped = ((bar.getProgress() - 1500) / 100) * 100;
                // Division truncates toward zero: progress 1780 gives 280/100 = 2, so the bar is
                // set to 1700; 1220 gives -2, so it is set to 1300.
                bar.setProgress(snapped + 1500);
                // The service gets the full gain array once per release, not on every drag step.
                applyGainsToService();
            }

            @Override
            public void onDisabledTouch() {
                showTurnOnPrompt();
            }

            @Override
            public void onCurveChanged(float value, int index) {
                curveView.setPointValue(index, value);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_equlaizer;
    }

    @Override
    public void onClick(View view, int id) {
        if (id == R.id.switch_eq) {
            // The new state comes from the switch's selected flag; the UI is updated first, then
            // EqManager stores the state, and analytics receives -1 as its second argument.
            boolean newState = !eqSwitch.isSelected();
            setEqEnabled(newState);
            EqManager.getInstance().setEqEnabled(requireActivity(), newState);
            EqAnalytics.onEqToggled(newState, -1);
        } else if (id == R.id.tv_preset) {
            if (!EqManager.getInstance().enabled) {
                showTurnOnPrompt();
                return;
            }
            // If the permission check fails, the tap does nothing.
            if (PermissionUtil.isGranted()) {
                showPresetDialog();
            }
        } else if (id == R.id.btn_save) {
            if (!EqManager.getInstance().enabled) {
                showTurnOnPrompt();
                return;
            }
            // The dialog gets the live gain array; a saved preset comes back through
            // onPresetAdded.
            new PresetSaveDialog(requireActivity(), bandGains).setListener(this).show();
        }
    }

    @Override
    public void onPresetAdded(Preset preset) {
        showPreset(preset);
        // The newly saved preset holds the current gains, so there is nothing left to save.
        saveButton.setVisibility(View.GONE);
        if (EqService.getInstance() != null) {
            EqService.getInstance().addPreset(preset);
        }
    }

    @Override
    public void onPresetRenamed(int index, Preset preset, String newName) {
        // The match is by displayed name, so only a rename of the preset now shown changes the
        // label.
        if (presetNameView.getText().toString().equals(preset.getName())) {
            presetNameView.setText(newName);
            if (stateListener != null) {
                stateListener.onStateChanged(EqManager.getInstance().enabled, presetNameView.getText().toString());
            }
        }
        if (EqService.getInstance() != null) {
            EqService.getInstance().renamePreset(index, newName);
        }
    }

    @Override
    public void onPresetRemoved(int index, Preset preset) {
        if (presetNameView.getText().toString().equals(preset.getName())) {
            // Removing the preset on display falls back to the "Custom" label and shows save
            // again; the current gains are left unchanged.
            Preset custom = new Preset();
            custom.setName("Custom");
            showPreset(custom);
            saveButton.setVisibility(View.VISIBLE);
        }
        if (EqService.getInstance() != null) {
            EqService.getInstance().removePreset(index);
        }
    }

    private void setEqEnabled(boolean enabled) {
        eqSwitch.setSelected(enabled);
        bandAdapter.refreshGains(bandGains);
        bandAdapter.setEnabled(enabled);
        curveView.setEnabled(enabled);
        if (stateListener != null) {
            stateListener.onStateChanged(enabled, presetNameView.getText().toString());
        }
    }

    private void showTurnOnPrompt() {
        if (EqManager.getInstance().enabled) {
            return;
        }
        ToastUtil.show(requireActivity(), R.string.media_turn_on_equalizer);
        ViewAnimUtil.animate(eqSwitch);
    }

    private void showPresetDialog() {
        PresetDialogFragment.PresetListener listener = new PresetDialogFragment.PresetListener() {
            @Override
            public void onPresetClick(int position, Preset preset) {
                showPreset(preset);
                saveButton.setVisibility(View.GONE);
                bandAdapter.refreshGains(bandGains);
                // A copy is taken so that later in-place edits by seek bars do not change the
                // preset's own band array.
                bandGains = Arrays.copyOf(preset.getBands(), preset.getBands().length);
                bandAdapter.setGains(bandGains);
                EqAnalytics.onPresetApplied(bandGains);
                applyGainsToService();
            }

            @Override
            public void onPresetLongClick(int position, Preset preset) {
                new PresetOptionsDialog(requireActivity(), position, preset).setListener(TenBandEqFragment.this).show();
            }
        };
        PresetDialogFragment.newInstance().setListener(listener).show(getParentFragmentManager(), "PresetDialogFragment");
    }

    private void updatePresetView() {
        Preset matched = null;
        if (EqService.getInstance() != null) {
            // With no service running, matched stays null and the gains are labelled "Custom".
            matched = EqService.getInstance().findPresetByBands(bandGains);
        }
        if (matched != null) {
            showPreset(matched);
            if (saveButton != null) {
                saveButton.setVisibility(View.GONE);
            }
        } else {
            Preset custom = new Preset();
            custom.setName("Custom");
            showPreset(custom);
            if (saveButton != null) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showPreset(Preset preset) {
        if (presetNameView == null) {
            return;
        }
        presetNameView.setText(preset.getName());
        if (stateListener != null) {
            stateListener.onStateChanged(EqManager.getInstance().enabled, presetNameView.getText().toString());
        }
        // An icon index at or past the table length falls back to entry 0.
        int iconRes = preset.getIconIndex() < EqPresets.getIconResIds().length
                ? EqPresets.getIconResIds()[preset.getIconIndex()]
                : EqPresets.getIconResIds()[0];
        Drawable icon = getResources().getDrawable(iconRes);
        // setCompoundDrawables draws each drawable with its existing bounds, so bounds must be set
        // to the intrinsic size first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        Drawable arrow = getResources().getDrawable(R.drawable.ic_drop_down);
        arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
        presetNameView.setCompoundDrawables(icon, null, arrow, null);
    }

    private void restoreState() {
        curveView.setNum(EqPresets.getCount());
        bandGains = EqPrefs.getBandGains(requireActivity());
        bandAdapter.setGains(bandGains);
        updatePresetView();
        // Runs last, so the listener is told the label that updatePresetView just set, along with
        // the stored enabled state.
        setEqEnabled(EqManager.getInstance().enabled);
    }

    private void applyGainsToService() {
        if (EqService.getInstance() != null) {
            EqService.getInstance().applyPresetBands(bandGains);
        }
    }

    /**
     * The receiver is registered on the activity and unregistered in onDestroy.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("equalizer.bassboost.volumeboost.OPEN_TEN_EQ");
        filter.addAction("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS");
        filter.addAction("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH");
        requireActivity().registerReceiver(updateReceiver, filter);
    }

    /**
     * Both band labels and gains are reloaded because the band count may differ. The null checks
     * cover a broadcast arriving before onViewCreated.
     */
    private void reloadBands() {
        if (curveView != null) {
            curveView.setNum(EqPresets.getCount());
        }
        if (bandAdapter == null || bandsList == null) {
            return;
        }
        bandAdapter.setLabels(EqPresets.getBandLabels());
        // Swapping in the same adapter makes the list rebind its rows to the new labels.
        bandsList.swapAdapter(bandAdapter, false);
        bandGains = EqPrefs.getBandGains(requireActivity());
        bandAdapter.setGains(bandGains);
        updatePresetView();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("equalizer.bassboost.volumeboost.OPEN_TEN_EQ".equals(action)) {
                reloadBands();
            } else if ("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS".equals(action)) {
                // Gains are read again from preferences; the intent carries none.
                bandGains = EqPrefs.getBandGains(requireActivity());
                bandAdapter.setGains(bandGains);
                updatePresetView();
            } else if ("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH".equals(action)) {
                // If the "enable" extra is missing, it defaults to false, which disables the
                // controls.
                setEqEnabled(intent.getBooleanExtra("enable", false));
            }
        }
    };

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof EqStateListener) {
            stateListener = (EqStateListener) ctx;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            requireActivity().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        // Only the preset label and save button are recomputed, from the gains already held;
        // nothing is reloaded from preferences.
        updatePresetView();
    }
}
