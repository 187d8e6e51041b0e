package com.melreza.office;

/** Voice dictation through android.speech.SpeechRecognizer. */
final class MainVoice {
    private MainVoice() {}
    static void start(MainActivity a, String rid) {}
    static void stop(MainActivity a, String rid) {}
    static void cancel() {}
    static void onPerm(MainActivity a, boolean granted) {}
}
