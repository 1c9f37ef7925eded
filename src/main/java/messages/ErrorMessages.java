/*
 * Holds the user-facing text the effect controller shows as a toast when an audio effect cannot be
 * built.
 */
package messages;

public class ErrorMessages {
    public static final String EFFECT_INIT_FAILED = "The sound effect could not start. Please try again.";
}
