/*
 * Covers reminders, exports and printing end to end under Robolectric. Reminders are set with
 * schedule or syncReminders and are seen through the shadow AlarmManager by the remindId extra in
 * each alarm's PendingIntent. fire() runs them into the receiver, and the test then checks the
 * posted notifications, the started AlarmService and the alarms that remain. Exports are checked
 * through the chooser intent and the granted content URI, or through the Downloads file and its
 * toast. Printing is checked through the file that PaperPrinter.printed returns for a job title.
 */
package com.melreza.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every alarm the app sets is listed and fired through this shadow.
     */
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Ids of the reminders with an alarm set, in trigger order. */
    List<String> alarmIds() {
        // Reads the remindId extra saved in each scheduled alarm's PendingIntent, in the order the
        // shadow lists them.
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            out.add(shadowOf(a.operation).getSavedIntent().getStringExtra("remindId"));
        return out;
    }

    /** The alarm goes off: its broadcast reaches ReminderReceiver. */
    void fire(String id) {
        // Fires every alarm whose intent carries this id, then settles so the receiver's work
        // finishes before the test asserts anything.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (id.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("remindId"))) alarms.fireAlarm(a);
        Host.settle();
    }

    /**
     * Sends the action's PendingIntent as a tap on that button would, then lets the main thread
     * handle it.
     */
    static void send(Notification.Action a) throws Exception { a.actionIntent.send(); Host.settle(); }

    @Test public void reminderRingsAndDoneMarksTheItemDone() throws Exception {
        Host h = Host.start();
        h.call("write", "{\"users\":[1],\"lang\":\"en\",\"todos\":[{\"id\":\"7\",\"title\":\"Call Ana\"}]}");
        long at = System.currentTimeMillis() + 3_600_000L;
        // The arguments are the reminder id, the title, the time text and the trigger time in
        // milliseconds, here one hour ahead.
        h.call("schedule", "todo-7", "Call Ana", "10:00", at);
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        fire("todo-7");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Schedule reminder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the title, a middle dot and the time text.
        assertEquals("Call Ana \u00b7 10:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("melreza_remind_alarm2", n.getChannelId());
        assertEquals("Done", n.actions[0].title.toString());
        assertEquals("Stop", n.actions[1].title.toString());
        // Tapping the notification itself carries melreza_silence with the reminder id.
        assertEquals("todo-7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("melreza_silence"));
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), ring.getComponent().getClassName());
        assertEquals("todo-7", ring.getStringExtra(AlarmService.EXTRA_ITEM));
        // remind_repeat: it rings again later
        assertEquals(List.of("todo-7"), alarmIds());
        // After ringing, the same reminder is set again more than a minute ahead.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 60_000L);

        send(n.actions[0]);
        assertTrue(String.valueOf(h.call("read")).contains("\"done\":true"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(alarmIds().isEmpty());
    }

    @Test public void cancelAndStopSilence() throws Exception {
        Host h = Host.start();
        Uri sound = ReminderReceiver.alarmUri();
        // Gives the alarm sound a 20 s length, so the shadow media player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(20_000, 0));
        h.call("schedule", "punch-1", "In", "", System.currentTimeMillis() + 60_000L);
        fire("punch-1");
        // the service plays the sound as a phone would start it
        Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(AlarmPlayer.isPlaying());
        // No lang is written in this test, and the title matches the zh text for remPunch.
        assertEquals(Tr.s("zh", "remPunch"), shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // One cancel stops the sound, removes the notification and drops the alarm.
        h.call("cancel", "punch-1");
        assertFalse(AlarmPlayer.isPlaying());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(alarmIds().isEmpty());

        h.call("schedule", "invoice-2", "Factura", "", System.currentTimeMillis() + 60_000L);
        fire("invoice-2");
        // actions[1] is Stop, which silences the reminder and drops its alarm just as cancel does.
        send(shadowOf(nm).getAllNotifications().get(0).actions[1]);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(alarmIds().isEmpty());
    }

    /**
     * Builds a syncReminders list. Ids starting with old get a time 60 s in the past; the others
     * get now plus one hour per position. So "e1", "e2", "old3" become now+1h, now+2h and now−60s.
     */
    static String list(long now, String... ids) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < ids.length; i++)
            sb.append(i > 0 ? "," : "").append("{\"id\":\"").append(ids[i]).append("\",\"title\":\"T\",\"text\":\"x\",\"at\":")
                .append(now + (ids[i].startsWith("old") ? -60_000L : (i + 1) * 3_600_000L)).append('}');
        return sb.append(']').toString();
    }

    @Test public void syncedListSetsAlarmsAndDropsThoseThatLeft() {
        Host h = Host.start();
        long now = System.currentTimeMillis();
        h.call("syncReminders", list(now, "e1", "e2", "old3"));
        // old3 is already past, so it gets no alarm.
        assertEquals(List.of("e1", "e2"), alarmIds());
        h.call("syncReminders", list(now, "e2"));
        // e1 is no longer in the list, so its alarm is cancelled.
        assertEquals(List.of("e2"), alarmIds());
        // e2 is now at index 0, so its time becomes now+1h, and the alarm takes that new time
        // instead of the earlier now+2h.
        assertEquals(now + 3_600_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test public void rulesOffGoneQuietAndReboot() throws Exception {
        Host h = Host.start();
        // reminders off: nothing at all
        h.call("write", "{\"users\":[1],\"remindOn\":false,\"todos\":[{\"id\":\"1\"}]}");
        h.call("schedule", "todo-1", "A", "", System.currentTimeMillis() + 60_000L);
        fire("todo-1");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(alarmIds().isEmpty());

        // an item done (or gone) is no longer wanted; a punch reminder has no item and rings
        h.call("write", "{\"users\":[1],\"remindSound\":false,\"todos\":[{\"id\":\"1\",\"done\":true}]}");
        h.call("schedule", "todo-1", "A", "", System.currentTimeMillis() + 60_000L);
        h.call("schedule", "todo-2", "B", "", System.currentTimeMillis() + 60_000L);
        fire("todo-1");
        fire("todo-2");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        h.call("schedule", "punch-3", "C", "", System.currentTimeMillis() + 60_000L);
        fire("punch-3");
        // sound off: the quiet channel, and no ring
        assertEquals("melreza_remind_quiet", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertNull(shadowOf(app).getNextStartedService());

        // a reboot drops every alarm; the kept list brings the future ones back
        long now = System.currentTimeMillis();
        h.call("syncReminders", list(now, "e1", "old2"));
        // Cancelling every alarm by hand leaves the state a reboot would. The boot broadcast then
        // restores alarms from the list the last sync kept, and only the future e1 comes back.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Host.settle();
        assertEquals(List.of("e1"), alarmIds());
    }

    byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // Reads the whole content behind the URI through the content resolver.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toByteArray();
        }
    }

    /** The chooser started for an export: its title and the shared file's bytes read through the grant. */
    byte[] shared(String title, String mime) throws Exception {
        Intent c = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        assertEquals(title, c.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mime, send.getType());
        // The read grant must be set, and the same URI must also be in ClipData, so the receiving
        // app can open it.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melreza.office.fileprovider", uri.getAuthority());
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        return bytes(uri);
    }

    @Test public void exportsAreShared() throws Exception {
        Host h = Host.start();
        h.call("write", "{\"users\":[1],\"lang\":\"en\"}");
        // The data URL's payload is what the shared file must hold after export under the name
        // hola.txt.
        h.call("saveDoc", "d1", "text/plain", "data:text/plain;base64,SG9sYQ==");
        h.call("exportSavedDoc", "d1", "hola.txt", "text/plain");
        assertEquals("Hola", new String(shared("Export: hola.txt", "text/plain"), StandardCharsets.UTF_8));

        // The list gives each doc's id and the entry name it gets in the zip.
        h.call("exportSavedDocs", "[{\"id\":\"d1\",\"name\":\"a.txt\"}]", "docs.zip");
        try (ZipInputStream z = new ZipInputStream(new java.io.ByteArrayInputStream(shared("Export: docs.zip", "application/zip")))) {
            assertEquals("a.txt", z.getNextEntry().getName());
            assertEquals("Hola", new String(z.readAllBytes(), StandardCharsets.UTF_8));
        }

        // The base64 payload is written decoded to the shared file, whose bytes are compared as
        // ASCII text.
        h.call("exportBase64", "f.pdf", "JVBERi0=", "application/pdf");
        assertEquals("%PDF-", new String(shared("Export: f.pdf", "application/pdf"), StandardCharsets.US_ASCII));
    }

    @Test public void exportFileSavesToDownloads() throws Exception {
        Host h = Host.start();
        h.call("write", "{\"users\":[1],\"lang\":\"en\"}");
        // The CSV text is written as UTF-8 to the public Downloads folder, including the non-ASCII
        // í, and a toast names the file.
        h.call("exportFile", "hours.csv", "día;8\n", "text/csv");
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hours.csv");
        assertEquals("día;8\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertEquals("Exported: hours.csv", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pdfIsPrinted() throws Exception {
        Host h = Host.start();
        byte[] pdf = "%PDF-1.4\n1 0 obj<<>>endobj\ntrailer<<>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        File f = new File(app.getCacheDir(), "s.pdf");
        Files.write(f.toPath(), pdf);
        // printPdf passes the file's bytes through unchanged; idling the main looper lets the
        // posted print work finish.
        h.activity.pay.printPdf(f, "Nómina 1");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(pdf, Files.readAllBytes(PaperPrinter.printed("Nómina 1").toPath()));
    }

    @Test public void htmlIsPrintedAndItsWebViewDropped() throws Exception {
        Host h = Host.start();
        // The HTML is printed to a PDF whose text is only the heading and paragraph, with the
        // style left out. Afterwards printView is null and printing() is false, so the WebView
        // used for the job is not kept.
        h.call("printHtml", "<html><head><style>p{color:red}</style></head><body><h1>Factura 12</h1>"
            + "<p>Total: 100 &euro;</p></body></html>", "Factura 12");
        try (PDDocument d = PDDocument.load(PaperPrinter.printed("Factura 12"))) {
            assertEquals("Factura 12\nTotal: 100 \u20ac", new PDFTextStripper().getText(d).trim());
        }
        assertNull(h.activity.printView);
        assertFalse(h.activity.pay.printing());
    }
}
