/*
 * Posts and rings reminder notifications when their alarms fire, and handles the Done and Stop
 * buttons and device boot. An alarm delivers ACTION_REMIND to onReceive, which passes the id,
 * title and text to fire. fire checks the reminder prefs and, for schedule reminders, the store.
 * It then makes sure the channels exist, posts the notification, books the next ring when
 * repeating is on, and starts the sound. Done and Stop return to onReceive and both end in
 * silence, which undoes sound, notification and pending alarm. Because intent keys each
 * PendingIntent on the id, setting, replacing and cancelling an alarm all reach the same one.
 */
package com.melreza.office;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Reminder alarms: notification, ring, Done / Stop, reschedule after a reboot.
 *
 * Reminder ids name their kind: "punch-..." a clock-in reminder, "invoice-..." an invoice upload
 * reminder, anything else a schedule reminder for a store item ("todo-<id>" a todo, else an
 * event id), which rings only while OfficeStore.stillWanted holds for it.
 */
public class ReminderReceiver extends BroadcastReceiver {
    static final String ACTION_REMIND = "com.melreza.office.REMIND";
    static final String ACTION_DONE = "com.melreza.office.REMIND_DONE";
    static final String ACTION_STOP = "com.melreza.office.REMIND_STOP";
    static final String EXTRA_ID = "remindId";
    static final String CH_LOUD = "melreza_remind_alarm2";
    static final String CH_QUIET = "melreza_remind_quiet";
    /** With remind_repeat on, a reminder still wanted rings again this long after it fired. */
    static final long REPEAT_MS = 10 * 60_000L;

