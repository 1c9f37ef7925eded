/*
 * Supplies the rows of EqualizerWidget's list through a RemoteViewsFactory that copies the preset
 * names out of the running EqService. The copy is refreshed only in onDataSetChanged, which runs
 * when the list is first filled and again after EqualizerWidget.reload. getCount and getViewAt
 * therefore read a snapshot, not the service's live list.
 */
package com.fenvaro.equalizer14.widget;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fenvaro.equalizer14.service.EqService;

import java.util.ArrayList;
import java.util.List;

import equalizer.bassboost.volumeboost.R;
import model.Preset;

/**
 * Rows of EqualizerWidget's preset list: the running service's presets, none while it is
 * stopped.
 */
public class EqualizerWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new RemoteViewsFactory() {
            private final List<String> names = new ArrayList<>();

            @Override
            public void onCreate() {
            }

            @Override
            public void onDataSetChanged() {
                // Cleared first, so a stopped service leaves an empty list rather than stale
                // names.
                names.clear();
                EqService service = EqService.getInstance();
                if (service != null) {
                    for (Preset preset : service.getPresets()) {
                        names.add(preset.getName());
                    }
                }
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public int getCount() {
                return names.size();
            }

            @Override
            public RemoteViews getViewAt(int position) {
                RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_preset_item);
                row.setTextViewText(R.id.tv_widget_preset_name, names.get(position));
                // The fill-in intent only adds click_position and is merged into the template
                // EqualizerWidget sets, which is why that template is mutable. The position is
                // this row's index in the snapshot.
                row.setOnClickFillInIntent(R.id.tv_widget_preset_name, new Intent().putExtra("click_position", position));
                return row;
            }

            @Override
            public RemoteViews getLoadingView() {
                // Returning null lets the launcher show its default loading row.
                return null;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                // Ids are positions, which shift when presets are added or removed, so they are
                // declared unstable.
                return false;
            }
        };
    }
}
