/*
 * Tests the notification EqService posts, with id 1, and its two home-screen widgets, starting
 * from the service's own create. Notification buttons are clicked by inflating the current
 * RemoteViews into a throwaway FrameLayout and clicking the inflated view. idle() then runs the
 * service's delayed refreshes. Widget actions arrive as start intents, which the tests deliver to
 * the same controller with startCommand. tearDown destroys the service unless a test already did
 * so and cleared controller.
 */
package com.fenvaro.equalizer14.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fenvaro.equalizer14.service.EqService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import effect.EqAnalytics;
import eq.EqManager;
import equalizer.bassboost.volumeboost.R;

/**
 * The notification and the home-screen widgets, from EqService's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow both creates widgets, running their providers, and returns each widget's rendered
     * view.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private ServiceController<EqService> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private EqService start() {
        controller = Robolectric.buildService(EqService.class).create();
        idle();
        return controller.get();
    }

    /** Runs the service's delayed notification and widget refreshes. */
    private static void idle() {
        // 400 ms covers the service's delayed notification and widget refreshes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private Notification notification() {
        // Returns null once the notification is cancelled, which the close test relies on.
        return shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(1);
    }

    /** Clicks a button of the notification's own view. */
    private void clickNotification(int id) {
        // The notification is fetched again on every click, so each click uses the latest version
        // and its pending intents.
        notification().contentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsPresetAndVolumeAndSwitchesPresets() {
        EqService service = start();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        View view = notification().contentView.apply(app, new FrameLayout(app));
        assertEquals(service.getCurrentPresetName(), text(view, R.id.tv_notify_preset));
        assertEquals(service.getVolumePercent() + "%", text(view, R.id.tv_notify_volume));

        service.selectPreset(0);
        // Starting from index 0, next moves to 1, and the notification title follows.
        clickNotification(R.id.iv_notify_next);
        assertEquals(1, service.getCurrentPresetIndex());
        assertEquals(service.getPresets().get(1).getName(), notification().extras.getString(Notification.EXTRA_TITLE));
        // Both wrap around: previous from the first goes to the last, next from the last to 0.
        clickNotification(R.id.iv_notify_prev);
        clickNotification(R.id.iv_notify_prev);
        assertEquals(service.getPresets().size() - 1, service.getCurrentPresetIndex());
        clickNotification(R.id.iv_notify_next);
        assertEquals(0, service.getCurrentPresetIndex());
    }

    @Test
    public void notificationLevelStepsToTheNextLevel() {
        EqService service = start();
        service.handleVolumeLevel(100);
        idle();
        // Starting at 100, one click gives 150, and two more give 0; the level in between is not
        // checked here.
        clickNotification(R.id.iv_notify_level);
        assertEquals(150, service.getVolumePercent());
        clickNotification(R.id.iv_notify_level);
        clickNotification(R.id.iv_notify_level);
        assertEquals(0, service.getVolumePercent());
    }

    @Test
    public void notificationCloseStopsTheServiceAndExitsTheApp() {
        EqService service = start();
        // The equalizer is switched on so the close has something to switch off.
        EqManager.getInstance().setEqEnabled(app, true);
        EqAnalytics.onEqToggled(true, -1);
        clickNotification(R.id.iv_notify_close);
        assertFalse(EqManager.getInstance().enabled);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // All broadcasts are scanned because the exit action need not be the last one sent.
        boolean exit = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            exit |= "equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION".equals(intent.getAction());
        }
        assertTrue(exit);
        // Destroyed here, and controller set to null so tearDown does not destroy it twice;
        // destroy clears the instance and cancels the notification.
        controller.destroy();
        controller = null;
        assertNull(EqService.getInstance());
        assertNull(notification());
    }

    @Test
    public void volumeWidgetShowsThePercentAndALevelButtonSetsIt() {
        EqService service = start();
        int id = widgets.createWidget(VolumeWidget.class, R.layout.widget_volume);
        assertEquals(service.getVolumePercent() + "%", text(widgets.getViewFor(id), R.id.tv_widget_volume));

        // The level button starts the service with NOTIFY_LEVEL_ACTION rather than changing the
        // volume itself.
        widgets.getViewFor(id).findViewById(R.id.tv_widget_level_150).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("equalizer.bassboost.volumeboost.NOTIFY_LEVEL_ACTION", start.getAction());
        // Start id 2 follows the create; the widget text updates after the delayed refresh.
        controller.withIntent(start).startCommand(0, 2);
        idle();
        assertEquals(150, service.getVolumePercent());
        assertEquals("150%", text(widgets.getViewFor(id), R.id.tv_widget_volume));
    }

    @Test
    public void equalizerWidgetListsThePresetsAndARowSelectsOne() {
        EqService service = start();
        int id = widgets.createWidget(EqualizerWidget.class, R.layout.widget_equalizer);
        assertEquals(service.getCurrentPresetName(), text(widgets.getViewFor(id), R.id.tv_widget_preset));

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(EqualizerWidgetService.class)
                .create().get().onGetViewFactory(new Intent());
        // The factory loads the presets in onDataSetChanged, so getCount is only right after this
        // call.
        rows.onDataSetChanged();
        assertEquals(service.getPresets().size(), rows.getCount());
        View row = rows.getViewAt(2).apply(app, new FrameLayout(app));
        assertEquals(service.getPresets().get(2).getName(), text(row, R.id.tv_widget_preset_name));

        // A row click reaches the service as this action, with the row in click_position.
        controller.withIntent(new Intent("equalizer.bassboost.volumeboost.WIDGET_ITEM_CLICK_ACTION")
                .putExtra("click_position", 2)).startCommand(0, 2);
        idle();
        assertEquals(2, service.getCurrentPresetIndex());
        assertEquals(service.getPresets().get(2).getName(), text(widgets.getViewFor(id), R.id.tv_widget_preset));
    }
}
