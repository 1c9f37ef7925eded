/*
 * Drives the music volume from one seekbar whose progress runs 0 to 100 for the system volume
 * range and continues above 100 into a boost level. onViewCreated looks up the views and services,
 * then reads the current volume, attaches the seekbar listener and registers a broadcast receiver,
 * in that order. User drags and preset buttons send progress through EqAnalytics, while the
 * receiver pulls volume changes made elsewhere back onto the seekbar. Every progress change is
 * forwarded to the host's EqStateListener, and the visualizer runs only while the music stream is
 * active.
 */
package equalizer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;

import com.fenvaro.equalizer14.view.LeftVisualizerView;
import com.fenvaro.equalizer14.view.LevelButton;
import com.fenvaro.equalizer14.view.RightVisualizerView;
import com.fenvaro.equalizer14.view.VolumeSeekbar;

import base.BaseFragment;

import util.VolumePrefs;

import dialog.BoostWarningDialog;

import effect.EqAnalytics;

import eq.EqManager;
import eq.EqStateListener;
import eq.VisualizerHelper;

import equalizer.bassboost.volumeboost.R;
import equalizer.songinfo.EqPrefs;

public class BoostFragment extends BaseFragment {
    /**
     * Set only when the host context implements EqStateListener and null otherwise, so each report
     * to it is null-checked.
     */
    private EqStateListener callback;
    private LeftVisualizerView leftVisualizer;
    private RightVisualizerView rightVisualizer;
    private LevelButton muteButton;
    private LevelButton presetButton60;
    private LevelButton presetButton100;
    private LevelButton presetButton150;
    private LevelButton presetButton200;
    private VolumeSeekbar volumeSeekbar;

