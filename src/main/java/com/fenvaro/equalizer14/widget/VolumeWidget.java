/*
 * Builds the volume widget: a percent label from the running EqService, and one button per booster
 * level, each bound to a service PendingIntent that carries its level. serviceIntent is shared
 * with EqualizerWidget and picks the foreground or plain service form by API level. The static
 * instance lets other code refresh the widget directly.
 */
package com.fenvaro.equalizer14.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.fenvaro.equalizer14.service.EqService;

import equalizer.bassboost.volumeboost.R;

/**
 * Home-screen widget with the volume percent; its level buttons start EqService with
 * NOTIFY_LEVEL_ACTION and the level.
 */
public class VolumeWidget extends AppWidgetProvider {
    /** The volume booster's levels, in percent. */
    public static final int[] LEVELS = {0, 60, 100, 150, 200};
    /**
     * Parallel to LEVELS: entry i is the button that sends LEVELS[i], so the two arrays must keep
     * the same length and order.
     */
    private static final int[] LEVEL_IDS = {R.id.tv_widget_level_0, R.id.tv_widget_level_60,
            R.id.tv_widget_level_100, R.id.tv_widget_level_150, R.id.tv_widget_level_200};
    private static final VolumeWidget instance = new VolumeWidget();

    public static VolumeWidget getInstance() {
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context);
    }

    /** Shows the running service's volume percent, none while it is stopped. */
    public void update(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_volume);
        EqService service = EqService.getInstance();
        if (service != null) {
            // The format string receives the volume percent as its only argument.
            views.setTextViewText(R.id.tv_widget_volume, String.format(
                    context.getString(R.string.equalizer2_format_big_notification_subtitle), service.getVolumePercent()));
        }
        for (int i = 0; i < LEVELS.length; i++) {
            Intent intent = new Intent(context, EqService.class)
                    .setAction(context.getPackageName() + ".NOTIFY_LEVEL_ACTION").putExtra("level", LEVELS[i]);
            // The level doubles as the request code, so each button gets its own PendingIntent.
            // With one shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and every
            // button would send the last level set, 200.
            views.setOnClickPendingIntent(LEVEL_IDS[i], serviceIntent(context, LEVELS[i], intent, PendingIntent.FLAG_IMMUTABLE));
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, VolumeWidget.class)), views);
    }

    /** Starts EqService in the foreground where the app may be in the background (API 26+). */
    static PendingIntent serviceIntent(Context context, int requestCode, Intent intent, int flags) {
        // FLAG_UPDATE_CURRENT makes a repeated call replace the extras of a matching PendingIntent
        // instead of keeping the old ones.
        flags |= PendingIntent.FLAG_UPDATE_CURRENT;
        return Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(context, requestCode, intent, flags)
                : PendingIntent.getService(context, requestCode, intent, flags);
    }
}
