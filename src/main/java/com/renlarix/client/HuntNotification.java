/*
 * Keeps an ongoing notification in step with the native hunt snapshot. start posts this runnable
 * on the main looper. Each run reads HuntStatus, shows or cancels the notification, and reposts
 * itself a second later, so the loop lasts until stop removes the pending run. The notification is
 * always posted with the channel name as its tag and 0 as its id, and stop and the not-running
 * case cancel that same pair.
 */
package com.renlarix.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Shows a running hunt as an ongoing notification on channel "hunt_control", read from the native
 * snapshot about once a second while the activity lives.
 */
final class HuntNotification implements Runnable {
    private static final String CHANNEL = "hunt_control";
    // The snapshot's state keys, as the game writes them.
    private static final String CHARACTER = "character";
    private static final String COUNTS = "counts";
    private static final String HP = "hp";
    private static final String HP_MAX = "hp_max";
    private static final String SP = "sp";
    private static final String SP_MAX = "sp_max";
    private static final String EXP = "exp";
    private static final String EXP_MAX = "exp_max";
    private final Activity activity;
    /**
     * Main-looper handler, so every run and every notification call happens on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    HuntNotification(Activity activity) {
        this.activity = activity;
    }

    /**
     * Posts the first run at once. Each run schedules the next, so one start needs one stop.
     */
    void start() {
        handler.post(this);
    }

    void stop() {
        handler.removeCallbacks(this);
        activity.getSystemService(NotificationManager.class).cancel(CHANNEL, 0);
    }

    @Override
    public void run() {
        show(HuntStatus.read());
        // Reschedules whatever was shown, so polling continues through a null or stopped snapshot,
        // and a hunt that starts later appears within about a second.
        handler.postDelayed(this, 1_000L);
    }

    private void show(HuntStatus status) {
        NotificationManager service = activity.getSystemService(NotificationManager.class);
        // A missing snapshot or one that is not running removes the notification instead of
        // leaving stale values on screen.
        if (status == null || !status.running) {
            service.cancel(CHANNEL, 0);
            return;
        }
        // Runs on every update that is shown. Creating a channel again with the same id does not
        // reset the user's settings for it.
        service.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                activity.getString(R.string.hunt_notification_title),
                NotificationManager.IMPORTANCE_LOW
        ));
        RemoteViews content = new RemoteViews(activity.getPackageName(), R.layout.hunt_notification);
        content.setTextViewText(R.id.hunt_character, status.text(CHARACTER));
        content.setTextViewText(R.id.hunt_counts, status.text(COUNTS));
        // The bars use a 0 to 100 scale from HuntStatus.percent. hp 5 of hp_max 4 gives 100, and
        // sp 3 of sp_max 0 gives 0.
        content.setProgressBar(R.id.hunt_hp, 100, status.percent(HP, HP_MAX), false);
        content.setTextViewText(R.id.hunt_hp_text, status.value(HP) + " / " + status.value(HP_MAX));
        content.setProgressBar(R.id.hunt_sp, 100, status.percent(SP, SP_MAX), false);
        content.setTextViewText(R.id.hunt_sp_text, status.value(SP) + " / " + status.value(SP_MAX));
        content.setTextViewText(R.id.hunt_exp, status.percent(EXP, EXP_MAX) + "%");
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, even though it
        // is rebuilt every second.
        PendingIntent open = PendingIntent.getActivity(
                activity,
                0,
                new Intent(activity, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        try {
            service.notify(CHANNEL, 0, new Notification.Builder(activity, CHANNEL)
                    .setSmallIcon(R.drawable.renlarix_splash_icon)
                    .setCustomContentView(content)
                    .setContentIntent(open)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build());
        } catch (SecurityException e) {
            // Notifications are not allowed; HuntNotificationPermission asks for them.
            Log.w("HuntNotification", "Notification permission missing", e);
        }
    }
}
