/*
 * Drives MainActivity under Robolectric the way the native game calls it. The tests cover restart
 * through RestartActivity, the web page overlay and touch routing, group message and hunt
 * notifications, the notification permission flow, and radio and speech through voiceMedia. Each
 * test builds the activity through one controller. start grants the listed permissions before
 * setup, and idle advances the main looper's clock so that posted and delayed work, such as the
 * hunt loop, runs.
 */
package com.renlarix.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlarix.client.stubs.ShadowMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Restart, web page, notifications and voice media, driven through MainActivity as the game does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    private MainActivity start(String... granted) {
        // Permissions are granted before setup so the activity sees them from its first callbacks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return controller.setup().get();
    }

    private static void idle(long millis) {
        // The paused main looper runs only the work due within the given time; idle(0) runs what
        // is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void restartKillsTheOldProcessAndRelaunchesTheGame() {
        ShadowProcess.setPid(1200);
        MainActivity game = start();
        game.restart();
        Intent helper = shadowOf(game).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), helper.getComponent().getClassName());
        assertEquals(1200, helper.getIntExtra("old_pid", -1));
        // In the helper's own process its own pid ends it at once.
        RestartActivity same = Robolectric.buildActivity(RestartActivity.class, helper).setup().get();
        assertTrue(same.isFinishing());
        assertFalse(ShadowProcess.wasKilled(1200));
        ShadowProcess.setPid(1201);
        // With the pid now 1201, the helper kills 1200 and, within 250 ms, relaunches MainActivity
        // into a cleared new task.
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class, helper).setup().get();
        assertTrue(ShadowProcess.wasKilled(1200));
        idle(250);
        Intent relaunch = shadowOf(restart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.getFlags());
    }

    @Test
    public void webPageLoadsOverItsRectangleAndKeepsTheGesturesThatStartInIt() {
        MainActivity game = start();
        ViewGroup content = game.findViewById(android.R.id.content);
        View surface = content.getChildAt(0);
        // http is upgraded; the rectangle is in a space half the window's size.
        game.updateWebPage("http://news.example/today", 50, 25, 150, 75, content.getWidth() / 2, content.getHeight() / 2);
        idle(100);
        ViewGroup page = (ViewGroup) content.getChildAt(1);
        WebView web = (WebView) page.getChildAt(0);
        assertEquals("https://news.example/today", shadowOf(web).getLastLoadedUrl());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) page.getLayoutParams();
        // The rectangle space is half the window, so coordinates double: left 50 becomes margin
        // 100, and width 150 - 50 = 100 becomes 200.
        assertEquals(100, place.leftMargin);
        assertEquals(200, place.width);
        List<View> touched = new ArrayList<>();
        page.setOnTouchListener((view, event) -> touched.add(view));
        surface.setOnTouchListener((view, event) -> touched.add(view));
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The down lands inside the page, so the move and up go to the page too, even at (1,1).
        // Only the next down, which is outside, reaches the surface.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(List.of(page, page, page, surface), touched);

        // A file URL is refused, and the page shows the bad-URL banner instead of loading it.
        game.updateWebPage("file:///data/secret", 50, 25, 150, 75, 320, 470);
        idle(0);
        TextView banner = (TextView) page.getChildAt(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(game.getString(android.R.string.httpErrorBadUrl), banner.getText().toString());
        // Destroying the activity removes the page, which leaves only the SDL surface in content.
        controller.destroy();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void groupMessagesReplaceByIdentifierAndRespectTheUsersSwitches() {
        MainActivity game = start(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        // The second post with id 7 replaces the first, and the channel takes the group name.
        GroupMessageNotifications.post(game, 7, "Guild".getBytes(UTF_8), "Ria".getBytes(UTF_8), "first".getBytes(UTF_8));
        GroupMessageNotifications.post(game, 7, "Guild".getBytes(UTF_8), "Ria".getBytes(UTF_8), "second".getBytes(UTF_8));
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification("social_group_messages", 7);
        assertEquals("second", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Guild", manager.getNotificationChannel("social_group_messages").getName().toString());

        NotificationChannel channel = manager.getNotificationChannel("social_group_messages");
        // A channel at IMPORTANCE_NONE, and later notifications turned off for the whole app, keep
        // ids 8 and 9 from being posted, so the count stays 1.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        manager.createNotificationChannel(channel);
        GroupMessageNotifications.post(game, 8, "Guild".getBytes(UTF_8), "Ria".getBytes(UTF_8), "muted".getBytes(UTF_8));
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
        shadowOf(manager).setNotificationsEnabled(false);
        GroupMessageNotifications.post(game, 9, "Guild".getBytes(UTF_8), "Ria".getBytes(UTF_8), "off".getBytes(UTF_8));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void huntPermissionPromptsUntilDeniedThenOpensTheSettings() {
        MainActivity game = start();
        controller.windowFocusChanged(true);
        assertFalse(game.isHuntNotificationEnabled());
        // The first request shows the permission prompt with HuntNotificationPermission.REQUEST.
        // After a denial, the next request opens this app's notification settings instead.
        game.requestHuntNotification();
        idle(0);
        assertEquals(HuntNotificationPermission.REQUEST, shadowOf(game).getLastRequestedPermission().requestCode);
        game.onRequestPermissionsResult(HuntNotificationPermission.REQUEST,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        game.requestHuntNotification();
        idle(0);
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(game.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // isEnabled reads the current permission state, so a later grant makes it true with no
        // further request.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(game.isHuntNotificationEnabled());
    }

    @Test
    public void runningHuntShowsItsProgressAndAnEndedOneIsCancelled() {
        // Edge values: hp 5 over hp_max 4 caps the bar at 100, sp_max 0 gives 0 instead of a
        // division by zero, and exp 2 of 3 gives 66, so the text shows 66%.
        String running = "{\"session\":4,\"state\":{\"running\":true,\"character\":\"Ria\",\"counts\":\"12 kills\","
                + "\"hp\":5,\"hp_max\":4,\"sp\":3,\"sp_max\":0,\"exp\":2,\"exp_max\":3}}";
        ShadowMainActivity.setHuntSnapshot(running);
        MainActivity game = start(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        // One second is enough for the loop to post the notification.
        idle(1_000);
        Notification shown = shadowOf(manager).getNotification("hunt_control", 0);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(game.getString(R.string.hunt_notification_title), manager.getNotificationChannel("hunt_control").getName());
        View content = shown.contentView.apply(game, new FrameLayout(game));
        assertEquals("Ria", ((TextView) content.findViewById(R.id.hunt_character)).getText().toString());
        assertEquals("12 kills", ((TextView) content.findViewById(R.id.hunt_counts)).getText().toString());
        assertEquals(100, ((ProgressBar) content.findViewById(R.id.hunt_hp)).getProgress());
        assertEquals("5 / 4", ((TextView) content.findViewById(R.id.hunt_hp_text)).getText().toString());
        assertEquals(0, ((ProgressBar) content.findViewById(R.id.hunt_sp)).getProgress());
        assertEquals("66%", ((TextView) content.findViewById(R.id.hunt_exp)).getText().toString());
        // A stopped hunt, a state with no running key and a null snapshot each cancel the
        // notification, and a running snapshot brings it back within a second every time.
        for (String ended : new String[]{"{\"session\":4,\"state\":{\"running\":false}}", "{\"state\":{}}", null}) {
            ShadowMainActivity.setHuntSnapshot(ended);
            idle(1_000);
            assertNull(shadowOf(manager).getNotification("hunt_control", 0));
            ShadowMainActivity.setHuntSnapshot(running);
            idle(1_000);
            assertNotNull(shadowOf(manager).getNotification("hunt_control", 0));
        }
        // The snapshot is static on the shadow, so it is reset to keep it out of other tests.
        ShadowMainActivity.setHuntSnapshot(null);
    }

    @Test
    public void voiceMediaPlaysRadioAndSpeaksOnlyTheLatestText() {
        MainActivity game = start();
        // Command 4 returns 0 with no stream, 1 right after command 2 starts one, 2 after the 100
        // ms preparation, and -1 when the stream URL uses http.
        assertEquals(0, game.voiceMedia(0, "", 0, 0));
        String stream = "https://radio.example/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60_000, 100));
        game.voiceMedia(2, stream, 50, 0);
        idle(0);
        assertEquals(1, game.voiceMedia(4, "", 0, 0));
        idle(100);
        assertEquals(2, game.voiceMedia(4, "", 0, 0));
        game.voiceMedia(2, "http://radio.example/live", 50, 0);
        idle(0);
        assertEquals(-1, game.voiceMedia(4, "", 0, 0));

        // Both texts arrive before the engine is ready, so only the later one is kept, and after
        // onInit only "second" is spoken.
        game.voiceMedia(5, "first", 100, 0);
        game.voiceMedia(5, "second", 100, 10);
        idle(0);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNull(shadowOf(speech).getLastSpokenText());
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("second"), shadowOf(speech).getSpokenTextList());
        // Command 6 returns 1 right after speaking and 0 once the looper has run.
        assertEquals(1, game.voiceMedia(6, "", 0, 0));
        idle(0);
        assertEquals(0, game.voiceMedia(6, "", 0, 0));
        controller.destroy();
        // onDestroy closed voice, so command 4 reports 0 again.
        assertEquals(0, game.voiceMedia(4, "", 0, 0));
    }
}
