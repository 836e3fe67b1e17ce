/*
 * Parses the native hunt snapshot JSON into a session number and a state object, and read()
 * returns null if the snapshot cannot be parsed or the native library is not loaded. Accessors
 * fall back to "" or 0 for missing keys and clamp negative numbers to 0.
 */
package com.renlarix.client;

import org.json.JSONObject;

final class HuntStatus {
    final long session;
    final JSONObject state;
    final boolean running;

    private HuntStatus(JSONObject snapshot) throws Exception {
        session = snapshot.getLong("session");
        state = snapshot.getJSONObject("state");
        running = state.getBoolean("running");
    }

    static HuntStatus read() {
        try {
            return new HuntStatus(
                    new JSONObject(
                            MainActivity.nativeHuntSnapshot()
                    )
            );
        } catch (Exception | UnsatisfiedLinkError ignored) {
            return null;
        }
    }

    String text(String key) {
        return state.optString(key, "");
    }

    long value(String key) {
        return Math.max(0L, state.optLong(key, 0L));
    }

    /**
     * Truncated ratio capped at 100, and 0 when the total is 0 or missing. Example: 3 of 8 gives
     * 37.5, returned as 37.
     */
    int percent(String number, String total) {
        long denominator = value(total);
        return denominator <= 0
                ? 0
                : (int) Math.min(
                100.0,
                value(number) * 100.0 / denominator
        );
    }
}
