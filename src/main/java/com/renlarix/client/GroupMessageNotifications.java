/*
 * Posts a group-message notification whose title and text arrive as UTF-8 bytes and which opens
 * the app's launch activity when tapped. It does nothing when the notification manager is missing,
 * notifications are turned off for the app, the Android 13+ POST_NOTIFICATIONS permission is not
 * granted, no launch intent exists, or the user has muted the channel.
 */
package com.renlarix.client;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;

final class GroupMessageNotifications {
    private static final String CHANNEL = "social_group_messages";

    static void post(
            Activity activity,
            int identifier,
            byte[] channelName,
            byte[] title,
            byte[] body
    ) {
        NotificationManager service =
                activity.getSystemService(NotificationManager.class);
        // && binds tighter than ||, so the permission check runs only on Android 13 and later.
        if (service == null
                || !service.areNotificationsEnabled()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
                activity.getPackageName()
        );
        if (intent == null) {
            return;
        }
        try {
            // Created on every post; creating a channel that already exists updates its name but
            // keeps the importance the user chose, which is why the channel is read back and
            // checked next.
            service.createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    new String(channelName, StandardCharsets.UTF_8),
                    NotificationManager.IMPORTANCE_DEFAULT
            ));
            NotificationChannel channel = service.getNotificationChannel(CHANNEL);
            if (channel == null
                    || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, refreshed with the latest launch intent.
            PendingIntent open = PendingIntent.getActivity(
                    activity,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            // Tag plus identifier keys the notification, so posting the same identifier again
            // replaces the earlier one, and setOnlyAlertOnce keeps that replacement silent.
            service.notify(
                    CHANNEL,
                    identifier,
                    new Notification.Builder(activity, CHANNEL)
                            .setSmallIcon(android.R.drawable.stat_notify_chat)
                            .setContentTitle(new String(title, StandardCharsets.UTF_8))
                            .setContentText(new String(body, StandardCharsets.UTF_8))
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .build()
            );
        } catch (SecurityException e) {
            // The permission can be revoked between the check above and these calls; the post is
            // then skipped and a warning logged.
            Log.w("GroupNotifications", "Notification permission changed", e);
        }
    }
}
