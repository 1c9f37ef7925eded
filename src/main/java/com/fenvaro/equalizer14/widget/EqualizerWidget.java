/*
 * Builds the preset widget's RemoteViews and pushes them to every placed instance of this
 * provider. update fills the header from the running EqService and binds the list to
 * EqualizerWidgetService, while reload only asks the launcher to fetch the list rows again. The
 * static instance holds no state, so other code can call update and reload on it directly without
 * a system broadcast.
 */
package com.fenvaro.equalizer14.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fenvaro.equalizer14.service.EqService;

import equalizer.bassboost.volumeboost.R;

/**
 * Home-screen widget with the current preset and the preset list; a row starts EqService with
 * WIDGET_ITEM_CLICK_ACTION and its click_position.
 */
public class EqualizerWidget extends AppWidgetProvider {
    private static final EqualizerWidget instance = new EqualizerWidget();

    public static EqualizerWidget getInstance() {
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context);
    }

    /** Shows the running service's preset name, none while it is stopped. */
    public void update(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_equalizer);
        EqService service = EqService.getInstance();
        if (service != null) {
            views.setTextViewText(R.id.tv_widget_preset, service.getCurrentPresetName());
        }
        views.setRemoteAdapter(R.id.lv_widget_presets, new Intent(context, EqualizerWidgetService.class));
        Intent click = new Intent(context, EqService.class).setAction(context.getPackageName() + ".WIDGET_ITEM_CLICK_ACTION");
        // Mutable, so each row's fill-in intent can add its click_position.
        views.setPendingIntentTemplate(R.id.lv_widget_presets, VolumeWidget.serviceIntent(context, 0, click, PendingIntent.FLAG_MUTABLE));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Every placed widget of this provider gets the same views; with none placed, the id array
        // is empty and nothing is sent.
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, EqualizerWidget.class)), views);
    }

    /** The preset list changed: the list service reads it again. */
    public void reload(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(new ComponentName(context, EqualizerWidget.class)), R.id.lv_widget_presets);
    }
}
