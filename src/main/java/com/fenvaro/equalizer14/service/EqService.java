/*
 * Runs as a long-lived Android audio service that owns the sound effect controller, the equalizer
 * preset list and the music-stream volume, and keeps the notification and both home-screen widgets
 * in step with them. Control comes in three ways: broadcast actions caught by controlReceiver,
 * start intents in onStartCommand, and callbacks from the AudioEffectService base for opening,
 * releasing and refreshing effects. Preset changes write band gains to EqPrefs and the controller,
 * then go through updatePresetName. Volume requests move the system music stream, and the part
 * above 100 percent becomes a boost level that drives the loudness effect. Redraws are debounced
 * through UiHandler messages 1000 and 1001; effect, handler and presets are created in onCreate,
 * which most other methods rely on.
 */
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

import util.PermissionUtil;
import util.VolumePrefs;

public class EqService extends AudioEffectService {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service is
     * alive.
     */
    private static EqService instance;
    /**
     * Percent shown to the UI: 0 to 100 mirrors the stream position, and above 100 adds the boost
     * level, so boost 20 at maximum volume reads 120.
     */
    private int volumePercent;
    private List<Preset> presets;
    /**
     * Index into presets of the preset whose bands match the current gains; -1 means no match,
     * shown as "Custom".
     */
    private int currentPresetIndex = -1;
    private String currentPresetName = "";
    private AudioManager audioManager;
    /**
     * True for 500 ms after handleVolumeLevel, so the system VOLUME_CHANGED broadcasts caused by
     * this service's own stream changes are not reported back.
     */
    private boolean volumeSuppressed = false;
    private EqNotification notification;
    private UiHandler handler;
    /**
     * The only stepping thread; each stepVolume call interrupts the previous one before starting a
     * new one.
     */
    private Thread volumeThread;
    private MediaPlayer tonePlayer;
    private SoundEffectController effect;
    private EqSongInfo songInfo;
    private MusicFilter musicFilter;
    /**
     * Cached strengths, re-applied 300 ms after the matching effect is enabled.
     */
    private int bassBoostLevel;
    private int virtualizerLevel;
    /**
     * Latest audio session id reported by songInfo, read by refreshVolumeRunnable.
     */
    private int sessionId;
    /**
     * Boost level above maximum system volume; the loudness target gain is this value times 100,
     * so 20 gives 2000.
     */
    private int volumeLevel;
    /**
     * Requested slave mode, compared with EffectMode in applyEffectState to skip a switch that is
     * not needed.
     */
    private boolean slaveEnabled;

    /**
     * Holds the service only weakly, so delayed messages still queued do not keep a destroyed
     * service alive. Message 1000 redraws the notification and volume widget, and message 1001
     * redraws the notification and equalizer widget.
     */
    private static class UiHandler extends Handler {
        private WeakReference<EqService> serviceRef;

        public UiHandler(EqService service) {
            // Bound to the main looper, so redraws run on the main thread even when
            // updateVolumePercent is called from a background thread, as in restoreEffectState.
            super(Looper.getMainLooper());
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            EqService service = this.serviceRef.get();
            // The service has been collected, so the message is dropped.
            if (service == null) {
                return;
            }
            int what = message.what;
            if (what == 1000) {
                if (service.notification != null) {
                    service.notification.update();
                }
                VolumeWidget.getInstance().update(service);
            } else if (what == 1001) {
                if (service.notification != null) {
                    service.notification.update();
                }
                EqualizerWidget.getInstance().update(service);
            }
        }
    }

    /**
     * handleVolumeLevel removes and re-posts this on each call, so suppression ends 500 ms after
     * the last call, not the first.
     */
    private final Runnable clearSuppressRunnable = new Runnable() {
        @Override
        public void run() {
            volumeSuppressed = false;
        }
    };

