/*
 * Base for a foreground service's notification. The subclass builds the Notification, while this
 * class owns its id, its channel and the calls that post it. The constructor creates the channel,
 * so the channel exists before show runs. show makes the service foreground, update posts again
 * under the same id, replacing the shown one, and cancel leaves the foreground state and removes
 * the notification.
 */
package util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * A service's foreground notification: show puts the service in the foreground with it, update
 * posts it again with fresh content, cancel removes it.
 */
public abstract class BaseNotification {
    protected final Service service;
    protected final String channelId;
    private final int id;
    private final NotificationManager manager;

    protected BaseNotification(Service service, int id, String channelId) {
        this.service = service;
        this.id = id;
        this.channelId = channelId;
        this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26, and creating one that already exists does not add a
            // second. The channel takes the app's label as its name and uses low importance, so
            // posts make no sound.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    service.getApplicationInfo().loadLabel(service.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
    }

    protected abstract Notification build();

    public void show() {
        service.startForeground(id, build());
    }

    public void update() {
        manager.notify(id, build());
    }

    public void cancel() {
        // Passing true removes the notification as the service leaves the foreground. The manager
        // cancel also removes one that update posted while the service was not in the foreground.
        service.stopForeground(true);
        manager.cancel(id);
    }
}
