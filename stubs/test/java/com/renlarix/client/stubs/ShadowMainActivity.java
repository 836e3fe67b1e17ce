package com.renlarix.client.stubs;

import com.renlarix.client.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native game's side of MainActivity.nativeHuntSnapshot() (libmain.so is not
 * here): answers with the snapshot JSON that a run hands to setHuntSnapshot, or null (no library)
 * until one is handed.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    private static volatile String huntSnapshot;

    public static void setHuntSnapshot(String snapshot) {
        huntSnapshot = snapshot;
    }

    @Implementation
    protected static String nativeHuntSnapshot() {
        return huntSnapshot;
    }
}
