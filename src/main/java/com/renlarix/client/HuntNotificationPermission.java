/*
 * Checks and requests what the "hunt_control" channel needs to show notifications. isEnabled()
 * combines the Android 13+ runtime permission, the app-wide switch and the channel's importance,
 * treating a channel that does not exist yet as enabled. request() shows the permission dialog
 * only while no denial is stored and otherwise opens the matching system settings screen; the
 * activity's permission callback must pass results to onResult(), which clears the pending flag
 * and stores whether the user denied.
 */
package com.renlarix.client;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

final class HuntNotificationPermission {
    /**
     * Request code that onResult() uses to recognise its own permission results.
     */
    static final int REQUEST = 7102;
    private final Activity activity;
    /**
     * True while the permission dialog is showing, so repeated request() calls do not stack
     * dialogs.
     */
    private boolean pending;

    HuntNotificationPermission(Activity activity) {
        this.activity = activity;
    }

    boolean isEnabled() {
        NotificationManager notifications =
                activity.getSystemService(NotificationManager.class);
        if (notifications == null) {
            return false;
        }
        NotificationChannel channel =
                notifications.getNotificationChannel("hunt_control");
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && notifications.areNotificationsEnabled()
                && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    void request() {
        // Prompts only for a focused activity that is not in picture-in-picture and not finishing.
        if (pending
                || !activity.hasWindowFocus()
                || activity.isInPictureInPictureMode()
                || activity.isFinishing()) {
            return;
        }
        NotificationManager notifications =
                activity.getSystemService(NotificationManager.class);
        if (notifications == null || isEnabled()) {
            return;
        }
        NotificationChannel channel =
                notifications.getNotificationChannel("hunt_control");
        boolean missingPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
        boolean disabledChannel = channel != null
                && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        if (!missingPermission && notifications.areNotificationsEnabled()
                && !disabledChannel) {
            return;
        }
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        boolean denied = preferences.getBoolean("hunt_notification_denied", false);
        // After a stored denial the dialog is not shown again and the code falls through to the
        // settings screen; if requestPermissions throws, pending is cleared so a later call can
        // retry.
        if (missingPermission && !denied) {
            pending = true;
            try {
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST
                );
            } catch (RuntimeException error) {
                pending = false;
                throw error;
            }
            return;
        }
        // A muted channel opens that channel's own settings page; a missing permission with a
        // stored denial, or app notifications turned off, opens the app's notification settings.
        Intent settings = new Intent(disabledChannel
                ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        if (disabledChannel) {
            settings.putExtra(Settings.EXTRA_CHANNEL_ID, "hunt_control");
        }
        activity.startActivity(settings);
    }

    /**
     * Returns true when the result belongs to REQUEST. Empty results leave the stored flag
     * unchanged, and a later grant sets it back to false.
     */
    boolean onResult(int request, int[] results) {
        if (request != REQUEST) {
            return false;
        }
        pending = false;
        if (results.length == 0) {
            return true;
        }
        activity.getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putBoolean(
                        "hunt_notification_denied",
                        results[0] != PackageManager.PERMISSION_GRANTED
                )
                .apply();
        return true;
    }
}
