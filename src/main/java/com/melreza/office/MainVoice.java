/*
 * Runs one speech-to-text session for the page and reports its text by request id. start asks for
 * RECORD_AUDIO when needed, and onPerm carries on once the answer comes. listen creates a fresh
 * recognizer, whose final result or error goes through end to deliverHttp. The static fields are
 * shared by all calls. rec marks the live session, rid the id that will get the answer, and heard
 * the last text, which a late stop still receives.
 */
package com.melreza.office;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Voice dictation through android.speech.SpeechRecognizer. One session at a time; its text goes to
 * the page as {"state","text"} (see QrScan.result). All state is touched on the UI thread only.
 */
final class MainVoice {
    /**
     * The live recognizer: callbacks from any other recognizer are ignored, and null means no
     * session.
     */
    private static SpeechRecognizer rec;
    /** Where the session's text goes: the start's id, or the stop's once stop is asked. */
    private static String rid;
    /** A start waiting for the RECORD_AUDIO answer. */
    private static String waiting;
    /** The last text heard, given again to a stop that comes after the session ended. */
    private static String heard = "";

    private MainVoice() {}

    /** Runs on the UI thread (BridgeUpdate.voiceStart posts it). */
    static void start(MainActivity a, String id) {
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // A second start before the answer replaces the waiting id, and the first one never
            // gets a reply.
            waiting = id;
            a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                MainActivity.VOICE_PERM_REQUEST);
            return;
        }
        listen(a, id);
    }

    static void onPerm(MainActivity a, boolean granted) {
        String id = waiting;
        waiting = null;
        // No start is waiting, because cancel cleared it or the answer came without a start.
        if (id == null) return;
        if (granted) listen(a, id);
        else a.loc.deliverHttp(id, QrScan.result("denied", ""));
    }

    /** Ends listening; the recognizer then hands over the final text, which goes under id. */
    static void stop(final MainActivity a, final String id) {
        a.runOnUiThread(new Runnable() { public void run() {
            // The session already ended, so this stop gets the last text at once with state "ok".
            if (rec == null) { a.loc.deliverHttp(id, QrScan.result("ok", heard)); return; }
            // Redirects the pending answer to the stop's id; the start's id gets nothing.
            rid = id;
            rec.stopListening();
        }});
    }

    /** Drops the session: nothing is delivered. */
    static void cancel() {
        // Posted to the main thread so the static state is only touched there.
        Bg.MAIN.post(new Runnable() { public void run() { waiting = null; drop(); }});
    }

    private static void listen(final MainActivity a, String id) {
        // Any earlier session is destroyed without an answer.
        drop();
        rid = id;
        heard = "";
        final SpeechRecognizer r = SpeechRecognizer.createSpeechRecognizer(a);
        r.setRecognitionListener(new RecognitionListener() {
            @Override public void onResults(Bundle results) {
                if (r != rec) return;
                ArrayList<String> texts = results == null ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // The first hypothesis is taken; every other hypothesis is dropped.
                heard = texts == null || texts.isEmpty() ? "" : texts.get(0);
                end(a, "ok");
            }
            // listen reset heard to "", so a failure delivers empty text.
            @Override public void onError(int error) { if (r == rec) end(a, "fail"); }
            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onPartialResults(Bundle partialResults) {}
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        // Set before startListening, so the first callbacks already pass the r == rec check.
        rec = r;
        r.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag(Tr.lang(a))));
    }

    /** zh (and anything else, as Tr does), es and en as the recognizer's locale tag. */
    static String tag(String lang) {
        // For example, "es" gives es-ES; any unknown or null lang gives zh-CN.
        if ("es".equals(lang)) return "es-ES";
        if ("en".equals(lang)) return "en-US";
        return "zh-CN";
    }

    private static void end(MainActivity a, String state) {
        String id = rid;
        // Dropped before delivering, so a stop that arrives afterwards sees rec null and gets
        // heard directly.
        drop();
        a.loc.deliverHttp(id, QrScan.result(state, heard));
    }

    private static void drop() {
        if (rec != null) rec.destroy();
        rec = null;
    }
}
