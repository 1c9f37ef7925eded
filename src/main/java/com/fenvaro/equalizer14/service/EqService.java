package com.fenvaro.equalizer14.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenvaro.equalizer14.widget.EqualizerWidget;
import com.fenvaro.equalizer14.widget.VolumeWidget;

import audio.effect.SoundEffectController;

import base.AudioEffectService;

import database.PresetDatabase;

import eq.EqManager;
import eqcontrol.EqNotification;

import equalizer.bassboost.volumeboost.R;

import g3.MusicFilter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import equalizer.songinfo.EffectMode;
import equalizer.songinfo.EqPrefs;
import equalizer.songinfo.EqSongInfo;

import message.MasterMessage;

import model.Preset;

import repository.PresetRepository;

import util.BaseNotification;
import util.PermissionUtil;
import util.VolumePrefs;

/**
 * Audio-effect service that keeps the preset list, the music-stream volume percent and the
 * loudness boost in step with the widgets and notification. getInstance returns it only between
 * onCreate and onDestroy.
 */
public class EqService extends AudioEffectService {
    private static EqService instance;
    private int volumePercent;
    private List<Preset> presets;
    /**
     * -1 means the current bands match no preset, and the shown name is then "Custom".
     */
    private int currentPresetIndex = -1;
    private String currentPresetName = "";
    private AudioManager audioManager;
    /**
     * True while this service is changing the volume itself, so the VOLUME_CHANGED broadcasts it
     * causes are ignored. It is cleared 500 ms after the last handleVolumeLevel call.
     */
    private boolean volumeSuppressed = false;
    private EqNotification mediaHelper;
    private UiHandler handler;
    private Thread volumeThread;
    private MediaPlayer tonePlayer;
    private SoundEffectController effect;
    private EqSongInfo controller;
    private MusicFilter bridge;
    private int bassBoostLevel;
    private int virtualizerLevel;
    private boolean pendingRefresh = false;
    private int slaveState;
    /**
     * Boost amount above the maximum system volume, in percent points beyond 100. 0 means no
     * boost.
     */
    private int volumeLevel;
    private boolean slaveEnabled;

    /**
     * Runs on the main looper and holds the service weakly, so queued messages do not keep a
     * destroyed service alive. Message 1000 refreshes the notification and volume widget; 1001
     * refreshes the notification and equalizer widget.
     */
    private static class UiHandler extends Handler {
        private WeakReference serviceRef;

        public UiHandler(EqService service) {
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            EqService service = (EqService) this.serviceRef.get();
            if (service == null) {
                return;
            }
            int i = message.what;
            if (i == 1000) {
                if (service.mediaHelper != null) {
                    service.mediaHelper.update();
                }
                VolumeWidget.getInstance().update(service);
            } else if (i == 1001) {
                if (service.mediaHelper != null) {
                    service.mediaHelper.update();
                }
                EqualizerWidget.getInstance().update(service);
            }
        }
    }

    private final Runnable clearSuppressRunnable = new Runnable() {
        @Override
        public void run() {
            EqService.this.volumeSuppressed = false;
        }
    };

