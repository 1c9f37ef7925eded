/*
 * Shows the bass boost and virtualizer controls: each has a switch that toggles its flag in
 * EqManager and an arc seekbar for its strength. Strengths go to EqAnalytics while dragging and
 * are saved to EqPrefs on release. Changes to either effect are reported to the host's
 * EqStateListener with the state of both effects, taking flags from EqManager and strengths from
 * the seekbars. A broadcast can set both switches at once, and the visualizer group is stopped on
 * pause and resumed only while music plays.
 */
package equalizer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import com.fenvaro.equalizer14.activity.MainActivity;
import com.fenvaro.equalizer14.view.ArcSeekbar;
import com.fenvaro.visualizerlibrary.view.VisualizerViewGroup;

import base.BaseFragment;

import effect.EqAnalytics;

import eq.EqManager;
import eq.EqStateListener;

import equalizer.bassboost.volumeboost.R;
import equalizer.songinfo.EqPrefs;

import util.ToastUtil;
import util.ViewAnimUtil;

public class EffectFragment extends BaseFragment {
    private VisualizerViewGroup visualizerGroup;
    private ImageView bassSwitch;
    private ImageView virtualSwitch;
    private ArcSeekbar bassSeekbar;
    private ArcSeekbar virtualSeekbar;

    private Vibrator vibrator;
    /**
     * Set only when the host context implements EqStateListener; every report checks it for null.
     */
    private EqStateListener callback;
    private AudioManager audioManager;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_effect;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EqStateListener) {
            callback = (EqStateListener) context;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Throws if the receiver was never registered, for example when the view was never
            // created, so the failure is only logged.
            requireActivity().unregisterReceiver(eqSwitchReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (visualizerGroup != null) {
            // Stopped and released on every pause; onResume then asks it to play again only if
            // music is active.
            visualizerGroup.stop();
            visualizerGroup.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // audioManager stays null until the view is created, which makes this report not playing.
        setVisualizerPlaying(audioManager != null && audioManager.isMusicActive());
    }

    @Override
    public void onViewCreated(View view) {
        visualizerGroup = view.findViewById(R.id.visualizerView);
        bassSwitch = view.findViewById(R.id.switch_bass);
        virtualSwitch = view.findViewById(R.id.switch_virtual);
        bassSeekbar = view.findViewById(R.id.sb_bass);
        virtualSeekbar = view.findViewById(R.id.sb_virtual);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Seekbars get their stored values before listeners are attached, so restoring them
        // triggers no analytics or vibration.
        initSeekbars();
        setupListeners();
        registerEqSwitchReceiver();
    }

    @Override
    public void onClick(View v, int id) {
        if (id == R.id.switch_bass) {
            // The new state is the inverse of EqManager's flag; the UI and callback update before
            // EqManager stores it, and EqAnalytics receives it tagged -4.
            boolean newState = !EqManager.getInstance().bassEnabled;
            setBassEnabled(newState);
            EqManager.getInstance().setBassEnabled(requireActivity(), newState);
            EqAnalytics.setEffectEnabled(newState, -4);
        } else if (id == R.id.switch_virtual) {
            // Same flow as bass, tagged -5 for EqAnalytics.
            boolean newState = !EqManager.getInstance().virtualizerEnabled;
            setVirtualEnabled(newState);
            EqManager.getInstance().setVirtualizerEnabled(requireActivity(), newState);
            EqAnalytics.setEffectEnabled(newState, -5);
        }
    }


    public void setVisualizerPlaying(boolean playing) {
        // Ignored while detached from the activity or before the view exists.
        if (isAdded()) {
            if (visualizerGroup != null) {
                visualizerGroup.setPlaying(0, playing);
            }
        }
    }

    private void initSeekbars() {
        bassSeekbar.setProgress(EqPrefs.getBassStrength(requireActivity()));
        virtualSeekbar.setProgress(EqPrefs.getVirtualizerStrength(requireActivity()));
        // Each setter also reports to the callback, so with a callback set the host is notified
        // three times here, the last with the full state.
        setBassEnabled(EqManager.getInstance().bassEnabled);
        setVirtualEnabled(EqManager.getInstance().virtualizerEnabled);
        if (callback != null) {
            callback.onEffectChanged(EqManager.getInstance().bassEnabled, bassSeekbar.getProgress(), EqManager.getInstance().virtualizerEnabled, virtualSeekbar.getProgress());
        }
    }


    private void setupListeners() {
        setClickListeners(bassSwitch, virtualSwitch);
        bassSeekbar.setOnProgressChangedListener(new ArcSeekbar.OnProgressChangedListener() {
            @Override
            public void onTouchDisabled() {
                // A disabled seekbar reports touches here; when bass is off, a toast and a switch
                // animation point the user to the switch.
                if (EqManager.getInstance().bassEnabled) {
                    return;
                }
                ToastUtil.show(requireActivity(), R.string.equalizer2_turn_on_bass_boost);
                ViewAnimUtil.animate(bassSwitch);
            }

            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                // Drag values reach EqAnalytics at once with a haptic tick, but are saved only on
                // release.
                if (fromUser) {
                    EqAnalytics.setBassStrength(progress);
                    if (EqManager.getInstance().vibrateEnabled) {
                        vibrator.vibrate(new long[]{0, 15}, -1);
                    }
                }
            }

            @Override
            public void onTouchReleased(ArcSeekbar seekBar) {
                int progress = seekBar.getProgress();
                // The saved strength is reported along with the virtualizer's current seekbar
                // value.
                EqPrefs.setBassStrength(requireActivity(), progress);
                if (callback != null) {
                    callback.onEffectChanged(EqManager.getInstance().bassEnabled, progress, EqManager.getInstance().virtualizerEnabled, virtualSeekbar.getProgress());
                }
            }
        });
        virtualSeekbar.setOnProgressChangedListener(new ArcSeekbar.OnProgressChangedListener() {
            @Override
            public void onTouchDisabled() {
                if (EqManager.getInstance().virtualizerEnabled) {
                    return;
                }
                ToastUtil.show(requireActivity(), R.string.equalizer2_turn_on_virtualizer);
                ViewAnimUtil.animate(virtualSwitch);
            }

            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (fromUser) {
                    EqAnalytics.setVirtualizerStrength(progress);
                    if (EqManager.getInstance().vibrateEnabled) {
                        vibrator.vibrate(new long[]{0, 15}, -1);
                    }
                }
            }

            @Override
            public void onTouchReleased(ArcSeekbar seekBar) {
                int progress = seekBar.getProgress();
                // Mirrors bass: the saved strength is reported along with the bass seekbar's
                // current value.
                EqPrefs.setVirtualizerStrength(requireActivity(), progress);
                if (callback != null) {
                    callback.onEffectChanged(EqManager.getInstance().bassEnabled, bassSeekbar.getProgress(), EqManager.getInstance().virtualizerEnabled, progress);
                }
            }
        });

        visualizerGroup.setOnVisualizerChangedListener(new VisualizerViewGroup.OnVisualizerChangedListener() {
            @Override
            public void onVisualizerChanged(int currentIndex) {
                // Only a MainActivity host is told to show an ad; other hosts get no call.
                if (requireActivity() instanceof MainActivity) {
                    ((MainActivity) requireActivity()).showAd(true);
                }
            }
        });
    }

    private void registerEqSwitchReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH");
        // Registered on the activity, which onDestroy unregisters it from.
        requireActivity().registerReceiver(eqSwitchReceiver, intentFilter);
    }

    private BroadcastReceiver eqSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH".equals(action)) {
                // Both effects get the same state; only switches, seekbar enablement and callback
                // change, and EqManager flags are not written here.
                boolean enable = intent.getBooleanExtra("enable", false);
                setBassEnabled(enable);
                setVirtualEnabled(enable);
            }
        }
    };

    private void setBassEnabled(boolean enable) {
        // The seekbar is disabled along with the switch, so touches go to onTouchDisabled instead
        // of changing strength.
        bassSwitch.setSelected(enable);
        bassSeekbar.setEnabled(enable);
        if (callback != null) {
            // Reports the new bass state with EqManager's current virtualizer flag.
            callback.onEffectChanged(enable, bassSeekbar.getProgress(), EqManager.getInstance().virtualizerEnabled, virtualSeekbar.getProgress());
        }
    }


    private void setVirtualEnabled(boolean enable) {
        virtualSwitch.setSelected(enable);
        virtualSeekbar.setEnabled(enable);
        if (callback != null) {
            // Reports the new virtualizer state with EqManager's current bass flag.
            callback.onEffectChanged(EqManager.getInstance().bassEnabled, bassSeekbar.getProgress(), enable, virtualSeekbar.getProgress());
        }
    }


}
