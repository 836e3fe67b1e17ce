/*
 * Replaces another running process of the app: it kills the pid passed in the old_pid extra,
 * relaunches MainActivity in a cleared new task 250 ms later, then finishes and kills its own
 * process one second after that.
 */
package com.renlarix.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

/** Restart helper: kills the old process, relaunches MainActivity, then exits its own process. */
public final class RestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int old = getIntent().getIntExtra("old_pid", -1);
        // A recreated activity, a missing or non-positive pid, or its own pid means there is
        // nothing to replace, so it exits without killing anything.
        if (state != null || old <= 0 || old == Process.myPid()) {
            finishAndRemoveTask();
            return;
        }
        Log.i("RenlaRixRestart", "Helper started; replacing pid=" + old);
        Process.killProcess(old);
        // The relaunch is posted 250 ms after the kill rather than run at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                Log.i("RenlaRixRestart", "Current application relaunched");
            } catch (RuntimeException failure) {
                Log.e("RenlaRixRestart", "Relaunch failed; reopen manually", failure);
            } finally {
                finish();
                // The self-kill runs even when the relaunch threw, one second after finish().
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> Process.killProcess(Process.myPid()), 1_000L);
            }
        }, 250L);
    }
}