    private VisualizerHelper visualizerHelper;
    private AudioManager audioManager;
    /**
     * Last known music-stream volume in system steps; the receiver compares against it to skip
     * repeated broadcasts, and user moves replace it with the value EqAnalytics.applyVolume
     * returns.
     */
    private int currentVolume;
    /**
     * Read once in initVolume; it is the divisor that turns a step count into a 0 to 100 progress.
     */
    private int maxVolume;
    private Vibrator vibrator;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_booster;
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
        // The helper exists only once onViewCreated has run, hence the null check.
        if (visualizerHelper != null) {
            visualizerHelper.release();
        }
        // unregisterReceiver throws when the receiver was never registered, for example if the
        // view was never created, so the failure is caught and only logged.
        try {
            requireActivity().unregisterReceiver(volumeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (visualizerHelper != null) {
            visualizerHelper.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // audioManager is null until the view is created, and then the visualizer is started only
        // if music is playing right now.
        setMusicPlaying(audioManager != null && audioManager.isMusicActive());
    }

    @Override
    public void onViewCreated(View view) {
        muteButton = view.findViewById(R.id.btnMute);
        presetButton60 = view.findViewById(R.id.btn60);
        presetButton100 = view.findViewById(R.id.btn100);
        presetButton150 = view.findViewById(R.id.btn150);
        presetButton200 = view.findViewById(R.id.btn200);
        volumeSeekbar = view.findViewById(R.id.sb_boost);
        leftVisualizer = view.findViewById(R.id.leftVisualizerView);
        rightVisualizer = view.findViewById(R.id.rightVisualizerView);
        visualizerHelper = new VisualizerHelper(requireActivity(), leftVisualizer, rightVisualizer);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // initVolume needs audioManager and the seekbar, and must run before the listener is
        // attached; the receiver is registered last because it divides by maxVolume, which
        // initVolume sets.
        initVolume();
        setupVolumeSeekbar();
        registerVolumeReceiver();
    }

    @Override
    public void onClick(View v, int id) {
        // Presets map straight to seekbar progress: 0 mutes, 100 is full system volume and
        // anything above 100 is boost.
        if (id == R.id.btnMute) {
            setVolumeLevel(0);
        } else if (id == R.id.btn60) {
            setVolumeLevel(60);
        } else if (id == R.id.btn100) {
            setVolumeLevel(100);
        } else if (id == R.id.btn150) {
            setVolumeLevel(150);
        } else if (id == R.id.btn200) {
            setVolumeLevel(200);
        }
    }

    public void setMusicPlaying(boolean playing) {
        // Does nothing while the fragment is detached from its activity.
        if (isAdded()) {
            if (playing) {
                if (visualizerHelper != null) {
                    visualizerHelper.start();
                }
            } else {
                if (visualizerHelper != null) {
                    visualizerHelper.pause();
                }
            }
        }
    }

    /**
     * Keeps the seekbar in step with volume changes from outside: VOLUME_CHANGED carries a raw
     * stream volume, UPDATE_UI_VOLUME_PROGRESS a ready progress value.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("equalizer.bassboost.volumeboost.VOLUME_CHANGED".equals(action)) {
                boolean fromUser = intent.getBooleanExtra("fromUser", false);
                int volume = intent.getIntExtra("currentVolume", 0);
                // Example: volume 7 of a maximum 15 gives 100 * 7 / 15 = 46.67, truncated to 46.
                int currentProgress = (int) (100f * volume / maxVolume);
                if (fromUser) {
                    // Skipped while the user is dragging, so the broadcast does not fight the
                    // finger.
                    if (volumeSeekbar != null && !volumeSeekbar.isFromUser()) {
                        volumeSeekbar.setProgressAnimated(currentProgress, true);
                    }
                } else {
                    // A volume equal to the stored one is ignored; otherwise a seekbar sitting in
                    // the boost range animates back down, while a plain-range seekbar jumps
                    // directly.
                    if (currentVolume != volume) {
                        currentVolume = volume;
                        if (volumeSeekbar != null && !volumeSeekbar.isFromUser()) {
                            if (volumeSeekbar.getProgress() > 100) {
                                volumeSeekbar.setProgressAnimated(currentProgress, true);
                            } else {
                                volumeSeekbar.setProgress(currentProgress);
                            }
                        }
                    }
                }
            } else if ("equalizer.bassboost.volumeboost.UPDATE_UI_VOLUME_PROGRESS".equals(action)) {
                int currentProgress = intent.getIntExtra("progress", 0);
                // Unlike VOLUME_CHANGED, this value is applied even during a drag.
                if (volumeSeekbar != null) {
                    volumeSeekbar.setProgressAnimated(currentProgress, true);
                }
            }
        }
    };

    private void updateCurrentLevel(int progress) {
        // Storing the returned volume lets a later VOLUME_CHANGED broadcast for the same step be
        // ignored.
        currentVolume = EqAnalytics.applyVolume(progress);
    }


    private void selectPresetButton(int progress) {
        // Highlights only a preset whose value equals progress; -1 clears them all.
        muteButton.setSelected(progress == 0);
        presetButton60.setSelected(progress == 60);
        presetButton100.setSelected(progress == 100);
        presetButton150.setSelected(progress == 150);
        presetButton200.setSelected(progress == 200);
    }

    private void initVolume() {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int progress;
        // At the maximum system volume the progress continues into the boost range
        if (currentVolume == maxVolume) {
            // Example: volume 15 of 15 with a stored boost level of 50 gives progress 150.
            progress = 100 + VolumePrefs.getBoostLevel(requireActivity());
        } else {
            progress = (int) (100f * currentVolume / maxVolume);
        }
        volumeSeekbar.setProgress(progress);
        selectPresetButton(progress);
        // The listener is not attached yet, so the initial progress is reported here directly.
        if (callback != null) {
            callback.onBoostProgressChanged(progress);
        }
    }


    private void setupVolumeSeekbar() {
        setClickListeners(muteButton, presetButton60, presetButton100, presetButton150, presetButton200);
        volumeSeekbar.setOnProgressChangedListener(new VolumeSeekbar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(VolumeSeekbar seekBar, int progress, boolean fromUser) {
                // Only user drags change the volume and clear presets; programmatic moves are
                // still forwarded to the callback.
                if (fromUser) {
                    EqAnalytics.setTracking(true);
                    updateCurrentLevel(progress);
                    EqAnalytics.setBoostProgress(progress, true);
                    // Presets stay cleared during the drag and are reselected on release, once the
                    // final progress is known.
                    selectPresetButton(-1);
                }
                if (callback != null) {
                    callback.onBoostProgressChanged(progress);
                }
            }

            @Override
            public void onStopTrackingTouch(VolumeSeekbar seekBar) {
                // Tracking ends before the final progress is sent with false, where drag updates
                // pass true.
                EqAnalytics.setTracking(false);
                int progress = seekBar.getProgress();
                EqAnalytics.setBoostProgress(progress, false);
                selectPresetButton(progress);
            }

            @Override
            public void onUserAction() {
                if (EqManager.getInstance().vibrateEnabled) {
                    // Zero delay, a 15 ms pulse, and -1 so the pattern does not repeat.
                    vibrator.vibrate(new long[]{0, 15}, -1);
                }
            }
        });
    }

    private void registerVolumeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("equalizer.bassboost.volumeboost.VOLUME_CHANGED");
        intentFilter.addAction("equalizer.bassboost.volumeboost.UPDATE_UI_VOLUME_PROGRESS");
        // Registered on the activity rather than the fragment, so onDestroy unregisters it from
        // the activity.
        requireActivity().registerReceiver(volumeReceiver, intentFilter);
    }



    private void setVolumeLevel(int level) {
        // Picking the current level does nothing, so no dialog or animation is started.
        if (level == volumeSeekbar.getProgress()) {
            return;
        }
        // Jumping to the maximum boost asks for confirmation while the warning is enabled
        if (level == volumeSeekbar.getMax() && EqPrefs.isBoostWarningEnabled(requireActivity())) {
            // Nothing is applied unless the dialog is confirmed; confirming also turns the warning
            // off, so later jumps to the maximum apply at once.
            new BoostWarningDialog(requireActivity()).setOnConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EqPrefs.setBoostWarningEnabled(requireActivity(), false);
                    selectPresetButton(level);
                    updateCurrentLevel(level);
                    volumeSeekbar.setProgressAnimated(level, true);
                }
            }).show();
        } else {
            // Buttons and stored volume are updated before the seekbar animates to the new level.
            selectPresetButton(level);
            updateCurrentLevel(level);
            volumeSeekbar.setProgressAnimated(level, true);
        }
    }


    public void shakeSeekbar() {
        // Null before the view exists, in which case the call does nothing.
        if (volumeSeekbar != null) {
            volumeSeekbar.shake();
        }
    }


}
