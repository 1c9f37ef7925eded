/*
 * The flag is final and always true; callers read it through the shared instance's getter.
 */
package equalizer.songinfo;

/**
 * Build-time switches of this app.
 */
public class AppConfig {
    public static final AppConfig instance = new AppConfig();

    /**
     * On: EqSongInfo re-applies the effects when playback starts on session 0 and passes some
     * players' playing events to its status listener.
     */
    private final boolean nowPlayingEnabled = true;

    public boolean isNowPlayingEnabled() {
        return nowPlayingEnabled;
    }
}
