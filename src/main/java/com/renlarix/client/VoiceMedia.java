/*
 * Routes numeric commands from the caller to Android audio services: a record-audio permission
 * check and request, HTTPS radio streaming through MediaPlayer, and text-to-speech. handle answers
 * the three query commands on the calling thread and posts every other command to the UI thread,
 * where the player and speech fields are changed. Progress is reported by polling the volatile
 * radioState and speechState codes. Radio uses 0 idle, 1 preparing, 2 playing, -1 rejected or
 * setup failure and -2 playback error. Speech uses 0 idle, 1 speaking, -1 engine start failure and
 * -2 speak error. After close, queued commands and late engine callbacks do nothing.
 */
package com.renlarix.client;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.IOException;

final class VoiceMedia {
    private final Activity activity;

    private boolean closed;
    private boolean speechReady;
    private MediaPlayer radio;
    private TextToSpeech speech;
    private String pendingText = "";
    /**
     * Volatile because utterance progress callbacks compare their id with it, so only the newest
     * request updates speechState.
     */
    private volatile String utterance = "";
    private int utteranceId;
    private int speechVolume;
    private int speechRate;
    private float radioVolume;
    private volatile int radioState;
    private volatile int speechState;

    VoiceMedia(Activity activity) {
        this.activity = activity;
    }

    /**
     * Codes 0, 4 and 6 return a result at once. Every other code returns 0 immediately, before the
     * posted work has run, so its outcome must be read later through the state queries.
     */
    int handle(int command, String text, int volume, int rate) {
        if (command == 0) {
            boolean granted = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED;
            return granted ? 1 : 0;
        }
        if (command == 4) {
            return radioState;
        }
        if (command == 6) {
            return speechState;
        }
        activity.runOnUiThread(
                () -> {
                    // Checked inside the posted task because close may run between posting and
                    // execution.
                    if (closed) {
                        return;
                    }
                    if (command == 1) {
                        activity.requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO}, 782);
                    } else if (command == 2) {
                        playRadio(text, volume);
                    } else if (command == 3) {
                        // Percent maps to a gain, e.g. 75 becomes 0.75. It is stored even with no
                        // player, so a stream still preparing picks it up in its prepared
                        // callback.
                        radioVolume = volume / 100.0f;
                        if (radio != null) {
                            radio.setVolume(radioVolume, radioVolume);
                        }
                    } else if (command == 5) {
                        speak(text, volume, rate);
                    }
                });
        return 0;
    }

    private void stopRadio() {
        if (radio != null) {
            radio.release();
            radio = null;
        }
        // Callers that report an error set radioState after this reset, since it always clears the
        // state to 0.
        radioState = 0;
    }

    private void playRadio(String url, int volume) {
        stopRadio();
        // An empty URL only stops the current stream and leaves the state at 0.
        if (url.isEmpty()) {
            return;
        }
        if (!url.startsWith("https://")) {
            radioState = -1;
            return;
        }
        radioVolume = volume / 100.0f;
        radioState = 1;
        try {
            MediaPlayer player = new MediaPlayer();
            // Stored before the listeners are attached, so each callback can compare its player
            // with radio and ignore a player that has since been replaced.
            radio = player;
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
            player.setDataSource(url);
            player.setOnPreparedListener(mp -> {
                if (mp != radio) {
                    return;
                }
                mp.setVolume(radioVolume, radioVolume);
                mp.start();
                radioState = 2;
            });
            player.setOnCompletionListener(mp -> {
                if (mp == radio) {
                    stopRadio();
                }
            });
            player.setOnErrorListener(
                    (mp, what, extra) -> {
                        if (mp == radio) {
                            stopRadio();
                            radioState = -2;
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    });
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            // Releases the half-built player so a failed setup leaves nothing behind besides the
            // -1 state.
            stopRadio();
            radioState = -1;
        }
    }

    private void speak(String text, int volume, int rate) {
        // The request is stored before the engine is checked so that it can be replayed once
        // initialization finishes.
        pendingText = text;
        speechVolume = volume;
        speechRate = rate;
        // Each call, empty ones included, gets a new id, so callbacks from an older utterance no
        // longer match.
        utteranceId++;
        utterance = Integer.toString(utteranceId);
        // Empty text acts as a stop request for the current speech.
        if (text.isEmpty()) {
            if (speech != null) {
                speech.stop();
            }
            speechState = 0;
            return;
        }
        if (speechReady) {
            playSpeech();
            return;
        }
        // The engine exists but is still initializing; the request stored above replaces any
        // earlier one and is played when ready.
        if (speech != null) {
            return;
        }
        speech = new TextToSpeech(activity, status -> activity.runOnUiThread(
                () -> {
                    // The null check covers close or an earlier failure having already discarded
                    // the engine.
                    if (closed || speech == null) {
                        return;
                    }
                    if (status != TextToSpeech.SUCCESS) {
                        speech.shutdown();
                        // Clearing the engine lets the next non-empty speak call try to create a
                        // new one.
                        speech = null;
                        speechState = -1;
                        return;
                    }
                    speechReady = true;
                    speech.setOnUtteranceProgressListener(
                            new UtteranceProgressListener() {
                                @Override
                                public void onStart(String id) {
                                    if (id.equals(utterance)) {
                                        speechState = 1;
                                    }
                                }

                                @Override
                                public void onDone(String id) {
                                    if (id.equals(utterance)) {
                                        speechState = 0;
                                    }
                                }

                                @Override
                                public void onError(String id) {
                                    if (id.equals(utterance)) {
                                        speechState = -2;
                                    }
                                }
                            });
                    // Only the newest request made during initialization is spoken; an empty one
                    // leaves nothing to play.
                    if (!pendingText.isEmpty()) {
                        playSpeech();
                    }
                }));
    }

    private void playSpeech() {
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speechVolume / 100.0f);
        // Rate is a power-of-two step per 10 units: 10 gives 2.0x, 0 gives 1.0x, -10 gives 0.5x.
        speech.setSpeechRate((float) Math.pow(2.0, speechRate / 10.0));
        speechState =
                speech.speak(
                        pendingText,
                        TextToSpeech.QUEUE_FLUSH,
                        params,
                        utterance) == TextToSpeech.SUCCESS
                        ? 1
                        : -2;
    }

    void close() {
        // Set first so any task already queued on the UI thread returns without acting.
        closed = true;
        stopRadio();
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
    }
}
