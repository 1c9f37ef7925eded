/*
 * Drives MainActivity through Robolectric. Each test calls launch(), then clicks views by id or
 * calls the activity's callbacks, and checks the title, the pager's current item and which layout
 * is visible. assertPage and assertHome define the two screen states. On a page the pager is
 * visible and the home layout hidden. At home the title is the app name and the home layout is
 * visible. Only the launch test builds an EqService, so tearDown destroys one only when the
 * service field was set.
 */
package com.fenvaro.equalizer14.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvaro.equalizer14.service.EqService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import eq.EqManager;
import equalizer.bassboost.volumeboost.R;

/** The launch, and home ↔ pages (cards, tabs, menu, back, page saved and restored). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Kept so that a test can run pause, stop and destroy and then launch again; each launch()
     * replaces it.
     */
    private ActivityController<MainActivity> controller;
    private ServiceController<EqService> service;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Null unless launchShowsHomeWithSubtitlesAndStartsAndBindsEqService ran, because that is
        // the only test that builds the service.
        if (service != null) {
            service.destroy();
        }
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setup() returns after resume, but work the activity posted is still queued, so the
        // looper is drained before any assertion.
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by one second, running every task due within it,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // The drawer slides in computeScroll, which runs only while the window is drawn.
    private void settle() {
        // The pixels are never read; a 1x1 target only makes draw() run, and drawing is what
        // drives computeScroll.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Twenty rounds of 50 ms give the drawer one second of simulated time to finish sliding in
        // or out.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // isShown is false if this view or any ancestor is not visible, so it checks whether the
        // whole layout is on screen.
        return activity.findViewById(id).isShown();
    }

    private int currentPage() {
        return ((ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private void assertPage(String title, int page) {
        assertEquals(title, text(R.id.tv_title));
        assertEquals(page, currentPage());
        assertTrue(shown(R.id.view_pager));
        assertFalse(shown(R.id.ll_home_layout));
    }

    private void assertHome() {
        assertEquals(activity.getString(R.string.app_name), text(R.id.tv_title));
        assertTrue(shown(R.id.ll_home_layout));
        assertFalse(shown(R.id.ll_eq_layout));
    }

    @Test
    public void launchShowsHomeWithSubtitlesAndStartsAndBindsEqService() {
        launch();
        assertHome();
        for (int id : new int[]{R.id.cl_volume, R.id.cl_equalizer, R.id.cl_sound, R.id.cl_theme}) {
            assertTrue(shown(id));
        }
        // The three pages are created at once (offscreen limit 3) and report to the home cards.
        assertFalse(text(R.id.tv_volume_subtitle).isEmpty());
        // With every effect off at start, the equalizer card reads OFF and the sound card reports
        // both effects as OFF.
        assertEquals("OFF", text(R.id.tv_equalizer_subtitle));
        assertEquals("BassBooster:OFF Virtualizer:OFF", text(R.id.tv_sound_subtitle));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The start is only recorded by Robolectric; the intent is taken from the queue so the
        // test can run the service itself below.
        Intent started = app.getNextStartedService();
        assertEquals(EqService.class.getName(), started.getComponent().getClassName());
        // The activity itself is the ServiceConnection passed to bind.
        assertTrue(app.getBoundServiceConnections().contains(activity));
        // The system side: the started service comes up and posts its notification.
        service = Robolectric.buildService(EqService.class, started).create().startCommand(0, 1);
        assertSame(service.get(), EqService.getInstance());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void cardsAndTabsOpenPagesAndMenuAndBackReturnHome() {
        launch();
        click(R.id.cl_volume);
        assertPage("VOL BOOSTER", 0);
        click(R.id.tabLayout2);
        assertPage("EQUALIZER", 1);
        // The selected tab's text is drawn in the accent colour.
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), ((TextView) activity.findViewById(R.id.tabText2)).getCurrentTextColor());
        click(R.id.tabLayout3);
        assertPage("BASS", 2);
        click(R.id.iv_menu);
        assertHome();
        click(R.id.cl_equalizer);
        assertPage("EQUALIZER", 1);
        // Back from a page returns to home instead of finishing the activity.
        activity.onBackPressed();
        idle();
        assertHome();
        assertFalse(activity.isFinishing());
        click(R.id.cl_sound);
        assertPage("BASS", 2);
    }

    @Test
    public void backClosesAnOpenDrawerFirstThenLeaves() {
        launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        click(R.id.iv_menu);
        settle();
        // The drawer state is only final after settle() has let it slide; checking right after the
        // click would still read closed.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With no drawer open and the home screen shown, a second back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageIsSavedOnDestroyAndRestoredOnNextStart() {
        launch();
        click(R.id.cl_sound);
        // Destroy stores the current page in the EqManager singleton, which outlives the activity
        // and feeds the next launch in the same test.
        controller.pause().stop().destroy();
        assertEquals(2, EqManager.getInstance().savedPage);
        launch();
        // The restored page is selected in the pager and its tab is highlighted, yet the app opens
        // on home.
        assertEquals(2, currentPage());
        assertHome();
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), ((TextView) activity.findViewById(R.id.tabText3)).getCurrentTextColor());
        click(R.id.tabLayout1);
        assertEquals(0, currentPage());
    }

    @Test
    public void homeSubtitlesFollowThePages() {
        launch();
        // 0 shows MIN and 200 shows MAX; values in between show as a percent; null leaves the last
        // text unchanged.
        activity.onBoostProgressChanged(0);
        assertEquals("MIN", text(R.id.tv_volume_subtitle));
        activity.onBoostProgressChanged(200);
        assertEquals("MAX", text(R.id.tv_volume_subtitle));
        activity.onBoostProgressChanged(150);
        assertEquals("150%", text(R.id.tv_volume_subtitle));
        activity.onBoostProgressChanged(null);
        assertEquals("150%", text(R.id.tv_volume_subtitle));

        activity.onStateChanged(true, "Rock");
        assertEquals("Rock", text(R.id.tv_equalizer_subtitle));
        activity.onStateChanged(false, "Rock");
        assertEquals("OFF", text(R.id.tv_equalizer_subtitle));

        // Strengths 0..1000 show as whole percents, truncated.
        activity.onEffectChanged(true, 755, false, null);
        // 755 / 10 = 75.5, which is cut to 75, not rounded up to 76.
        assertEquals("BassBooster:75% Virtualizer:OFF", text(R.id.tv_sound_subtitle));
        // A switched-off effect shows OFF whatever its strength; 1000 shows as 100%.
        activity.onEffectChanged(false, 755, true, 1000);
        assertEquals("BassBooster:OFF Virtualizer:100%", text(R.id.tv_sound_subtitle));
    }
}
