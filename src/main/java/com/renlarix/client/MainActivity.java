/*
 * Hosts the native game through SDLActivity and wires up its Java-side helpers: the web page
 * overlay, the hunt notification and its permission, and voice media. onCreate builds all four
 * after SDL's own setup, and onDestroy releases them before SDL's teardown. Calls that touch views
 * are moved to the UI thread with runOnUiThread, while voiceMedia and isHuntNotificationEnabled
 * answer on the caller's thread.
 */
package com.renlarix.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.libsdl.app.SDLActivity;

/** The game's activity. SDL runs the native game; the public methods are what it calls back. */
public final class MainActivity extends SDLActivity {
    private GameWebPage page;
    private HuntNotificationPermission huntPermission;
    private HuntNotification hunt;
    private VoiceMedia voice;

    /** The native hunt snapshot as JSON; see HuntStatus. */
    static native String nativeHuntSnapshot();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        page = new GameWebPage(this);
        huntPermission = new HuntNotificationPermission(this);
        voice = new VoiceMedia(this);
        hunt = new HuntNotification(this);
        // Starts the once-a-second snapshot loop, which runs until onDestroy stops it.
        hunt.start();
    }

    /** Relaunches the game from RestartActivity's own process, which ends this one. */
    public void restart() {
        // The current pid goes with the intent so RestartActivity can end this process; running
        // under that same pid, it just finishes.
        startActivity(new Intent(this, RestartActivity.class).putExtra("old_pid", Process.myPid()));
    }

    public void updateWebPage(String url, int left, int top, int right, int bottom, int width, int height) {
        runOnUiThread(() -> page.update(url, left, top, right, bottom, width, height));
    }

    public boolean isHuntNotificationEnabled() {
        return huntPermission.isEnabled();
    }

    public void requestHuntNotification() {
        runOnUiThread(huntPermission::request);
    }

    public int voiceMedia(int command, String text, int volume, int rate) {
        return voice.handle(command, text, volume, rate);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A pointer the page owns goes through normal view dispatch. Every other event goes
        // straight to the SDL surface and bypasses the other views.
        return page.ownsPointer(event) ? super.dispatchTouchEvent(event) : mSurface.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the page has focus, its views get the key before the game does.
        return page.hasFocus() && getWindow().superDispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // onResult returns true when the request code belongs to the hunt permission; every other
        // code goes on to SDL.
        if (!huntPermission.onResult(request, results)) {
            super.onRequestPermissionsResult(request, permissions, results);
        }
    }

    @Override
    protected void onDestroy() {
        hunt.stop();
        page.destroy();
        voice.close();
        super.onDestroy();
    }
}
