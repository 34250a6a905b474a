/*
 * Posts a status-bar notification that fires the given intent as a broadcast when tapped, using
 * the app's icon and name resources; each call takes a new notification id from a static counter.
 */
package com.dornenex.push.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dornenex.push.model.PushMessage;
import com.vendor.android.util.ResourceHelper;

@SuppressLint("NewApi")
public class PushNotifier {
    private static Notification notification;
    private static NotificationManager notificationManager;
    private static Context context;
    private static PushMessage message = new PushMessage();
    public static int notificationId = 1;

    /**
     * 设置通知栏消息
     */
    public static void showNotification(Context context, Intent intent, String content) {
        PushNotifier.context = context;

        // The current notificationId is both the PendingIntent request code and the notification
        // id, so with FLAG_UPDATE_CURRENT each call gets its own PendingIntent: the first call
        // uses 1, the next uses 2.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);

        // Auto-cancel removes the notification when it is tapped; only the default sound is
        // requested.
        builder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(ResourceHelper.getDrawableId(context, "app_logo"))
                .setTicker(context.getString(ResourceHelper.getStringId(context, "app_name")))
                .setContentTitle(context.getString(ResourceHelper.getStringId(context, "app_name")))
                .setContentText(content)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(contentIntent);
        notification = builder.build();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId++, notification);
    }

}
