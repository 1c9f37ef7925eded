/*
 * Each method looks up EqService.getInstance() on every call and forwards its arguments to one
 * service method, so no reference to the service is kept here. onEqToggled is only another entry
 * to setEffectEnabled.
 */
package effect;

import com.fenvaro.equalizer14.service.EqService;

/**
 * Despite its name, hands the pages' changes to the running EqService. Without a running service
 * the change is dropped (the pages read their state back when it starts).
 */
public class EqAnalytics {

    /**
     * Returns the music-stream step set for percent, or -1 without a service.
     */
    public static int applyVolume(int percent) {
        EqService service = EqService.getInstance();
        // -1 lies outside any real step, so a caller can tell the no-service case from a result.
        return service != null ? service.setSystemVolumePercent(percent) : -1;
    }

    /**
     * progress and fromUser go to the service's applyVolume unchanged; no range check is made
     * here.
     */
    public static void setBoostProgress(int progress, boolean fromUser) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.applyVolume(progress, fromUser);
        }
    }

    /**
     * While the user drags, the service ignores the volume broadcasts it causes.
     */
    public static void setTracking(boolean tracking) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.setVolumeSuppressed(tracking);
        }
    }

    /**
     * band index and level are passed on as the pages hold them; any conversion is the service's.
     */
    public static void onBandGainChanged(int band, int level) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.setEqualizerBand(band, level);
        }
    }

    /**
     * The array is handed over as is, not copied; it should hold one gain per current band.
     */
    public static void onPresetApplied(int[] levels) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.applyBandLevels(levels);
        }
    }

    public static void onEqToggled(boolean enable, int code) {
        setEffectEnabled(enable, code);
    }

    /**
     * code: -1 equalizer, -4 bass boost, -5 virtualizer.
     */
    public static void setEffectEnabled(boolean enable, int code) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.openAudioEffect(enable, code);
        }
    }

    /**
     * Passed unchanged; EqPrefs keeps this strength in 0..1000.
     */
    public static void setBassStrength(int strength) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.setBassBoostLevel(strength);
        }
    }

    public static void setVirtualizerStrength(int strength) {
        EqService service = EqService.getInstance();
        if (service != null) {
            service.setVirtualizerLevel(strength);
        }
    }
}
