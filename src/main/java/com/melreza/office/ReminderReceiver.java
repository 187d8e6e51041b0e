package com.melreza.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Reminder alarms: notification, ring, Done / Stop, reschedule after a reboot. */
public class ReminderReceiver extends BroadcastReceiver {
    static Uri alarmUri() { return null; }
    static void ensureChannel(Context ctx) {}
    static void ensureChannels(Context ctx) {}
    static void ensureChannels(Context ctx, String lang) {}
    static boolean canNotify(Context ctx, String channel) { return false; }
    static void silence(Context ctx, String id) {}

    @Override public void onReceive(Context ctx, Intent intent) {}
}