    /**
     * Reattaches loudness to the latest session only while a boost is active. It is posted 200 ms
     * after a session change, and any earlier pending post is removed first, so quick successive
     * changes collapse into one call.
     */
    private Runnable refreshVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (EqService.this.volumeLevel > 0) {
                EqService.this.effect.getLoudness().updateSessionId(EqService.this.slaveState, EqService.this.isLoudnessEnabled());
            }
        }
    };

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("equalizer.bassboost.volumeboost.NOTIFY_CLOSE_ACTION".equals(action)) {
                closeAudioEffect();
                stopSelf();
                sendBroadcast(new Intent("equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION"));
            } else if ("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION".equals(action)) {
                int intExtra = intent.getIntExtra("level", 0);
                handleVolumeLevel(intExtra);
            } else if ("equalizer.bassboost.volumeboost.NOTIFY_PREV_PRESET_ACTION".equals(action)) {
                selectAdjacentPreset(false);
            } else if ("equalizer.bassboost.volumeboost.NOTIFY_NEXT_PRESET_ACTION".equals(action)) {
                selectAdjacentPreset(true);
            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                // Skips changes this service made itself, so the boost level is not reset to 0 by
                // its own adjustments.
                if (EqService.this.volumeSuppressed) {
                    return;
                }
                // 3 is the music stream. A missing extra reads as -1 and is ignored.
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == 3) {
                    broadcastVolumeChanged(false);
                }
            } else if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                broadcastVolumeChanged(false);
            }
        }
    };

    public void addPreset(Preset preset) {
        // The new preset goes to the front and becomes current, which shifts every older preset's
        // index by one.
        this.presets.add(0, preset);
        this.currentPresetIndex = 0;
        updatePresetName(preset.getName());
        EqualizerWidget.getInstance().update(this);
    }

    // Steps the music stream one unit at a time from the current volume towards the target.
    private void stepVolume(final int targetVolume, final int currentVolume) {
        // Interrupts any previous stepping thread before starting a new one. For example, going
        // from 5 to 8 issues three single raise steps.
        Thread thread = this.volumeThread;
        if (thread != null && !thread.isInterrupted()) {
            this.volumeThread.interrupt();
        }
        Thread thread2 = new Thread(new Runnable() {
            @Override
            public void run() {
                if (targetVolume > currentVolume) {
                    for (int i = currentVolume; i < targetVolume && !Thread.currentThread().isInterrupted(); i++) {
                        try {
                            // Direction 1 raises and -1 lowers by one step. Flags 0 means no
                            // volume panel and no sound.
                            audioManager.adjustStreamVolume(3, 1, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (targetVolume < currentVolume) {
                    for (int i = targetVolume; i < currentVolume && !Thread.currentThread().isInterrupted(); i++) {
                        try {
                            audioManager.adjustStreamVolume(3, -1, 0);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
        this.volumeThread = thread2;
        thread2.start();
    }

    public void setSlaveEnabled(boolean z) {
        this.slaveEnabled = z;
        // -3 is the mode-switch code that onOpenSlaveAudioEffect sends to applyEffectState.
        openAudioEffect(EqManager.getInstance().enabled, -3);
    }

    private void applyEffectState() {
        // No-op when the requested mode already matches. Otherwise the effects are released before
        // they are recreated, and the stored switches are then pushed into the new instances.
        if (this.slaveEnabled == EffectMode.getInstance().isSlave()) {
            return;
        }
        EqManager.getInstance().setSlaveMode(this, this.slaveEnabled);
        loadPresets();
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            soundEffectController.releaseAllEffects();
            this.effect.resetBandLevels();
            this.effect.loadReverbLevel();
            if (this.effect.getAnyEnabled()) {
                this.effect.ensureEffectsCreated();
            } else {
                this.effect.releaseEngine();
            }
            SoundEffectController soundEffectController2 = this.effect;
            // Setting each switch to its own stored value applies it to the recreated effect
            // objects.
            soundEffectController2.setEqualizerEnabled(soundEffectController2.getEqualizerEnabled());
            SoundEffectController soundEffectController3 = this.effect;
            soundEffectController3.setBassBoostEnabled(soundEffectController3.getBassBoostEnabled());
            SoundEffectController soundEffectController4 = this.effect;
            soundEffectController4.setVirtualizerEnabled(soundEffectController4.getVirtualizerEnabled());
        }
        sendBroadcast(new Intent("equalizer.bassboost.volumeboost.OPEN_TEN_EQ"));
    }

    /**
     * Returns the first preset whose bands are equal element by element, or null if none match.
     * Arrays of a different length never match.
     */
    public Preset findPresetByBands(int[] bandValues) {
        for (Preset preset : this.presets) {
            if (Arrays.equals(bandValues, preset.getBands())) {
                return preset;
            }
        }
        return null;
    }

    /**
     * Same match as findPresetByBands, but returns the index, or -1 when there is no match.
     */
    public int indexOfPresetBands(int[] bandValues) {
        for (int i = 0; i < this.presets.size(); i++) {
            if (Arrays.equals(bandValues, this.presets.get(i).getBands())) {
                return i;
            }
        }
        return -1;
    }

    private boolean isEffectOn() {
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            return soundEffectController.getAnyEnabled();
        }
        return false;
    }

    // Briefly plays the bundled tone muted when no music is active.
    private void playSilentTone() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Does nothing while music is already playing. The work runs on its own thread
                    // so the 200 ms sleep never blocks the main thread.
                    if (audioManager != null && audioManager.isMusicActive()) {
                        return;
                    }
                    // If create fails, the resulting exception is caught and logged below.
                    tonePlayer = MediaPlayer.create(EqService.this, R.raw.tone);
                    tonePlayer.start();
                    tonePlayer.setVolume(0.0f, 0.0f);
                    Thread.sleep(200L);
                    if (tonePlayer != null) {
                        tonePlayer.release();
                        tonePlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void registerControlReceiver() {
        this.bridge = new MusicFilter();
        this.bridge.register(this, this.controller.getDataReceiver());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_CLOSE_ACTION");
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION");
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_PREV_PRESET_ACTION");
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_NEXT_PRESET_ACTION");
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        // From API 33 the receiver is registered as not exported, so other apps cannot send it
        // these custom actions.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.controlReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.controlReceiver, intentFilter);
        }
    }

    private void broadcastVolumeChanged(boolean z) {
        // Below the maximum, any boost no longer applies, so it is reset to 0 and the percent is
        // recomputed. For example, volume 9 of 15 gives 60. At the maximum, the percent is left
        // unchanged, which keeps the boost part.
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) getSystemService("audio");
        }
        int streamVolume = this.audioManager.getStreamVolume(3);
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(3);
        if (streamVolume < streamMaxVolume) {
            if (this.volumeLevel > 0) {
                saveVolumeLevel(0);
            }
            // The check above guarantees that the maximum is above zero here.
            updateVolumePercent((int) ((streamVolume * 100.0f) / streamMaxVolume));
        }
        Intent intent = new Intent("equalizer.bassboost.volumeboost.VOLUME_CHANGED");
        intent.putExtra("fromUser", z);
        intent.putExtra("currentVolume", streamVolume);
        sendBroadcast(intent);
    }

    public void setEqualizerBand(int band, int level) {
        try {
            SoundEffectController soundEffectController = this.effect;
            // Band levels reach the effect only while the equalizer is on.
            if (soundEffectController != null && soundEffectController.getEqualizerEnabled()) {
                this.effect.setBandLevel(band, level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 48 is the night-mode mask. Only a definite day or night value refreshes the theme.
        int i = newConfig.uiMode & 48;
        if (i == Configuration.UI_MODE_NIGHT_NO || i == Configuration.UI_MODE_NIGHT_YES) {
            updateTheme();
        }
    }

    @Override
    public void onCreate() {
        // Order matters. The handler must exist before the listeners and the name and percent
        // updates that post to it. The effect must be created before controller, which takes it.
        // controller must exist before registerControlReceiver, which uses its receiver.
        super.onCreate();
        Log.d("xxx", "service onCreate: ");
        instance = this;
        this.handler = new UiHandler(this);
        this.audioManager = (AudioManager) getSystemService("audio");
        playSilentTone();
        this.mediaHelper = new EqNotification(this);
        this.mediaHelper.show();
        this.effect = new SoundEffectController(this);
        this.controller = new EqSongInfo(this, this.effect);
        this.controller.setSessionListener(new EqSongInfo.SessionListener() {
            @Override
            public void onSessionChanged(int sessionId) {
                EqService.this.slaveState = sessionId;
                if (EqService.this.handler != null) {
                    EqService.this.handler.removeCallbacks(refreshVolumeRunnable);
                    EqService.this.handler.postDelayed(refreshVolumeRunnable, 200L);
                }
            }
        });
        this.controller.setPlayingListener(new EqSongInfo.PlayingListener() {
            @Override
            public void onPlayingChanged(boolean playing) {
            }
        });
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controller != null) {
                    controller.registerListenerPlayStatus();
                }
                sendBroadcast(new Intent("equalizer.bassboost.volumeboost.UPDATE_MUSIC_INFO"));
            }
        }, 500L);
        registerControlReceiver();
        loadPresets();
        restoreEffectState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("xxx", "service onDestroy: ");
        try {
            // All three unregister steps share one try, so an exception skips the steps that
            // follow it.
            this.controller.unregisterListenerPlayStatus();
            this.bridge.unregister(this, this.controller.getDataReceiver());
            unregisterReceiver(this.controlReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Handler handler = this.handler;
        if (handler != null) {
            // Drops the pending widget refreshes and delayed runnables so none of them runs after
            // destroy.
            handler.removeCallbacksAndMessages(null);
        }
        MediaPlayer mediaPlayer = this.tonePlayer;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            this.tonePlayer = null;
        }
        Thread thread = this.volumeThread;
        if (thread != null && !thread.isInterrupted()) {
            this.volumeThread.interrupt();
        }
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            soundEffectController.getLoudness().release();
            this.effect.disableAllEffects();
            this.effect.releaseEngine();
        }
        PermissionUtil.clear(this);
        BaseNotification notification = this.mediaHelper;
        if (notification != null) {
            notification.cancel();
            this.mediaHelper = null;
        }
        // getInstance returns null from here on, before the final widget refresh.
        instance = null;
        VolumeWidget.getInstance().update(this);
        EqualizerWidget.getInstance().update(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent.
        if (intent != null) {
            String action = intent.getAction();
            Log.d("xxx", "onStartCommand: " + action);
            if ("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION".equals(action)) {
                handleVolumeLevel(intent.getIntExtra("level", 0));
            } else if ("equalizer.bassboost.volumeboost.WIDGET_ITEM_CLICK_ACTION".equals(action)) {
                selectPreset(intent.getIntExtra("click_position", 0));
            }
        }
        return START_STICKY;
    }

    public void selectPreset(int presetIndex) {
        // presetIndex must be a valid index into presets. Turning the equalizer on here also sends
        // code -1 and tells the UI that the switch is on.
        this.currentPresetIndex = presetIndex;
        int[] bands = this.presets.get(presetIndex).getBands();
        EqPrefs.saveBands(this, bands);
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            soundEffectController.setBandLevels(bands);
        }
        applyBandLevels(bands);
        updatePresetName(this.presets.get(presetIndex).getName());
        sendBroadcast(new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS"));
        if (!EqManager.getInstance().enabled) {
            EqManager.getInstance().setEqEnabled(this, true);
            openAudioEffect(true, -1);
            Intent intent = new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH");
            intent.putExtra("enable", true);
            sendBroadcast(intent);
        }
    }

    public int setSystemVolumePercent(int percent) {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) getSystemService("audio");
        }
        // Percent above 100 sets the maximum and leaves the rest to the loudness boost. Otherwise
        // the value is rounded. For example, 50 percent of 15 is 7.5, which rint makes 8. Returns
        // the target step.
        int streamVolume = this.audioManager.getStreamVolume(3);
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(3);
        if (percent > 100) {
            if (streamVolume < streamMaxVolume) {
                try {
                    this.audioManager.setStreamVolume(3, streamMaxVolume, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            streamMaxVolume = Math.min((int) Math.rint((percent * streamMaxVolume) / 100.0f), streamMaxVolume);
            if (streamVolume != streamMaxVolume) {
                try {
                    this.audioManager.setStreamVolume(3, streamMaxVolume, 0);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        int streamVolume2 = this.audioManager.getStreamVolume(3);
        // If the read-back volume still differs from the target, it steps there one unit at a
        // time.
        if (streamMaxVolume != streamVolume2) {
            stepVolume(streamMaxVolume, streamVolume2);
        }
        return streamMaxVolume;
    }

    public void setVirtualizerEnabled(boolean b) {
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            // Enabling when already on is a no-op. The effect is stopped only when no effect and
            // no loudness remain on. The level is re-applied 300 ms later.
            if (b && soundEffectController.getVirtualizerEnabled()) {
                return;
            }
            this.effect.setVirtualizerEnabled(b);
            if (!b && !isEffectOn() && !isLoudnessEnabled()) {
                this.effect.releaseEngine();
            } else {
                this.effect.ensureEffectsCreated();
            }
            Handler handler = this.handler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVirtualizerLevel(virtualizerLevel);
                    }
                }, 300L);
            }
        }
    }

    public void setVirtualizerLevel(int level) {
        this.virtualizerLevel = level;
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            soundEffectController.setVirtualizerStrength(level);
        }
    }

    public void applyPresetBands(int[] bands) {
        // Saves and stores the bands without pushing them to the equalizer. The name becomes the
        // matching preset's name or "Custom".
        EqPrefs.saveBands(this, bands);
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            soundEffectController.setBandLevels(bands);
        }
        int indexOfPresetBands = indexOfPresetBands(bands);
        this.currentPresetIndex = indexOfPresetBands;
        if (indexOfPresetBands > -1) {
            updatePresetName(this.presets.get(indexOfPresetBands).getName());
        } else {
            updatePresetName("Custom");
        }
    }

    private void restoreEffectState() {
        // Every effect is initialized and its level read before setEnabledFlags. Only the enabled
        // effects get their levels re-applied, 300 ms later.
        this.effect.loadBandLevels();
        this.effect.loadBassStrength();
        this.effect.loadVirtualizerStrength();
        this.effect.loadReverbLevel();
        this.bassBoostLevel = this.effect.getBassStrength();
        this.virtualizerLevel = this.effect.getVirtualizerStrength();
        this.effect.setEnabledFlags(EqManager.getInstance().enabled, EqManager.getInstance().bassEnabled, EqManager.getInstance().virtualizerEnabled);
        if (this.effect.getAnyEnabled()) {
            this.effect.ensureEffectsCreated();
        } else {
            this.effect.releaseEngine();
        }
        SoundEffectController soundEffectController = this.effect;
        soundEffectController.setEqualizerEnabled(soundEffectController.getEqualizerEnabled());
        SoundEffectController soundEffectController2 = this.effect;
        soundEffectController2.setBassBoostEnabled(soundEffectController2.getBassBoostEnabled());
        SoundEffectController soundEffectController3 = this.effect;
        soundEffectController3.setVirtualizerEnabled(soundEffectController3.getVirtualizerEnabled());
        Handler handler = this.handler;
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (effect.getBassBoostEnabled()) {
                        setBassBoostLevel(bassBoostLevel);
                    }
                    if (effect.getVirtualizerEnabled()) {
                        setVirtualizerLevel(virtualizerLevel);
                    }
                }
            }, 300L);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At the maximum, the boost is read from prefs and the percent is boost + 100, so
                // a stored 30 gives 130. Below it the boost is 0 and the percent is proportional,
                // so 9 of 15 gives 60.
                int streamVolume = audioManager.getStreamVolume(3);
                int streamMaxVolume = audioManager.getStreamMaxVolume(3);
                if (streamVolume != streamMaxVolume) {
                    volumeLevel = 0;
                } else {
                    volumeLevel = VolumePrefs.getBoostLevel(EqService.this);
                }
                int i = streamVolume == streamMaxVolume ? volumeLevel + 100 : (int) ((streamVolume * 100.0f) / streamMaxVolume);
                updateVolumePercent(i);
                // Loudness is created enabled only when a boost exists, with session 0.
                effect.getLoudness().initLoudness(volumeLevel > 0, volumeLevel * 100, 0);
            }
        }).start();
        // Runs last, after every effect has been set up.
        connect(this);
    }

    public void saveVolumeLevel(int volume) {
        VolumePrefs.saveBoostLevel(this, volume);
        setVolumeLevel(volume);
    }

    public void updateTheme() {
        BaseNotification notification = this.mediaHelper;
        if (notification != null) {
            notification.update();
        }
    }

    public void handleVolumeLevel(int volumePercent) {
        // Suppression is set only when a handler exists to clear it later. Repeated calls push the
        // clear back by another 500 ms.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.clearSuppressRunnable);
            this.volumeSuppressed = true;
        }
        setSystemVolumePercent(volumePercent);
        applyVolume(volumePercent, false);
        Intent intent = new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_VOLUME_PROGRESS");
        intent.putExtra("progress", volumePercent);
        sendBroadcast(intent);
        if (this.handler != null) {
            this.handler.postDelayed(this.clearSuppressRunnable, 500L);
        }
    }

    public static synchronized EqService getInstance() {
        return instance;
    }

    public List<Preset> getPresets() {
        return this.presets;
    }

    public String getCurrentPresetName() {
        return this.currentPresetName;
    }

    public int getCurrentPresetIndex() {
        return this.currentPresetIndex;
    }

    public int getVolumePercent() {
        return this.volumePercent;
    }

    public boolean isLoudnessEnabled() {
        return this.effect.getLoudness().getEnabled();
    }

    public void setVolumeLevel(int volume) {
        this.volumeLevel = volume;
        // While loudness is released, a positive level asks for recreation through code 99. Zero
        // leaves it released. Otherwise the gain is volume × 100, so 30 becomes 3000.
        if (this.effect.getLoudness().isReleased()) {
            if (volume > 0) {
                requestLoudnessChange(true);
                return;
            }
            return;
        }
        this.effect.getLoudness().setTargetGain(volume * 100);
    }

    public void removePreset(int presetIndex) {
        // Keeps the index pointing at the same preset. For example, with current 3, removing 1
        // makes it 2. Removing the current preset makes the state "Custom".
        this.presets.remove(presetIndex);
        int i = this.currentPresetIndex;
        if (i == presetIndex) {
            this.currentPresetIndex = -1;
            updatePresetName("Custom");
        } else if (i > presetIndex) {
            this.currentPresetIndex = i - 1;
        }
        EqualizerWidget.getInstance().update(this);
    }

    public void renamePreset(int presetIndex, String newName) {
        // presetIndex must be valid. The shown name changes only for the current preset.
        this.presets.get(presetIndex).setName(newName);
        if (this.currentPresetIndex == presetIndex) {
            updatePresetName(newName);
        }
        EqualizerWidget.getInstance().update(this);
    }

    public String getSessionName() {
        EqSongInfo songInfo = this.controller;
        return songInfo != null ? songInfo.getSongName() : "unknow";
    }

    public String getSessionArtist() {
        EqSongInfo songInfo = this.controller;
        return songInfo != null ? songInfo.getArtistName() : "unknow";
    }

    public void setBassBoostEnabled(boolean enabled) {
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            if (enabled && soundEffectController.getBassBoostEnabled()) {
                return;
            }
            this.effect.setBassBoostEnabled(enabled);
            if (!enabled && !isEffectOn() && !isLoudnessEnabled()) {
                this.effect.releaseEngine();
            } else {
                this.effect.ensureEffectsCreated();
            }
            Handler handler = this.handler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBassBoostLevel(bassBoostLevel);
                    }
                }, 300L);
            }
        }
    }

    public void setBassBoostLevel(int level) {
        this.bassBoostLevel = level;
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            soundEffectController.setBassStrength(level);
        }
    }

    public void loadPresets() {
        this.presets = new PresetRepository(this, new PresetDatabase(this)).getPresets();
        int indexOfPresetBands = indexOfPresetBands(EqPrefs.getBandGains(this));
        this.currentPresetIndex = indexOfPresetBands;
        if (indexOfPresetBands > -1) {
            updatePresetName(this.presets.get(indexOfPresetBands).getName());
        } else {
            updatePresetName("Custom");
        }
        EqualizerWidget.getInstance().reload(this);
    }

    public void updateVolumePercent(int volumePercent) {
        this.volumePercent = volumePercent;
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(1000);
            this.handler.sendEmptyMessageDelayed(1000, 300L);
        }
    }

    public void updatePresetName(String name) {
        this.currentPresetName = name;
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeMessages(1001);
            this.handler.sendEmptyMessageDelayed(1001, 300L);
        }
    }

    @Override
    public IBinder onCreateBinder() {
        return new Binder();
    }

    @Override
    public void onReceiveMasterMessage(MasterMessage message) {
        Log.d("xxx", "onReceiveMasterMessage: " + message);
        // The boost is re-requested only when a boost level is set and loudness is on.
        if (message == MasterMessage.REFRESH_VB && this.volumeLevel > 0 && isLoudnessEnabled()) {
            requestLoudnessChange(true);
        }
    }

    public void setVolumeSuppressed(boolean volumeSuppressed) {
        this.volumeSuppressed = volumeSuppressed;
    }

    public void applyBandLevels(int[] levels) {
        for (int i = 0; i < levels.length; i++) {
            setEqualizerBand(i, levels[i]);
        }
    }

    @Override
    public void onRefreshAudioEffect() {
        Log.d("xxx", "onRefreshAudioEffect: ");
        if (this.volumeLevel > 0 && isLoudnessEnabled()) {
            requestLoudnessChange(true);
        }
    }

    // Percentages above 100 are the boost part beyond the maximum system volume.
    public void applyVolume(int percent, boolean fromUser) {
        int i2;
        // For example, 130 gives a boost of 30, and 80 gives 0.
        if (percent > 100) {
            i2 = percent - 100;
        } else {
            i2 = 0;
        }
        // A user drag only applies the gain. It neither persists it nor refreshes the percent.
        if (fromUser) {
            setVolumeLevel(i2);
            return;
        }
        saveVolumeLevel(i2);
        updateVolumePercent(percent);
    }

    // Codes: -1 equalizer, -4 bass boost, -5 virtualizer, -3 mode switch, 99 loudness.
    @Override
    public void onOpenSlaveAudioEffect(boolean z, int i) {
        Log.d("xxx", "onOpenSlaveAudioEffect: " + z + " " + i);
        if (i == -1) {
            setEqualizerEnabled(z);
        } else if (i == -4) {
            setBassBoostEnabled(z);
        } else if (i == -5) {
            setVirtualizerEnabled(z);
        } else if (i == -3) {
            applyEffectState();
        } else if (i == 99) {
            SoundEffectController soundEffectController = this.effect;
            if (soundEffectController != null) {
                soundEffectController.ensureEffectsCreated();
            }
            setLoudnessEnabled(z);
        }
    }

    public void requestLoudnessChange(boolean enabled) {
        openAudioEffect(enabled, 99);
    }

    public void setLoudnessEnabled(boolean enabled) {
        Log.d("xxx", "setLoudnessEnableBase: " + enabled);
        if (enabled) {
            // Uses the same ×100 scale as setVolumeLevel and keeps the loudness's current session
            // id.
            this.effect.getLoudness().initLoudness(true, this.volumeLevel * 100, this.effect.getLoudness().getSessionId());
        } else {
            this.effect.getLoudness().setLoudnessEnabled(false);
        }
    }

    public void selectAdjacentPreset(boolean next) {
        // Wraps around. Next from -1 or the last preset goes to 0; previous from 0 or -1 goes to
        // the last. Needs a non-empty preset list, since selectPreset indexes it.
        if (next) {
            int i = this.currentPresetIndex;
            if (i <= -1 || i >= this.presets.size() - 1) {
                this.currentPresetIndex = 0;
            } else {
                this.currentPresetIndex++;
            }
        } else {
            int i2 = this.currentPresetIndex;
            if (i2 > 0) {
                this.currentPresetIndex = i2 - 1;
            } else {
                this.currentPresetIndex = this.presets.size() - 1;
            }
        }
        selectPreset(this.currentPresetIndex);
    }

    @Override
    public void onReleaseSlaveAudioEffect() {
        Log.d("xxx", "onReleaseSlaveAudioEffect: ");
        // Turns off all saved switches, leaves slave mode, stops the effect and releases loudness.
        // The UI is then told the switch is off and given the current volume.
        EqManager.getInstance().setEqEnabled(this, false);
        EqManager.getInstance().setBassEnabled(this, false);
        EqManager.getInstance().setVirtualizerEnabled(this, false);
        EqManager.getInstance().setSlaveMode(this, false);
        this.effect.releaseEngine();
        this.effect.getLoudness().release();
        Intent intent = new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH");
        intent.putExtra("enable", false);
        sendBroadcast(intent);
        broadcastVolumeChanged(true);
    }

    public void setEqualizerEnabled(boolean enabled) {
        SoundEffectController soundEffectController = this.effect;
        if (soundEffectController != null) {
            if (enabled && soundEffectController.getEqualizerEnabled()) {
                return;
            }
            this.effect.setEqualizerEnabled(enabled);
            if (!enabled && !isEffectOn() && !isLoudnessEnabled()) {
                this.effect.releaseEngine();
            } else {
                this.effect.ensureEffectsCreated();
            }
        }
    }

    @Override
    public void onExit() {
        stopSelf();
        sendBroadcast(new Intent("equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION"));
    }
}