    /** The system alarm sound, or the notification sound when there is none. */
    static Uri alarmUri() {
        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return u != null ? u : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Same as ensureChannels(ctx): both create or rename the channels in the language Tr.lang
     * gives for the app.
     */
    static void ensureChannel(Context ctx) { ensureChannels(ctx); }

    static void ensureChannels(Context ctx) { ensureChannels(ctx, Tr.lang(ctx)); }

    /**
     * Creates both channels, or renames them into lang when they exist: the system keeps a
     * channel's sound and importance once created, only name and description follow.
     */
    static void ensureChannels(Context ctx, String lang) {
        // Channels exist only from API 26; below that the builder takes no channel, so there is
        // nothing to create.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel loud = new NotificationChannel(CH_LOUD, Tr.s(lang, "chLoud"), NotificationManager.IMPORTANCE_HIGH);
        loud.setDescription(Tr.s(lang, "chLoudDesc"));
        // The loud channel carries the alarm sound with alarm usage, so it plays on the alarm
        // stream; the quiet channel gets no sound set here.
        loud.setSound(alarmUri(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        loud.enableVibration(true);
        loud.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationChannel quiet = new NotificationChannel(CH_QUIET, Tr.s(lang, "chQuiet"), NotificationManager.IMPORTANCE_HIGH);
        quiet.setDescription(Tr.s(lang, "chQuietDesc"));
        nm.createNotificationChannel(loud);
        nm.createNotificationChannel(quiet);
    }

    /** False when the app's notifications are off or the user turned the channel off. */
    static boolean canNotify(Context ctx, String channel) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        // Below API 26, or with no channel given, only the app-wide switch counts; a channel not
        // yet created counts as allowed, not as blocked.
        if (Build.VERSION.SDK_INT < 26 || channel == null) return true;
        NotificationChannel c = nm.getNotificationChannel(channel);
        return c == null || c.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Stops the reminder's sound, removes its notification and cancels its pending alarm. */
    static void silence(Context ctx, String id) {
        // An empty id addresses no reminder, so nothing is touched.
        if (id == null || id.length() == 0) return;
        AlarmPlayer.stopHard(ctx, id);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // rid gives the same number fire posted under, so this removes exactly that reminder's
        // notification.
        if (nm != null) nm.cancel(rid(id));
        cancelAlarm(ctx, id);
    }

    static void cancelAlarm(Context ctx, String id) {
        // NO_CREATE gives null when no alarm was ever set for this id.
        PendingIntent p = PendingIntent.getBroadcast(ctx, 0, intent(ctx, ACTION_REMIND, id),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (p == null) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(p);
        // Cancelling the PendingIntent as well means a later NO_CREATE lookup for this id finds
        // nothing until a new alarm is set.
        p.cancel();
    }

    /**
     * An intent to this receiver for one reminder. The id is also the data, so each id has its own
     * PendingIntent: a new alarm for the same id replaces the old one.
     */
    static Intent intent(Context ctx, String action, String id) {
        return new Intent(ctx, ReminderReceiver.class).setAction(action)
                .setData(Uri.fromParts("melreza-remind", id, null))
                .putExtra(EXTRA_ID, id);
    }

    /** Notification id per reminder; the |1 keeps it odd and never 0, which startForeground rejects. */
    static int rid(String id) { return Math.abs(("rem-" + id).hashCode()) | 1; }

    static String kind(String id) {
        if (id.startsWith("punch-")) return "remPunch";
        if (id.startsWith("invoice-")) return "remInvoice";
        return "remSched";
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        Context app = ctx.getApplicationContext();
        String action = intent.getAction();
        // A boot intent carries no reminder id, so it is handled before the id is read;
        // AlarmManager alarms do not survive a reboot and are set again from what was saved.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) { MainPay.rescheduleSaved(app); return; }
        String id = intent.getStringExtra(EXTRA_ID);
        if (id == null || id.length() == 0) return;
        // Done records the reminder as done in the store before silencing it; Stop only silences
        // and leaves the store as it is.
        if (ACTION_DONE.equals(action)) {
            OfficeStore.markDone(app, id);
            silence(app, id);
        } else if (ACTION_STOP.equals(action)) {
            silence(app, id);
        } else if (ACTION_REMIND.equals(action)) {
            // Any other action that carries an id is ignored.
            fire(app, id, intent.getStringExtra("title"), intent.getStringExtra("text"));
        }
    }

    /** The alarm of one reminder went off: notify and ring, unless reminders are off or it is no longer wanted. */
    static void fire(Context ctx, String id, String title, String text) {
        // With reminders switched off the alarm ends here and no repeat is booked, so the chain of
        // rings stops.
        if (!OfficeStore.pref(ctx, "remind_on", true)) return;
        String kind = kind(id);
        // Only schedule reminders belong to a store item; a deleted or done one stays silent.
        if ("remSched".equals(kind) && !OfficeStore.stillWanted(OfficeStore.read(ctx), id)) return;
        // remind_sound picks the channel: the loud one with the alarm sound, or the quiet one.
        boolean sound = OfficeStore.pref(ctx, "remind_sound", true);
        String cid = sound ? CH_LOUD : CH_QUIET;
        String lang = Tr.lang(ctx);
        // The channels are created or renamed before canNotify looks one up and before the builder
        // names it.
        ensureChannels(ctx, lang);
        // When notifications are blocked, fire returns before booking a repeat, so the reminder
        // won't ring again by itself.
        if (!canNotify(ctx, cid)) return;
        int nid = rid(id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent tap = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("melreza_silence", id);
        // The tap intent has no data, so using the per-reminder nid as request code keeps each
        // reminder's PendingIntent, and its melreza_silence extra, separate under
        // FLAG_UPDATE_CURRENT.
        PendingIntent openPi = PendingIntent.getActivity(ctx, nid, tap, flags);
        // Done and Stop share request code 0 but differ in action and id data, so each reminder
        // gets its own pair.
        PendingIntent donePi = PendingIntent.getBroadcast(ctx, 0, intent(ctx, ACTION_DONE, id), flags);
        PendingIntent stopPi = PendingIntent.getBroadcast(ctx, 0, intent(ctx, ACTION_STOP, id), flags);
        String t = title == null ? "" : title, x = text == null ? "" : text;
        // Joins title and text with a middle dot and drops whichever is empty: "Call" and "Bank"
        // give "Call · Bank", "" and "Bank" give "Bank", and two empty values give "".
        String body = t.length() == 0 ? x : x.length() == 0 ? t : t + " \u00b7 " + x;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, cid) : new Notification.Builder(ctx);
        // The title shown is the translated kind; the reminder's own title appears only inside the
        // body.
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(Tr.s(lang, kind))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPi)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(0, Tr.s(lang, "done"), donePi)
                .addAction(0, Tr.s(lang, "stop"), stopPi);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n = b.build();
        // The repeat booked next uses the same id, so it replaces the alarm that just fired rather
        // than adding one; fire runs again REPEAT_MS later, 10 × 60,000 = 600,000 ms.
        nm.notify(nid, n);
        // Done, Stop or a tap silences it, which also cancels this next ring.
        if (OfficeStore.pref(ctx, "remind_repeat", true))
            MainPay.scheduleOne(ctx, id, title, text, System.currentTimeMillis() + REPEAT_MS);
        // AlarmService shows the same notification as its foreground one while it rings.
        if (sound && !AlarmService.start(ctx, id, nid, n)) AlarmPlayer.play(ctx, id, null);
    }
}
