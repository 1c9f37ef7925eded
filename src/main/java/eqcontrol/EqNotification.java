/*
 * build fills a custom RemoteViews from EqService's current preset name and volume percent. It
 * wraps that in an ongoing NotificationCompat on channel "eq_control" with id 1, both given to
 * BaseNotification. Each button gets a tinted bitmap and a broadcast whose action is the package
 * name plus a suffix. Only the level button carries a non-zero "level" extra. Tapping the body
 * opens the app through its launch intent.
 */
package eqcontrol;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fenvaro.equalizer14.service.EqService;
import com.fenvaro.equalizer14.widget.VolumeWidget;

import app.eq.media.BitmapTint;
import app.eq.media.IntentFactory;
import equalizer.bassboost.volumeboost.R;
import util.BaseNotification;

/**
 * EqService's notification: the current preset and volume percent, with buttons for the
 * previous and next preset, the next volume level and close. Its icons follow day or night.
 */
public class EqNotification extends BaseNotification {
    private final EqService eqService;

    public EqNotification(EqService service) {
        super(service, 1, "eq_control");
        this.eqService = service;
    }

    @Override
    protected Notification build() {
        // Formatted once and used both in the custom view and as the standard content text.
        String volume = String.format(service.getString(R.string.equalizer2_format_big_notification_subtitle), eqService.getVolumePercent());
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification_eq);
        views.setTextViewText(R.id.tv_notify_preset, eqService.getCurrentPresetName());
        views.setTextViewText(R.id.tv_notify_volume, volume);
        // Night mode is read from the current configuration on every build, so a rebuild after a
        // theme switch picks the new tint.
        boolean night = (service.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int tint = night ? Color.WHITE : Color.DKGRAY;
        button(views, R.id.iv_notify_prev, R.drawable.ic_notify_prev, tint, "NOTIFY_PREV_PRESET_ACTION", 0);
        button(views, R.id.iv_notify_next, R.drawable.ic_notify_next, tint, "NOTIFY_NEXT_PRESET_ACTION", 0);
        button(views, R.id.iv_notify_level, R.drawable.ic_notify_level, tint, "NOTIFY_LEVEL_ACTION", nextLevel());
        button(views, R.id.iv_notify_close, R.drawable.ic_notify_close, tint, "NOTIFY_CLOSE_ACTION", 0);
        Intent open = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        return new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_notify_level)
                .setContentTitle(eqService.getCurrentPresetName())
                .setContentText(volume)
                .setCustomContentView(views)
                .setContentIntent(PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    /** The volume widget's level after the current percent, back to the first after the last. */
    private int nextLevel() {
        for (int level : VolumeWidget.LEVELS) {
            // The first entry above the percent wins, which assumes LEVELS is ascending. If LEVELS
            // were {100, 150, 200}, 150 percent would give 200, while 200 would find nothing
            // larger and wrap to 100.
            if (level > eqService.getVolumePercent()) {
                return level;
            }
        }
        return VolumeWidget.LEVELS[0];
    }

    private void button(RemoteViews views, int viewId, int iconId, int tint, String action, int level) {
        views.setImageViewBitmap(viewId, BitmapTint.Companion.tintedBitmap(service, iconId, tint));
        Intent intent = IntentFactory.Companion.createPackageIntent(service, service.getPackageName() + "." + action).putExtra("level", level);
        // The view id doubles as the request code, so the four PendingIntents stay distinct, and
        // FLAG_UPDATE_CURRENT refreshes each one's level extra on every rebuild.
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(service, viewId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
