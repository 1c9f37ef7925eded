/*
 * Robolectric tests that drive SoundEffectController and its LoudnessController through their
 * public calls. They read the private effect fields by reflection. A custom shadow replaces
 * Virtualizer's constructor so that it fails like a device without the effect library, which
 * exercises the fall-back to the global session 0. assertReleased recognizes a released effect by
 * the IllegalStateException that a call on it throws. Each test loads the EqManager settings into
 * the application and then builds a fresh controller.
 */
package audio.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import eq.EqManager;
import messages.ErrorMessages;

/**
 * Rules SoundEffectController's jobs rest on: session change, the session-0 retry when the effect
 * library is missing, and loudness on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEffectRulesTest {
    /**
     * The Robolectric application serves both as the settings context and as the controller's
     * context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A Virtualizer whose library is missing: on every session but 0, or on all while broken. */
    @Implements(Virtualizer.class)
    public static class ShadowMissingLibraryVirtualizer extends ShadowAudioEffect {
        /**
         * Static because Robolectric creates the shadow itself. Each test sets it before building
         * the effects.
         */
        static boolean broken;
        @RealObject
        Virtualizer real;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            // Session 0 builds normally until broken is set; after that every session fails,
            // session 0 included.
            if (audioSession != 0 || broken) {
                throw new UnsupportedOperationException("Effect library not loaded");
            }
            // Runs Virtualizer's real constructor, so a successful build gives a working effect.
            Shadow.invokeConstructor(Virtualizer.class, real, ClassParameter.from(int.class, priority),
                    ClassParameter.from(int.class, audioSession));
        }
    }

    private SoundEffectController newController() {
        // Settings are loaded before the controller is made, so the controller starts from the
        // stored state.
        EqManager.getInstance().load(app);
        return new SoundEffectController(app);
    }

    @Test
    public void sessionChangeRebuildsTheEnginesAndKeepsEachFlag() {
        SoundEffectController controller = newController();
        controller.setEqualizerEnabled(true);
        Equalizer first = ReflectionHelpers.getField(controller, "equalizer");
        // Session 0 is already current, so setting it again keeps the same equalizer object.
        controller.setSessionId(0);
        assertSame(first, ReflectionHelpers.getField(controller, "equalizer"));

        // A new session id builds a new equalizer on session 7 and releases the old one. The
        // enabled flags carry over: the equalizer stays on and bass boost stays off.
        controller.setSessionId(7);
        assertEquals(7, controller.getSessionId());
        Equalizer second = ReflectionHelpers.getField(controller, "equalizer");
        assertNotNull(second);
        assertNotSame(first, second);
        assertReleased(first);
        assertTrue(controller.getEqualizerEnabled());
        assertFalse(controller.getBassBoostEnabled());
    }

    @Test
    @Config(shadows = ShadowMissingLibraryVirtualizer.class)
    public void missingLibraryRetriesOnceOnSessionZeroThenGivesUp() {
        ShadowMissingLibraryVirtualizer.broken = false;
        SoundEffectController controller = newController();
        // On session 5 the shadow makes the Virtualizer fail.
        controller.setSessionId(5);
        // Still reports success, because the controller retries on session 0, where the shadow
        // lets the Virtualizer build. The session id then reads 0.
        assertTrue(controller.setEqEffectEnable(true));
        assertEquals(0, controller.getSessionId());
        assertNotNull(ReflectionHelpers.getField(controller, "virtualizer"));
        assertTrue(controller.getAnyEnabled());

        // Already on session 0: no retry, an error toast and everything off.
        ShadowMissingLibraryVirtualizer.broken = true;
        assertFalse(controller.setEqEffectEnable(true));
        // The failure text comes from ErrorMessages, shown as a toast.
        assertEquals(ErrorMessages.EFFECT_INIT_FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(controller.getAnyEnabled());
        // After the failure, the equalizer field is left null along with the other engines.
        assertNull(ReflectionHelpers.getField(controller, "equalizer"));
    }

    @Test
    public void loudnessOnAndOff() {
        SoundEffectController.LoudnessController loudness = newController().getLoudness();
        // Before initLoudness there is no enhancer, so the controller counts as released.
        assertTrue(loudness.isReleased());
        // Turns loudness on with a target gain of 3000 on session 0. LoudnessEnhancer measures
        // target gain in millibels.
        loudness.initLoudness(true, 3000, 0);
        assertTrue(loudness.getEnabled());
        LoudnessEnhancer enhancer = ReflectionHelpers.getField(loudness, "loudnessEnhancer");
        assertEquals(3000f, enhancer.getTargetGain(), 0f);

        // Off keeps an enhancer, at gain 0; the gain comes back when switched on.
        loudness.setLoudnessEnabled(false);
        assertFalse(loudness.getEnabled());
        enhancer = ReflectionHelpers.getField(loudness, "loudnessEnhancer");
        assertEquals(0f, enhancer.getTargetGain(), 0f);
        loudness.setLoudnessEnabled(true);
        enhancer = ReflectionHelpers.getField(loudness, "loudnessEnhancer");
        assertEquals(3000f, enhancer.getTargetGain(), 0f);

        // After release the controller counts as released again and reports itself off.
        loudness.release();
        assertTrue(loudness.isReleased());
        assertFalse(loudness.getEnabled());
    }

    @Test
    public void loudnessOnANewSessionReleasesTheOldEnhancer() {
        SoundEffectController.LoudnessController loudness = newController().getLoudness();
        loudness.initLoudness(true, 3000, 0);
        LoudnessEnhancer first = ReflectionHelpers.getField(loudness, "loudnessEnhancer");
        // Initializing again on session 4 replaces the enhancer, and the one made for session 0
        // must be released.
        loudness.initLoudness(true, 3000, 4);
        assertReleased(first);

        ShadowBuild.setModel("SM-J3110");
        LoudnessEnhancer second = ReflectionHelpers.getField(loudness, "loudnessEnhancer");
        // Moving to session 6 releases the enhancer made for session 4 and records the new session
        // id.
        loudness.updateSessionId(6, true);
        assertReleased(second);
        assertEquals(6, loudness.getSessionId());
    }

    /**
     * Any call on a released AudioEffect throws IllegalStateException. A call that returns means
     * the effect is still alive, and the test fails.
     */
    private static void assertReleased(AudioEffect effect) {
        try {
            effect.getEnabled();
            fail("the old effect is released");
        } catch (IllegalStateException expected) {
        }
    }
}
