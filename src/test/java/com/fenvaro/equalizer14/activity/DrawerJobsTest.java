/*
 * Robolectric tests that drive MainActivity's navigation drawer, with an EqService created fresh
 * for each test. They check that the switches save their state, that the marquee screen's result
 * takes effect, that the links open the right intents, and which permissions the start asks for.
 * launch builds the activity and idles the main looper. openDrawer and select act on the drawer
 * and then call settle, which draws the window again and again because the drawer moves only while
 * drawn. drag reads VolumeSeekbar's private geometry to place a simulated finger on the thumb.
 */
package com.fenvaro.equalizer14.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvaro.equalizer14.service.EqService;
import com.fenvaro.equalizer14.view.VolumeSeekbar;
import com.fenvaro.marquee.MarqueeSmallCircleView;
import com.fenvaro.marquee.view.MarqueeView;
import com.google.android.material.navigation.NavigationView;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import eq.EqManager;
import equalizer.bassboost.volumeboost.R;
import equalizer.songinfo.TenEqManager;
import n4.PermissionHelper;

/** The drawer's switches (vibration, ten-band mode), the marquee screen and the links. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {
    /**
     * Built in setUp and destroyed in tearDown, so no service state carries into the next test.
     */
    private ServiceController<EqService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Only RECORD_AUDIO is granted, which leaves POST_NOTIFICATIONS as the single permission
        // the start must request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(EqService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        // Night mode is a static setting, so it is reset to unspecified; otherwise it would leak
        // into later tests.
        setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /** Sets the app's night mode without recreating the activities other tests left behind. */
    private static void setDefaultNightMode(int mode) {
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", mode);
    }

    private void launch() {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Advances the main looper 100 ms, so work posted during start-up finishes before the
        // checks.
        idle(100);
        // Drops the start's permission request, so only the drawer's intents are left.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void openDrawer() {
        // Opens the drawer through the menu icon, which tests the screen's own handler rather than
        // the DrawerLayout directly.
        activity.findViewById(R.id.iv_menu).performClick();
        settle();
        assertTrue(drawerOpen());
    }

    private void select(int itemId) {
        NavigationView nav = activity.findViewById(R.id.navigation);
        // performIdentifierAction runs the NavigationView's selection listener, just as a tap on
        // the item would.
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    private CheckBox switchOf(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.navigation);
        // Finds the CheckBox inside the menu item's action view, which is what the user sees as
        // the switch.
        return nav.getMenu().findItem(itemId).getActionView().findViewById(R.id.cb_swtich);
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START);
    }

    private Intent nextStarted() {
        // Each call takes the oldest started intent off the queue, so the order of the calls must
        // follow the order of the clicks.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void vibrationSwitchFlipsPersistsAndDragsVibrateOnlyWhenOn() {
        launch();
        // Vibration is on before the user has ever touched the switch.
        assertTrue(switchOf(activity, R.id.nav_vibration).isChecked());
        openDrawer();
        select(R.id.nav_vibration);
        assertFalse(switchOf(activity, R.id.nav_vibration).isChecked());
        // Flipping the switch also clears the vibrateEnabled flag in EqManager, which the drag
        // code reads.
        assertFalse(EqManager.getInstance().vibrateEnabled);
        // A switch item leaves the drawer open.
        assertTrue(drawerOpen());

        // Opens the volume card, and 400 ms of idling lets the page change finish before the bar
        // is looked up.
        activity.findViewById(R.id.cl_volume).performClick();
        idle(400);
        VolumeSeekbar bar = activity.findViewById(R.id.sb_boost);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Dragging to y 0, the top of the view, sets the maximum of 200. Nothing vibrates while
        // the switch is off.
        drag(bar, 0);
        assertEquals(200, bar.getProgress());
        assertFalse(shadowOf(vibrator).isVibrating());

        // The second select turns vibration back on.
        select(R.id.nav_vibration);
        // Dragging to the bottom edge sets progress 0, and this time the device vibrates.
        drag(bar, bar.getHeight());
        assertEquals(0, bar.getProgress());
        assertTrue(shadowOf(vibrator).isVibrating());

        // A new start reads the saved switch.
        select(R.id.nav_vibration);
        // The third select turned the switch off again, and a new MainActivity shows that saved
        // state.
        assertFalse(switchOf(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_vibration).isChecked());
    }

    @Test
    public void tenBandSwitchFlipsPersistsAndServiceSwitchesBandCount() {
        launch();
        // The ten-band item is visible, so the switch can be reached.
        assertTrue(activity.<NavigationView>findViewById(R.id.navigation).getMenu().findItem(R.id.nav_ten_eq).isVisible());
        // With ten-band mode off, the service's first preset has 5 bands.
        assertEquals(5, service.get().getPresets().get(0).getBands().length);
        select(R.id.nav_ten_eq);
        assertTrue(switchOf(activity, R.id.nav_ten_eq).isChecked());
        assertTrue(TenEqManager.instance.get().isEnabled());
        // Turning the switch on makes the service reload presets for 10 bands.
        assertEquals(10, service.get().getPresets().get(0).getBands().length);
        // A new MainActivity shows the saved on state.
        assertTrue(switchOf(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_ten_eq).isChecked());

        select(R.id.nav_ten_eq);
        assertFalse(TenEqManager.instance.get().isEnabled());
        // Turning it off brings back the 5-band presets.
        assertEquals(5, service.get().getPresets().get(0).getBands().length);
    }

    @Test
    public void themeCardAndMarqueeItemOpenMarqueeScreenWhoseChangeShowsOnReturn() {
        launch();
        MarqueeView marquee = activity.findViewById(R.id.marqueeView);
        MarqueeSmallCircleView circle = activity.findViewById(R.id.marqueeSmallCircleView);
        assertEquals(View.VISIBLE, marquee.getVisibility());
        // The marquee starts visible, and the small circle view's marqueeOn flag is set.
        assertTrue(on(circle, "marqueeOn"));

        activity.findViewById(R.id.cl_theme).performClick();
        ShadowActivity.IntentForResult card = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyMarqueeActivity.class.getName(), card.intent.getComponent().getClassName());
        // Both the theme card and the drawer item open the marquee screen for a result with
        // request code 123.
        assertEquals(123, card.requestCode);
        select(R.id.nav_marquee);
        ShadowActivity.IntentForResult item = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyMarqueeActivity.class.getName(), item.intent.getComponent().getClassName());
        assertEquals(123, item.requestCode);

        // The user turns the marquee off on its screen.
        MyMarqueeActivity screen = Robolectric.buildActivity(MyMarqueeActivity.class, item.intent).setup().get();
        CheckBox marqueeSwitch = screen.findViewById(R.id.cb_marquee);
        assertTrue(marqueeSwitch.isChecked());
        assertTrue(on(screen.findViewById(R.id.marquee_preview), "running"));
        // Clicking the switch sets the result to RESULT_OK right away and hides the preview.
        marqueeSwitch.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(View.GONE, screen.findViewById(R.id.marquee_preview).getVisibility());
        // Robolectric does not return the result on its own; receiveResult delivers it to
        // MainActivity with the intent that started the screen.
        shadowOf(activity).receiveResult(item.intent, Activity.RESULT_OK, null);
        // The result hides the main marquee and clears the circle's flag.
        assertEquals(View.GONE, marquee.getVisibility());
        assertFalse(on(circle, "marqueeOn"));

        // Turned on again, it runs while music plays and stops when it stops.
        marqueeSwitch.performClick();
        shadowOf(activity).receiveResult(item.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, marquee.getVisibility());
        // Visible again but not running, since no music is playing.
        assertFalse(on(marquee, "running"));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        // The screen checks whether music is active when it resumes, so a pause and resume apply
        // the new state.
        controller.pause().resume();
        assertTrue(on(marquee, "running"));
        shadowOf(audio).setIsMusicActive(false);
        controller.pause().resume();
        assertFalse(on(marquee, "running"));
    }

    @Test
    public void linksOpenStorePrivacyAndFeedbackAndCloseTheDrawer() {
        // Sets the app-wide night mode to yes, so the feedback form can be shown to take it from
        // the extra.
        setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        launch();
        // The rate link opens the app's own page in the store through a market: URI.
        String store = "market://details?id=" + activity.getPackageName();
        openDrawer();
        select(R.id.nav_rate);
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());
        // A link item closes the drawer, while a switch item leaves it open.
        assertFalse(drawerOpen());
        select(R.id.nav_check_update);
        // Check for update opens the same store page.
        assertEquals(store, nextStarted().getDataString());

        select(R.id.nav_privacy);
        // Starts the privacy screen with the intent the drawer sent.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, nextStarted()).setup().get();
        // PrivacyActivity makes the WebView its whole content view, so it is the first child of
        // android.R.id.content.
        WebView page = (WebView) privacy.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
        assertEquals(activity.getString(R.string.privacyUrl), shadowOf(page).getLastLoadedUrl());

        select(R.id.nav_feedback);
        Intent feedback = nextStarted();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        // The form's configuration shows the night mode it was started with.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, form.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Sending an empty message shows the empty-feedback toast, keeps the form open and starts
        // nothing.
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.drawer_feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        form.<EditText>findViewById(R.id.et_feedback).setText("Works well");
        form.findViewById(R.id.btn_send).performClick();
        // The intent that was started is the chooser, and the mail intent sits inside it under
        // EXTRA_INTENT.
        Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Once the mail is handed off, the form is finishing.
        assertTrue(form.isFinishing());
    }

    @Test
    public void startAsksOnlyForMissingPermissions() {
        launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionHelper.REQUEST_CODE, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // RECORD_AUDIO was granted in setUp, so the start asks for POST_NOTIFICATIONS alone.
        assertEquals(1, asked.requestedPermissions.length);
    }

    /** Presses the thumb of the volume bar and moves the finger to y. */
    private static void drag(VolumeSeekbar bar, float y) {
        // The bottom end of the track: the track is centred in the view's height and then raised
        // by bottomMargin.
        float bottom = (bar.getHeight() + f(bar, "trackHeight")) / 2 - f(bar, "bottomMargin");
        // The thumb sits trackLength × progress / max above that bottom end. With a trackLength of
        // 400, progress 50 and max 200, it sits 100 px above the bottom.
        float thumb = bottom - f(bar, "trackLength") * bar.getProgress() / bar.getMax();
        // The finger goes down on the thumb so the bar grabs it, then moves to y and lifts there.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, thumb);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
    }

    private static float f(Object target, String name) {
        // Reading through Number accepts both int and float fields.
        return ((Number) ReflectionHelpers.getField(target, name)).floatValue();
    }

    /** A view's own flag: whether the marquee is on or running. */
    private static boolean on(View view, String name) {
        return ReflectionHelpers.<Boolean>getField(view, name);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time of 0 are enough here, since the bar reads only the action and
        // position. recycle hands the event back to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The drawer slides in computeScroll, which runs only while the window is drawn. */
    private void settle() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms, one second in all, give the drawer's slide time to finish.
        for (int i = 0; i < 20; i++) {
            idle(50);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