    /**
     * Posted 200 ms after a session change; repeated changes remove the earlier post, so only the
     * last session id gets applied.
     */
    private Runnable refreshVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            // With volumeLevel 0 there is no boost, so the loudness effect is not moved to the new
            // session.
            if (volumeLevel > 0) {
                effect.getLoudness().updateSessionId(sessionId, isLoudnessEnabled());
            }
        }
    };

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Close shuts the effects, stops the service and tells the main screen to exit.
            if ("equalizer.bassboost.volumeboost.NOTIFY_CLOSE_ACTION".equals(action)) {
                closeAudioEffect();
                stopSelf();
                sendBroadcast(new Intent("equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION"));
            } else if ("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION".equals(action)) {
                handleVolumeLevel(intent.getIntExtra("level", 0));
            } else if ("equalizer.bassboost.volumeboost.NOTIFY_PREV_PRESET_ACTION".equals(action)) {
                selectAdjacentPreset(false);
            } else if ("equalizer.bassboost.volumeboost.NOTIFY_NEXT_PRESET_ACTION".equals(action)) {
                selectAdjacentPreset(true);
            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                if (volumeSuppressed) {
                    return;
                }
                // A missing extra reads as -1 and is ignored.
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                    broadcastVolumeChanged(false);
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A plug or unplug reports the current stream volume as not user-initiated.
                broadcastVolumeChanged(false);
            }
        }
    };

    /**
     * Inserts at the front, so the new preset becomes index 0 and current, and every other index
     * shifts up by one. Bands are neither saved nor applied here.
     */
    public void addPreset(Preset preset) {
        this.presets.add(0, preset);
        this.currentPresetIndex = 0;
        updatePresetName(preset.getName());
        EqualizerWidget.getInstance().update(this);
    }

    // Steps the music stream one unit at a time from the current volume towards the target.
    private void stepVolume(final int targetVolume, final int currentVolume) {
        // Stops an earlier stepping run so two threads do not move the stream in opposite
        // directions; interruption is only checked between steps.
        if (this.volumeThread != null && !this.volumeThread.isInterrupted()) {
            this.volumeThread.interrupt();
        }
        this.volumeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The step count is the difference between the two volumes, so current 5 and
                // target 9 give four ADJUST_RAISE calls.
                if (targetVolume > currentVolume) {
                    for (int i = currentVolume; i < targetVolume && !Thread.currentThread().isInterrupted(); i++) {
                        try {
                            // Flags 0 means no volume panel and no sound.
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (targetVolume < currentVolume) {
                    // Current 7 and target 3 give four ADJUST_LOWER calls.
                    for (int i = targetVolume; i < currentVolume && !Thread.currentThread().isInterrupted(); i++) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
        this.volumeThread.start();
    }

    /**
     * Passes code -3, the mode-switch code that onOpenSlaveAudioEffect handles with
     * applyEffectState.
     */
    public void setSlaveEnabled(boolean enabled) {
        this.slaveEnabled = enabled;
        openAudioEffect(EqManager.getInstance().enabled, -3);
    }

    private void applyEffectState() {
        // Nothing to do when the current mode already matches the requested one.
        if (this.slaveEnabled == EffectMode.getInstance().isSlave()) {
            return;
        }
        EqManager.getInstance().setSlaveMode(this, this.slaveEnabled);
        // Presets and the current index are reloaded after the mode switch, then every effect is
        // rebuilt from scratch.
        loadPresets();
        if (this.effect != null) {
            this.effect.releaseAllEffects();
            this.effect.resetBandLevels();
            this.effect.loadReverbLevel();
            if (this.effect.getAnyEnabled()) {
                this.effect.ensureEffectsCreated();
            } else {
                this.effect.releaseEngine();
            }
            // Feeding each getter's value back into its setter re-applies the stored enable state
            // to the freshly created effect objects.
            this.effect.setEqualizerEnabled(this.effect.getEqualizerEnabled());
            this.effect.setBassBoostEnabled(this.effect.getBassBoostEnabled());
            this.effect.setVirtualizerEnabled(this.effect.getVirtualizerEnabled());
        }
        sendBroadcast(new Intent("equalizer.bassboost.volumeboost.OPEN_TEN_EQ"));
    }

    /**
     * Returns the first preset whose bands are element-for-element equal to bandValues (same
     * length and values), or null when none matches.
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
     * Same matching as findPresetByBands but returns the position; with duplicate band sets the
     * first wins, and -1 means no match.
     */
    public int indexOfPresetBands(int[] bandValues) {
        for (int i = 0; i < this.presets.size(); i++) {
            if (Arrays.equals(bandValues, this.presets.get(i).getBands())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * False while no controller exists.
     */
    private boolean isEffectOn() {
        if (this.effect != null) {
            return this.effect.getAnyEnabled();
        }
        return false;
    }

    // Briefly plays the bundled tone muted when no music is active.
    private void playSilentTone() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Does nothing if music is already playing; otherwise the tone starts, is
                    // muted and is released after 200 ms.
                    if (audioManager != null && audioManager.isMusicActive()) {
                        return;
                    }
                    tonePlayer = MediaPlayer.create(EqService.this, R.raw.tone);
                    tonePlayer.start();
                    tonePlayer.setVolume(0.0f, 0.0f);
                    Thread.sleep(200L);
                    // onDestroy may already have released the player and cleared the field while
                    // this thread slept.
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
        this.musicFilter = new MusicFilter();
        // onDestroy unregisters the same MusicFilter and songInfo receiver pair.
        this.musicFilter.register(this, this.songInfo.getDataReceiver());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_CLOSE_ACTION");
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION");
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_PREV_PRESET_ACTION");
        intentFilter.addAction("equalizer.bassboost.volumeboost.NOTIFY_NEXT_PRESET_ACTION");
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // From API 33 the flag overload is used; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out while system broadcasts such as VOLUME_CHANGED still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.controlReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.controlReceiver, intentFilter);
        }
    }

    /**
     * Reports the music stream volume to listeners. Below maximum, any boost is cleared and the
     * percent follows the stream, so 9 of 15 gives 60.
     */
    private void broadcastVolumeChanged(boolean fromUser) {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // At maximum the percent is left alone, so a boost part above 100 survives.
        if (streamVolume < streamMaxVolume) {
            // The boost only applies at full volume, so leaving maximum resets it to 0 and
            // persists that.
            if (this.volumeLevel > 0) {
                saveVolumeLevel(0);
            }
            updateVolumePercent((int) ((streamVolume * 100.0f) / streamMaxVolume));
        }
        Intent intent = new Intent("equalizer.bassboost.volumeboost.VOLUME_CHANGED");
        intent.putExtra("fromUser", fromUser);
        intent.putExtra("currentVolume", streamVolume);
        sendBroadcast(intent);
    }

    /**
     * Only takes effect while the equalizer is enabled; failures from the controller are printed
     * and swallowed.
     */
    public void setEqualizerBand(int band, int level) {
        try {
            if (this.effect != null && this.effect.getEqualizerEnabled()) {
                this.effect.setBandLevel(band, level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a definite day or night value refreshes the theme.
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_NO || nightMode == Configuration.UI_MODE_NIGHT_YES) {
            updateTheme();
        }
    }

    @Override
    public void onCreate() {
        // Order matters. The handler must exist before the listeners and the name and percent
        // updates that post to it. The effect must be created before songInfo, which takes it.
        // songInfo must exist before registerControlReceiver, which uses its receiver.
        super.onCreate();
        Log.d("xxx", "service onCreate: ");
        // Published before anything else so callers can reach the service during the rest of
        // setup.
        instance = this;
        this.handler = new UiHandler(this);
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        playSilentTone();
        this.notification = new EqNotification(this);
        this.notification.show();
        this.effect = new SoundEffectController(this);
        this.songInfo = new EqSongInfo(this, this.effect);
        // Each session change stores the id and restarts the 200 ms refreshVolumeRunnable timer.
        this.songInfo.setSessionListener(new EqSongInfo.SessionListener() {
            @Override
            public void onSessionChanged(int sessionId) {
                EqService.this.sessionId = sessionId;
                if (handler != null) {
                    handler.removeCallbacks(refreshVolumeRunnable);
                    handler.postDelayed(refreshVolumeRunnable, 200L);
                }
            }
        });
        this.songInfo.setPlayingListener(new EqSongInfo.PlayingListener() {
            @Override
            public void onPlayingChanged(boolean playing) {
            }
        });
        // Registering the play-status listener and asking the UI to refresh music info wait 500 ms
        // after creation.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (songInfo != null) {
                    songInfo.registerListenerPlayStatus();
                }
                sendBroadcast(new Intent("equalizer.bassboost.volumeboost.UPDATE_MUSIC_INFO"));
            }
        }, 500L);
        registerControlReceiver();
        loadPresets();
        // Runs last because it needs effect, handler and audioManager, which are all created
        // above.
        restoreEffectState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("xxx", "service onDestroy: ");
        try {
            // Undoes the registrations from onCreate and registerControlReceiver.
            this.songInfo.unregisterListenerPlayStatus();
            this.musicFilter.unregister(this, this.songInfo.getDataReceiver());
            unregisterReceiver(this.controlReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.handler != null) {
            // Clears every pending message and runnable, so no delayed redraw, level restore or
            // suppression reset runs after destruction.
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.tonePlayer != null) {
            this.tonePlayer.release();
            this.tonePlayer = null;
        }
        if (this.volumeThread != null && !this.volumeThread.isInterrupted()) {
            this.volumeThread.interrupt();
        }
        if (this.effect != null) {
            // Loudness is released, then all effects are disabled and the engine released.
            this.effect.getLoudness().release();
            this.effect.disableAllEffects();
            this.effect.releaseEngine();
        }
        PermissionUtil.clear(this);
        if (this.notification != null) {
            this.notification.cancel();
            this.notification = null;
        }
        // Cleared before the widget updates, so getInstance returns null while they run.
        instance = null;
        VolumeWidget.getInstance().update(this);
        EqualizerWidget.getInstance().update(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // allows for.
        if (intent != null) {
            String action = intent.getAction();
            Log.d("xxx", "onStartCommand: " + action);
            if ("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION".equals(action)) {
                handleVolumeLevel(intent.getIntExtra("level", 0));
            } else if ("equalizer.bassboost.volumeboost.WIDGET_ITEM_CLICK_ACTION".equals(action)) {
                // A click without a position selects preset 0.
                selectPreset(intent.getIntExtra("click_position", 0));
            }
        }
        return START_STICKY;
    }

    /**
     * presetIndex must be a valid index into presets. Gains are saved, stored in the controller
     * and pushed band by band, which only reaches the effect while the equalizer is enabled.
     */
    public void selectPreset(int presetIndex) {
        this.currentPresetIndex = presetIndex;
        int[] bands = this.presets.get(presetIndex).getBands();
        EqPrefs.saveBands(this, bands);
        if (this.effect != null) {
            this.effect.setBandLevels(bands);
        }
        applyBandLevels(bands);
        updatePresetName(this.presets.get(presetIndex).getName());
        sendBroadcast(new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS"));
        // Selecting a preset while the equalizer is off turns it on and tells the UI switch to
        // show it as enabled.
        if (!EqManager.getInstance().enabled) {
            EqManager.getInstance().setEqEnabled(this, true);
            openAudioEffect(true, -1);
            Intent intent = new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_SWITCH");
            intent.putExtra("enable", true);
            sendBroadcast(intent);
        }
    }

    /**
     * Above 100 the stream goes to maximum; otherwise the target is percent of maximum rounded
     * with rint, which rounds halves to even, so with maximum 15, 50 percent gives 8 and 30
     * percent gives 4. Returns the target.
     */
    public int setSystemVolumePercent(int percent) {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int streamVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int targetVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (percent > 100) {
            if (streamVolume < targetVolume) {
                try {
                    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // min keeps the target within the stream maximum.
            targetVolume = Math.min((int) Math.rint((percent * targetVolume) / 100.0f), targetVolume);
            if (streamVolume != targetVolume) {
                try {
                    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The stream is read again; if it did not land on the target, stepVolume moves it there
        // one unit at a time in the background.
        int actualVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (targetVolume != actualVolume) {
            stepVolume(targetVolume, actualVolume);
        }
        return targetVolume;
    }

    /**
     * Asking to enable an already enabled virtualizer returns early. Disabling it when no other
     * effect or loudness is still on releases the engine; otherwise the effects are made sure to
     * exist, and the cached strength is re-applied 300 ms later.
     */
    public void setVirtualizerEnabled(boolean enabled) {
        if (this.effect != null) {
            if (enabled && this.effect.getVirtualizerEnabled()) {
                return;
            }
            this.effect.setVirtualizerEnabled(enabled);
            if (!enabled && !isEffectOn() && !isLoudnessEnabled()) {
                this.effect.releaseEngine();
            } else {
                this.effect.ensureEffectsCreated();
            }
            if (this.handler != null) {
                this.handler.postDelayed(new Runnable() {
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
        if (this.effect != null) {
            this.effect.setVirtualizerStrength(level);
        }
    }

    /**
     * Unlike selectPreset, this neither pushes bands through setEqualizerBand nor turns the
     * equalizer on; the shown name comes from matching the bands against presets.
     */
    public void applyPresetBands(int[] bands) {
        EqPrefs.saveBands(this, bands);
        if (this.effect != null) {
            this.effect.setBandLevels(bands);
        }
        this.currentPresetIndex = indexOfPresetBands(bands);
        if (this.currentPresetIndex > -1) {
            updatePresetName(this.presets.get(this.currentPresetIndex).getName());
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
        // Strengths are cached so the delayed runnable below can apply them.
        this.bassBoostLevel = this.effect.getBassStrength();
        this.virtualizerLevel = this.effect.getVirtualizerStrength();
        this.effect.setEnabledFlags(EqManager.getInstance().enabled, EqManager.getInstance().bassEnabled, EqManager.getInstance().virtualizerEnabled);
        if (this.effect.getAnyEnabled()) {
            this.effect.ensureEffectsCreated();
        } else {
            this.effect.releaseEngine();
        }
        this.effect.setEqualizerEnabled(this.effect.getEqualizerEnabled());
        this.effect.setBassBoostEnabled(this.effect.getBassBoostEnabled());
        this.effect.setVirtualizerEnabled(this.effect.getVirtualizerEnabled());
        if (this.handler != null) {
            this.handler.postDelayed(new Runnable() {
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
        // At maximum volume the saved boost is restored, so boost 30 gives 130 percent; otherwise
        // the boost is 0 and 10 of 15 gives 66, since the cast truncates.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (streamVolume != streamMaxVolume) {
                    volumeLevel = 0;
                } else {
                    volumeLevel = VolumePrefs.getBoostLevel(EqService.this);
                }
                updateVolumePercent(streamVolume == streamMaxVolume ? volumeLevel + 100 : (int) ((streamVolume * 100.0f) / streamMaxVolume));
                // Loudness is enabled only with a positive boost, at gain volumeLevel times 100.
                effect.getLoudness().initLoudness(volumeLevel > 0, volumeLevel * 100, 0);
            }
        }).start();
        connect(this);
    }

    /**
     * Persists the boost level, then applies it.
     */
    public void saveVolumeLevel(int volume) {
        VolumePrefs.saveBoostLevel(this, volume);
        setVolumeLevel(volume);
    }

    public void updateTheme() {
        if (this.notification != null) {
            this.notification.update();
        }
    }

    /**
     * Suppression starts before the stream is moved, so the resulting system volume broadcasts are
     * ignored for 500 ms. The UI then gets the requested percent as progress.
     */
    public void handleVolumeLevel(int volumePercent) {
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

    /**
     * Requires effect, which exists from onCreate on.
     */
    public boolean isLoudnessEnabled() {
        return this.effect.getLoudness().getEnabled();
    }

    /**
     * volumeLevel is stored first because a released loudness effect cannot take a gain. A
     * positive level then goes through requestLoudnessChange, whose code 99 leads
     * onOpenSlaveAudioEffect to setLoudnessEnabled, which reads volumeLevel.
     */
    public void setVolumeLevel(int volume) {
        this.volumeLevel = volume;
        if (this.effect.getLoudness().isReleased()) {
            if (volume > 0) {
                requestLoudnessChange(true);
            }
            return;
        }
        this.effect.getLoudness().setTargetGain(volume * 100);
    }

    /**
     * Keeps currentPresetIndex pointing at the same preset: removing index 1 while 3 is current
     * makes it 2, and removing the current preset falls back to -1 and "Custom".
     */
    public void removePreset(int presetIndex) {
        this.presets.remove(presetIndex);
        if (this.currentPresetIndex == presetIndex) {
            this.currentPresetIndex = -1;
            updatePresetName("Custom");
        } else if (this.currentPresetIndex > presetIndex) {
            this.currentPresetIndex--;
        }
        EqualizerWidget.getInstance().update(this);
    }

    /**
     * The shown name changes only if the renamed preset is the current one.
     */
    public void renamePreset(int presetIndex, String newName) {
        this.presets.get(presetIndex).setName(newName);
        if (this.currentPresetIndex == presetIndex) {
            updatePresetName(newName);
        }
        EqualizerWidget.getInstance().update(this);
    }

    /**
     * Falls back to "unknow" while songInfo is null; getArtistName does the same.
     */
    public String getSongName() {
        return this.songInfo != null ? this.songInfo.getSongName() : "unknow";
    }

    public String getArtistName() {
        return this.songInfo != null ? this.songInfo.getArtistName() : "unknow";
    }

    /**
     * Same flow as setVirtualizerEnabled, applied to bass boost and its cached strength.
     */
    public void setBassBoostEnabled(boolean enabled) {
        if (this.effect != null) {
            if (enabled && this.effect.getBassBoostEnabled()) {
                return;
            }
            this.effect.setBassBoostEnabled(enabled);
            if (!enabled && !isEffectOn() && !isLoudnessEnabled()) {
                this.effect.releaseEngine();
            } else {
                this.effect.ensureEffectsCreated();
            }
            if (this.handler != null) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBassBoostLevel(bassBoostLevel);
                    }
                }, 300L);
            }
        }
    }

    /**
     * The level is cached even while the controller is missing, so a later enable re-applies it.
     */
    public void setBassBoostLevel(int level) {
        this.bassBoostLevel = level;
        if (this.effect != null) {
            this.effect.setBassStrength(level);
        }
    }

    /**
     * Replaces the list with a fresh read through a new repository, then finds the current preset
     * by matching the saved band gains; no match gives "Custom".
     */
    public void loadPresets() {
        this.presets = new PresetRepository(this, new PresetDatabase(this)).getPresets();
        this.currentPresetIndex = indexOfPresetBands(EqPrefs.getBandGains(this));
        if (this.currentPresetIndex > -1) {
            updatePresetName(this.presets.get(this.currentPresetIndex).getName());
        } else {
            updatePresetName("Custom");
        }
        EqualizerWidget.getInstance().reload(this);
    }

    /**
     * Removes any pending message 1000 before sending a new one 300 ms out, so a burst of updates
     * causes one redraw.
     */
    public void updateVolumePercent(int volumePercent) {
        this.volumePercent = volumePercent;
        if (this.handler != null) {
            this.handler.removeMessages(1000);
            this.handler.sendEmptyMessageDelayed(1000, 300L);
        }
    }

    /**
     * Debounced the same way as updateVolumePercent, using message 1001.
     */
    public void updatePresetName(String name) {
        this.currentPresetName = name;
        if (this.handler != null) {
            this.handler.removeMessages(1001);
            this.handler.sendEmptyMessageDelayed(1001, 300L);
        }
    }

    @Override
    public IBinder onCreateBinder() {
        // A plain Binder with no methods of its own.
        return new Binder();
    }

    @Override
    public void onReceiveMasterMessage(MasterMessage message) {
        Log.d("xxx", "onReceiveMasterMessage: " + message);
        // A REFRESH_VB message reopens loudness only while a boost is set and loudness is on.
        if (message == MasterMessage.REFRESH_VB && this.volumeLevel > 0 && isLoudnessEnabled()) {
            requestLoudnessChange(true);
        }
    }

    public void setVolumeSuppressed(boolean volumeSuppressed) {
        this.volumeSuppressed = volumeSuppressed;
    }

    /**
     * Array position i is used as the band number, so levels must follow band order.
     */
    public void applyBandLevels(int[] levels) {
        for (int i = 0; i < levels.length; i++) {
            setEqualizerBand(i, levels[i]);
        }
    }

    @Override
    public void onRefreshAudioEffect() {
        Log.d("xxx", "onRefreshAudioEffect: ");
        // Same condition as the REFRESH_VB branch of onReceiveMasterMessage.
        if (this.volumeLevel > 0 && isLoudnessEnabled()) {
            requestLoudnessChange(true);
        }
    }

    // Percentages above 100 are the boost part beyond the maximum system volume.
    public void applyVolume(int percent, boolean fromUser) {
        int boostLevel;
        if (percent > 100) {
            boostLevel = percent - 100;
        } else {
            boostLevel = 0;
        }
        // A user drag only sets the live boost, without saving it or changing the shown percent;
        // otherwise both are updated. 125 gives boost 25 and gain 2500.
        if (fromUser) {
            setVolumeLevel(boostLevel);
            return;
        }
        saveVolumeLevel(boostLevel);
        updateVolumePercent(percent);
    }

    // Codes: -1 equalizer, -4 bass boost, -5 virtualizer, -3 mode switch, 99 loudness.
    @Override
    public void onOpenSlaveAudioEffect(boolean enable, int code) {
        // Each code runs one effect setter with the given enable value; code -3 ignores enable and
        // rebuilds every effect.
        Log.d("xxx", "onOpenSlaveAudioEffect: " + enable + " " + code);
        if (code == -1) {
            setEqualizerEnabled(enable);
        } else if (code == -4) {
            setBassBoostEnabled(enable);
        } else if (code == -5) {
            setVirtualizerEnabled(enable);
        } else if (code == -3) {
            applyEffectState();
        } else if (code == 99) {
            if (this.effect != null) {
                // The effect objects must exist before loudness is switched on.
                this.effect.ensureEffectsCreated();
            }
            setLoudnessEnabled(enable);
        }
    }

    /**
     * Goes through the base openAudioEffect with code 99 rather than touching loudness directly.
     */
    public void requestLoudnessChange(boolean enabled) {
        openAudioEffect(enabled, 99);
    }

    /**
     * Enabling re-initialises loudness at gain volumeLevel times 100 on its current session;
     * disabling only switches it off.
     */
    public void setLoudnessEnabled(boolean enabled) {
        Log.d("xxx", "setLoudnessEnableBase: " + enabled);
        if (enabled) {
            this.effect.getLoudness().initLoudness(true, this.volumeLevel * 100, this.effect.getLoudness().getSessionId());
        } else {
            this.effect.getLoudness().setLoudnessEnabled(false);
        }
    }

    /**
     * presets must not be empty. Moving wraps both ways: next from the last preset or from -1
     * gives 0, and previous from 0 or -1 gives the last index.
     */
    public void selectAdjacentPreset(boolean next) {
        if (next) {
            if (this.currentPresetIndex <= -1 || this.currentPresetIndex >= this.presets.size() - 1) {
                this.currentPresetIndex = 0;
            } else {
                this.currentPresetIndex++;
            }
        } else {
            if (this.currentPresetIndex > 0) {
                this.currentPresetIndex--;
            } else {
                this.currentPresetIndex = this.presets.size() - 1;
            }
        }
        selectPreset(this.currentPresetIndex);
    }

    /**
     * Turns every effect flag and slave mode off, releases the engine and loudness, flips the UI
     * switch off and re-reports the volume as user-initiated.
     */
    @Override
    public void onReleaseSlaveAudioEffect() {
        Log.d("xxx", "onReleaseSlaveAudioEffect: ");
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

    /**
     * Unlike bass boost and virtualizer, no level is re-applied after enabling; band levels come
     * from selectPreset and setEqualizerBand.
     */
    public void setEqualizerEnabled(boolean enabled) {
        if (this.effect != null) {
            if (enabled && this.effect.getEqualizerEnabled()) {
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
        // Unlike the close action in controlReceiver, this does not call closeAudioEffect before
        // stopping.
        stopSelf();
        sendBroadcast(new Intent("equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION"));
    }
}
