package com.melreza.office;

import android.content.Context;

import java.io.File;

/** Toasts, exports, printing and reminder alarms. */
final class MainPay {
    final MainActivity activity;

    MainPay(MainActivity activity) { this.activity = activity; }

    void toast(String text) {}
    void exportFrom(String name, File file, String mime) {}
    void startExport(String name, String content, String mime) {}
    void writeExportFile(String name, String content, String mime) {}
    boolean printing() { return false; }
    void doPrint(String html, String jobName) {}
    void printPdf(File pdf, String name) {}
    static void scheduleOne(Context ctx, String id, String title, String text, long triggerAt) {}
    static void saveReminderList(Context ctx, String json) {}
    static void rescheduleSaved(Context ctx) {}
}
