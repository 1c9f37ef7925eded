/*
 * Tests EqService on its own, with no activity: each test creates it, then calls its public
 * methods or sends the broadcasts it listens for. Results are checked in prefs, the EqManager
 * singleton, broadcasts sent, and the audio effect objects. The effect objects are read by
 * reflection from the service's effect field and its SoundEffectController, so renaming those
 * fields breaks these helpers. Loudness is set up on a thread started in onCreate, so volume and
 * boost tests call awaitLoudness first. Stream type 3 is AudioManager.STREAM_MUSIC.
 */
package com.fenvaro.equalizer14.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import audio.effect.SoundEffectController;
import effect.EqAnalytics;
import eq.EqManager;
import equalizer.songinfo.EqPrefs;
import equalizer.songinfo.TenEqManager;
import message.MasterMessage;
import model.Preset;
import util.VolumePrefs;

/**
 * The jobs of EqService, each from the service's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * Every app broadcast checked here has this prefix; sent() adds the suffix.
     */
    private static final String ACTION = "equalizer.bassboost.volumeboost.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService("audio");
    private ServiceController<EqService> controller;

    private EqService start() {
        controller = Robolectric.buildService(EqService.class).create();
        // Runs the work onCreate posted to the main looper, so the service is fully set up when
        // returned.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private static SoundEffectController effect(EqService service) {
        return ReflectionHelpers.getField(service, "effect");
    }

    /**
     * T is inferred from the caller's assignment or cast, so asking for the wrong type fails with
     * a ClassCastException at the call site.
     */
    private static <T> T engine(EqService service, String name) {
        return ReflectionHelpers.getField(effect(service), name);
    }

    private static LoudnessEnhancer enhancer(EqService service) {
        return ReflectionHelpers.getField(effect(service).getLoudness(), "loudnessEnhancer");
    }

    /** Waits for onCreate's volume thread to set up loudness (its calls hold the controller's lock). */
    private static void awaitLoudness(EqService service) throws InterruptedException {
        SoundEffectController.LoudnessController loudness = effect(service).getLoudness();
        // Polls up to 500 times with 10 ms sleeps, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // Taking the controller's lock waits for any setup call still holding it, so
            // isReleased is never read halfway through setup.
            synchronized (loudness) {
                if (!loudness.isReleased()) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail("loudness was never set up");
    }

    /** Sends a master message the way the other program does: the action and the "message" extra. */
    private void master(MasterMessage message) {
        // The enum's name travels as the message extra on the action MasterMessage.action(app)
        // builds; idling then delivers it to the service's receiver.
        app.sendBroadcast(new Intent(MasterMessage.action(app)).putExtra("message", message.name()));
        shadowOf(getMainLooper()).idle();
    }

    private boolean sent(String action) {
        // The list holds every broadcast sent so far in the test, so this tells whether the action
        // was ever sent, not whether it was the last one.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void presetByIndexReachesTheEngineAndTheIndexFollowsTheList() {
        EqService service = start();
        List<Preset> presets = service.getPresets();
        // The built-in list has ten presets, and Flat is current at start.
        assertEquals(10, presets.size());
        assertEquals("Flat", service.getCurrentPresetName());

        // Selecting a preset saves its band gains to prefs, switches the equalizer on and tells
        // the UI to update its switch.
        service.selectPreset(1);
        int[] bands = presets.get(1).getBands();
        assertArrayEquals(bands, EqPrefs.getBandGains(app));
        assertTrue(EqManager.getInstance().enabled);
        assertTrue(sent("UPDATE_UI_EQ_SWITCH"));
        Equalizer equalizer = engine(service, "equalizer");
        for (int i = 0; i < bands.length; i++) {
            // Engine levels are the preset gains times 100; a gain of 6 becomes 600.
            assertEquals(bands[i] * 100, equalizer.getBandLevel((short) i));
        }
        assertEquals("Classical", service.getCurrentPresetName());
        // Bands that were set directly match no preset, so the index drops to -1 and the name
        // becomes Custom.
        service.applyPresetBands(new int[]{1, 2, 3, 4, 5});
        assertEquals(-1, service.getCurrentPresetIndex());
        assertEquals("Custom", service.getCurrentPresetName());

        service.selectPreset(3);
        // The added preset becomes current at index 0, replacing the earlier selection.
        service.addPreset(new Preset(0, "Mine", new int[]{1, 1, 1, 1, 1}, 0));
        assertEquals(0, service.getCurrentPresetIndex());
        assertEquals("Mine", service.getCurrentPresetName());
        service.selectPreset(4);
        // Removing a preset before the current one shifts the index down, from 4 to 3, so it keeps
        // pointing at the same preset.
        service.removePreset(1);
        assertEquals(3, service.getCurrentPresetIndex());
        service.renamePreset(3, "My Flat");
        assertEquals("My Flat", service.getCurrentPresetName());
        // Removing the current preset leaves no selection: -1, Custom.
        service.removePreset(3);
        assertEquals(-1, service.getCurrentPresetIndex());
        assertEquals("Custom", service.getCurrentPresetName());
    }

    @Test
    public void volumePercentSetsTheStreamAndAboveHundredTheBoost() throws Exception {
        EqService service = start();
        awaitLoudness(service);
        int max = audio.getStreamMaxVolume(3);

        service.handleVolumeLevel(50);
        // Half of max is rounded with rint, which rounds halves to even; with a max of 15, 7.5
        // becomes 8.
        assertEquals((int) Math.rint(max / 2.0), audio.getStreamVolume(3));
        assertEquals(50, service.getVolumePercent());
        assertEquals(0, VolumePrefs.getBoostLevel(app));

        // Above 100 the stream is set to max and the excess becomes the boost level: 130 gives 30,
        // and the enhancer gain is 30 × 100 = 3000.
        service.handleVolumeLevel(130);
        assertEquals(max, audio.getStreamVolume(3));
        assertEquals(130, service.getVolumePercent());
        assertEquals(30, VolumePrefs.getBoostLevel(app));
        assertEquals(3000f, enhancer(service).getTargetGain(), 0f);
        // The last broadcast is the progress update carrying the requested percent.
        Intent progress = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ACTION + "UPDATE_UI_VOLUME_PROGRESS", progress.getAction());
        assertEquals(130, progress.getIntExtra("progress", 0));
    }

    @Test
    public void musicVolumeChangeAndHeadsetPlugResetTheBoost() throws Exception {
        int max = audio.getStreamMaxVolume(3);
        // Stream at max and a saved boost of 40 before start, so the boost is in effect when the
        // volume drops.
        audio.setStreamVolume(3, max, 0);
        VolumePrefs.saveBoostLevel(app, 40);
        EqService service = start();
        awaitLoudness(service);
        audio.setStreamVolume(3, max / 2, 0);
        // Another stream's change is ignored; the music stream's resets the boost.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 2));
        shadowOf(getMainLooper()).idle();
        assertEquals(40, VolumePrefs.getBoostLevel(app));
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, VolumePrefs.getBoostLevel(app));
        // The percent comes from the stream volume and is truncated; with a max of 15, 7 × 100 /
        // 15 = 46.67 gives 46.
        assertEquals((int) ((max / 2) * 100.0f / max), service.getVolumePercent());
        assertTrue(sent("VOLUME_CHANGED"));

        audio.setStreamVolume(3, 1, 0);
        // A headset plug re-reads the stream volume; one step of 15 gives 6.
        app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG"));
        shadowOf(getMainLooper()).idle();
        assertEquals((int) (100.0f / max), service.getVolumePercent());
    }

    @Test
    public void switchesAndStrengthsReachTheEngines() {
        EqService service = start();
        // EqAnalytics static calls reach the running service; here -4 goes with bass boost, -5
        // with the virtualizer and -1 with the equalizer.
        EqAnalytics.setEffectEnabled(true, -4);
        EqAnalytics.setBassStrength(600);
        assertEquals(600, ((BassBoost) engine(service, "bassBoost")).getRoundedStrength());
        EqAnalytics.setEffectEnabled(true, -5);
        EqAnalytics.setVirtualizerStrength(400);
        assertEquals(400, ((Virtualizer) engine(service, "virtualizer")).getRoundedStrength());
        EqAnalytics.onEqToggled(true, -1);
        EqAnalytics.onBandGainChanged(0, 6);
        assertEquals(600, ((Equalizer) engine(service, "equalizer")).getBandLevel((short) 0));

        // Off while others are on: the engine stays and plays the effect at 0.
        EqAnalytics.setEffectEnabled(false, -4);
        assertFalse(effect(service).getBassBoostEnabled());
        assertEquals(0, ((BassBoost) engine(service, "bassBoost")).getRoundedStrength());
        // All off: the engines are released.
        EqAnalytics.setEffectEnabled(false, -5);
        EqAnalytics.onEqToggled(false, -1);
        assertFalse(effect(service).getAnyEnabled());
        assertNull(engine(service, "equalizer"));
        assertNull(engine(service, "bassBoost"));
    }

    @Test
    public void lastSwitchOffStopsTheSessionZeroEngineBeforeApi34() {
        EqService service = start();
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-34 path in the service; the finally block restores the real value so
        // later tests in the same JVM are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            // Each switch on its own creates the dynamicsProcessing engine, and turning that
            // switch off releases it again.
            for (int code : new int[]{-1, -4, -5}) {
                EqAnalytics.setEffectEnabled(true, code);
                assertNotNull(engine(service, "dynamicsProcessing"));
                EqAnalytics.setEffectEnabled(false, code);
                assertNull(engine(service, "dynamicsProcessing"));
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void tenBandModeSwitchesPresetsAndEngines() {
        EqService service = start();
        // The equalizer is switched on first so that the ten-band switch has a live engine to
        // replace.
        EqManager.getInstance().setEqEnabled(app, true);
        EqAnalytics.onEqToggled(true, -1);

        // Ten-band mode turns TenEqManager on, broadcasts OPEN_TEN_EQ, widens every preset to ten
        // bands and uses dynamicsProcessing in place of equalizer; turning it off restores five
        // bands and the equalizer.
        service.setSlaveEnabled(true);
        assertTrue(TenEqManager.instance.get().isEnabled());
        assertTrue(sent("OPEN_TEN_EQ"));
        for (Preset preset : service.getPresets()) {
            assertEquals(10, preset.getBands().length);
        }
        assertNotNull(engine(service, "dynamicsProcessing"));
        assertNull(engine(service, "equalizer"));

        service.setSlaveEnabled(false);
        assertEquals(5, service.getPresets().get(0).getBands().length);
        assertNotNull(engine(service, "equalizer"));
        assertNull(engine(service, "dynamicsProcessing"));
    }

    @Test
    public void masterRefreshRequestsTheBoostAgainOnlyWhileOneIsSet() throws Exception {
        // Stream at max with a saved boost of 50 means loudness is on from start, at 50 × 100 =
        // 5000.
        audio.setStreamVolume(3, audio.getStreamMaxVolume(3), 0);
        VolumePrefs.saveBoostLevel(app, 50);
        EqService service = start();
        awaitLoudness(service);
        assertTrue(service.isLoudnessEnabled());
        LoudnessEnhancer first = enhancer(service);
        assertEquals(5000f, first.getTargetGain(), 0f);

        // While a boost is set, a refresh replaces the enhancer with a new object at the same
        // gain.
        master(MasterMessage.REFRESH_VB);
        LoudnessEnhancer second = enhancer(service);
        assertNotSame(first, second);
        assertEquals(5000f, second.getTargetGain(), 0f);

        // With the boost at 0, a refresh leaves the existing enhancer in place.
        service.saveVolumeLevel(0);
        master(MasterMessage.REFRESH_VB);
        assertSame(second, enhancer(service));

        // EXIT makes the service stop itself.
        master(MasterMessage.EXIT);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
