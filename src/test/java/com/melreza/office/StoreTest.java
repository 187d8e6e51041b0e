/*
 * Checks OfficeStore through the page bridge and on disk. The first test follows one write through
 * read, the main file and storeVersion, which markDone raises by exactly one, and only when the
 * item exists. The second checks how many daily copies are kept, which saves are refused, how a
 * refusal is reported, and the order read falls back in: main file, bak, today's copy, then the
 * newest older copy.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** A new app process: the store forgets what it knew of the (now fresh) files folder. */
    private static String doc(int n) { return "{\"users\":[1],\"n\":" + n + ",\"todos\":[{\"id\":\"t1\"}]}"; }

    private static void put(File f, String s) throws Exception { Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8)); }

    private static String text(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    @Test public void writeThenReadAndVersion() throws Exception {
        Host h = Host.start();
        assertEquals(true, h.call("write", doc(1)));
        assertEquals(doc(1), h.call("read"));
        assertEquals(doc(1), text(OfficeStore.file(h.activity)));
        long v = (Long) h.call("storeVersion");
        assertTrue(OfficeStore.markDone(h.activity, "todo-t1"));
        assertEquals(v + 1, h.call("storeVersion"));
        assertTrue(OfficeStore.read(h.activity).getJSONArray("todos").getJSONObject(0).getBoolean("done"));
        assertFalse(OfficeStore.markDone(h.activity, "todo-none"));
        assertEquals(v + 1, h.call("storeVersion"));
    }

    @Test public void usersAreKeptAndReadFallsBackToBakThenNewestDailyCopy() throws Exception {
        Host h = Host.start();
        File dir = h.activity.getFilesDir();
        // Copies dated the first three days of 2000, each with a negative n, so a fallback read
        // shows which copy it used.
        for (int d = 1; d <= 3; d++) put(new File(dir, "office-2000010" + d + ".json.bak"), doc(-d));
        for (int n = 1; n <= 3; n++) h.call("write", doc(n));
        File today = new File(dir, "office-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".json.bak");
        // Three writes later, today's copy still holds doc(1), so later writes on the same day
        // leave it alone.
        assertEquals(doc(1), text(today));
        // Today's copy makes four, and the oldest date is the one dropped.
        assertFalse(new File(dir, "office-20000101.json.bak").exists());   // three copies kept

        assertEquals(false, h.call("write", "[1]"));
        assertEquals(true, h.call("write", "{\"users\":[],\"n\":9}"));
        // The empty-users write answered true yet stored nothing.
        assertEquals(doc(3), h.call("read"));
        assertEquals(false, h.call("write", doc(5)));   // tells of the refused save

        put(OfficeStore.file(h.activity), "{\"users\":[1");
        assertEquals(doc(3), h.call("read"));
        // a new process with the main file broken counts users from bak and keeps bak as it is
        Host.freshProcess();
        h.call("write", "{\"users\":[],\"n\":9}");
        assertEquals(doc(3), h.call("read"));
        h.call("write", doc(4));
        assertEquals(doc(4), h.call("read"));
        assertEquals(doc(3), text(OfficeStore.bakFile(h.activity)));

        put(OfficeStore.file(h.activity), "");
        put(OfficeStore.bakFile(h.activity), "{}");
        // An empty main file and a bak of {} are both passed over, so read ends at today's copy.
        assertEquals(doc(1), h.call("read"));
        put(today, "x");
        // With today's copy unreadable too, read takes the newest older copy, dated 20000103 with
        // n = -3.
        assertEquals(doc(-3), h.call("read"));
    }
}
