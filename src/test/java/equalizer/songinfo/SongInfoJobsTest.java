/*
 * Follows song information from a player's broadcasts to EqService's own broadcasts and on to
 * MainActivity's rows, buttons and toasts. A player session or metadata broadcast goes to the
 * service, which sends MusicInfo and song-info intents and later moves the audio effect onto the
 * player's session. Some of that work runs on real threads, so those tests alternate real sleeps
 * with advances of the main looper until a result appears or about five seconds pass. Other tests
 * check the status request reply, how media buttons choose between sending key events and offering
 * a player, and the MusicInfo parcel round trip.
 */
package equalizer.songinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import com.fenvaro.equalizer14.activity.MainActivity;
import com.fenvaro.equalizer14.service.EqService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import equalizer.bassboost.volumeboost.R;

import audio.effect.SoundEffectController;
import g3.MusicFilter;
import g4.MarqueeHelper;
import g3.MusicInfo;

/**
 * Song info, play state and media keys, from EqService's and MainActivity's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SongInfoJobsTest {
    /**
     * The player package that every faked session and metadata broadcast claims to come from.
     */
    private static final String PLAYER = "com.example.player";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService("audio");
    private final ActionNames names = ActionNames.Companion.getInstance();
    /**
     * Set only by startService, so tests that never start the service skip destroying it.
     */
    private ServiceController<EqService> service;

    /** Stops the play-state poll, which would otherwise outlive the test. */
    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private EqService startService() {
        service = Robolectric.buildService(EqService.class).create();
        // Runs the work the service posts while it is created.
        shadowOf(getMainLooper()).idle();
        return service.get();
    }

    private static void advance(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The last broadcast with this action, or null. */
    private Intent lastSent(String action) {
        Intent last = null;
        // Goes through every broadcast the application has sent and keeps the last match, so later
        // sends win.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private static Intent session(int sessionId) {
        // Mimics a player opening an audio-effect session: the standard action with the session id
        // and the player's package.
        return new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, PLAYER);
    }

    private static Intent metadata(String track, String artist) {
        // Player metadata marked as playing, with a fixed album; only track and artist vary.
        return new Intent("com.android.music.metachanged").putExtra("package", PLAYER)
                .putExtra("track", track).putExtra("artist", artist).putExtra("album", "Album").putExtra("playing", true);
    }

    @Test
    public void playerSessionMovesTheEffectsAfterTheDelay() throws InterruptedException {
        // The service's private effect controller is read so its session can be watched.
        SoundEffectController effect = ReflectionHelpers.getField(startService(), "effect");
        app.sendBroadcast(session(42));
        advance(100);
        // Within 100 ms the service announces the player's session 42 in a MusicInfo.
        MusicInfo info = lastSent(names.musicAction(app)).getParcelableExtra("music");
        assertEquals(42, info.getSessionId());
        assertTrue(MusicFilter.isSupported(PLAYER));
        advance(500);
        // 600 ms in, the effect is still on session 0; the move comes later.
        assertEquals(0, effect.getSessionId());
        advance(100);
        // The move finishes off the main thread, so the test sleeps in real time, up to about five
        // seconds, until the session is 42.
        for (int i = 0; i < 500 && effect.getSessionId() != 42; i++) {
            Thread.sleep(10);
        }
        assertEquals(42, effect.getSessionId());
        // The tracker then keys the current song by the player's package.
        assertEquals(PLAYER, NowPlayingTracker.Companion.getInstance().getSongKey());
    }

    @Test
    public void playerMetadataBecomesTheSongInfo() {
        startService();
        // The session is sent first so that the metadata which follows is tied to session 7.
        app.sendBroadcast(session(7));
        app.sendBroadcast(metadata("Song", "Singer"));
        advance(200);
        Intent song = lastSent(names.songInfoAction(app));
        assertEquals("Song", song.getStringExtra("name"));
        assertEquals("Singer", song.getStringExtra("artist"));
        assertEquals(PLAYER, song.getStringExtra("currentPackageName"));
        // The extra defaults to true, so reading false shows the service set it.
        assertFalse(song.getBooleanExtra("isMusicNull", true));
        // The player announced session 7, so its metadata carries it.
        MusicInfo info = lastSent(names.musicAction(app)).getParcelableExtra("music");
        assertEquals(7, info.getSessionId());
        assertEquals(Boolean.TRUE, info.isPlaying());
    }

    @Test
    public void statusRequestIsAnsweredWithTheEffectsState() {
        EqService service = startService();
        app.sendBroadcast(new Intent("ask.com.kuxun.equalizer.eq.status"));
        shadowOf(getMainLooper()).idle();
        // Before any preset is chosen the service answers the request with status false.
        assertFalse(lastSent("com.kuxun.equalizer.eq.status").getBooleanExtra("status", true));
        // After selecting preset 1, the same request is answered with true.
        service.selectPreset(1);
        app.sendBroadcast(new Intent("ask.com.kuxun.equalizer.eq.status"));
        shadowOf(getMainLooper()).idle();
        assertTrue(lastSent("com.kuxun.equalizer.eq.status").getBooleanExtra("status", false));
    }

    private MainActivity launch() {
        // The marquee's endless frame loop would keep the looper busy while music plays.
        MarqueeHelper.setEnabled(app, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Here the activity is set up before the service is started, and one second is allowed for
        // both to settle.
        startService();
        advance(1000);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static int icon(MainActivity activity, int id) {
        // Reads which drawable resource the image was made from, so the icon can be compared by
        // resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerSongShowsInBothRowsAndMissingInfoToasts() throws InterruptedException {
        MainActivity activity = launch();
        // Marks music as playing in the shadow audio manager, which the service's poll then
        // notices.
        shadowOf(audio).setIsMusicActive(true);
        // The poll (a real thread) sees playback first; its "no song" clear follows 200 ms later.
        for (int i = 0; i < 500 && lastSent(names.clearAction(app)) == null; i++) {
            // Real sleep lets the poll thread run; the 50 ms advance runs the main-thread work it
            // has posted.
            Thread.sleep(10);
            advance(50);
        }
        shadowOf(getMainLooper()).idle();
        // With no song known yet the second row shows the placeholder text "unknow".
        assertEquals("unknow", text(activity, R.id.tv_music2));
        app.sendBroadcast(metadata("Song", "Singer"));
        advance(200);
        for (int id : new int[]{R.id.tv_music, R.id.tv_music2}) {
            assertEquals("Song", text(activity, id));
        }
        for (int id : new int[]{R.id.tv_artist, R.id.tv_artist2}) {
            assertEquals("Singer", text(activity, id));
        }
        // A music broadcast with no MusicInfo attached leaves the rows as they were and shows the
        // song-failed toast.
        app.sendBroadcast(new Intent(names.musicAction(app)).setPackage(app.getPackageName()));
        advance(200);
        assertEquals("Song", text(activity, R.id.tv_music2));
        assertEquals(activity.getString(R.string.toast_song_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playStatePollSwitchesThePlayButtons() throws InterruptedException {
        MainActivity activity = launch();
        // Before playback the play button shows the play icon.
        assertEquals(R.drawable.btn_music_play, icon(activity, R.id.iv_play));
        shadowOf(audio).setIsMusicActive(true);
        // Waits in real time for the poll thread to notice playback, running posted work after
        // each sleep.
        for (int i = 0; i < 500 && icon(activity, R.id.iv_play) != R.drawable.btn_music_pause; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(R.drawable.btn_music_pause, icon(activity, R.id.iv_play));
        // Both play buttons, in the first and second rows, switch to pause together.
        assertEquals(R.drawable.btn_music_pause, icon(activity, R.id.iv_play2));
        assertTrue(lastSent(names.playingAction(app)).getBooleanExtra("isPlaying", false));
    }

    @Test
    public void mediaKeysAfterAPlayStateAndAPlayerOtherwise() {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new android.content.pm.ActivityInfo();
        player.activityInfo.packageName = PLAYER;
        player.activityInfo.name = PLAYER + ".Main";
        player.nonLocalizedLabel = "Player";
        // Registers one app that answers the music-app launcher intent, so the activity has a
        // player to offer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC), player);
        MainActivity activity = launch();

        // Before any play state has been reported, pressing next opens a list of players instead
        // of sending a key.
        click(activity, R.id.iv_next);
        ListView players = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, players.getCount());
        players.performItemClick(null, 0, 0);
        // Choosing the only player launches its main activity, and no media key has been sent.
        assertEquals(PLAYER + ".Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());

        // A play-state broadcast, even one saying not playing, makes the buttons send media keys
        // from now on.
        app.sendBroadcast(new Intent(names.playingAction(app)).setPackage(app.getPackageName()).putExtra("isPlaying", false));
        shadowOf(getMainLooper()).idle();
        click(activity, R.id.iv_prev2);
        click(activity, R.id.iv_play);
        click(activity, R.id.iv_next);
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        // Each of the three presses sends a down and an up, six events in all.
        assertEquals(6, keys.size());
        for (int i = 0; i < keys.size(); i++) {
            // Event i belongs to press i / 2; even entries are ACTION_DOWN and odd entries
            // ACTION_UP.
            assertEquals(codes[i / 2], keys.get(i).getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keys.get(i).getAction());
        }
    }

    @Test
    public void musicInfoKeepsAnUntoldPlayStateThroughAParcel() {
        // Both null and false are sent, so a play state that was never given must come back as
        // null and not as false.
        for (Boolean playing : new Boolean[]{null, false}) {
            Parcel parcel = Parcel.obtain();
            new MusicInfo(3, PLAYER, "t", null, "a", playing).writeToParcel(parcel, 0);
            // Rewinds the parcel so reading starts at the first byte that was written.
            parcel.setDataPosition(0);
            MusicInfo read = MusicInfo.CREATOR.createFromParcel(parcel);
            assertEquals(playing, read.isPlaying());
            // The null artist also survives the round trip.
            assertNull(read.getArtist());
            assertEquals(3, read.getSessionId());
        }
    }
}
