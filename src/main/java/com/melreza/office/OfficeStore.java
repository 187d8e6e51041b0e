/*
 * Keeps the app's single JSON document in office.json in the files dir. A .bak file holds the
 * previously accepted file, and up to three dated daily copies serve as further fallbacks. Reads
 * prefer unsaved pending text, then main, bak and the daily copies newest first. writeText only
 * queues text for the WRITER thread, while write and markDone save on the calling thread. save
 * refuses empty objects and, when the disk copy has users, any object with none; it writes through
 * a synced temp file, rotates main to bak and mirrors three reminder flags into SharedPreferences.
 * LOCK guards disk state and rotation, and PEND guards pending.
 */
package com.melreza.office;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

class OfficeStore {
    private static final String NAME = "office.json";
    private static final Object LOCK = new Object();
    private static final Object PEND = new Object();
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    /**
     * Latest text from writeText not yet saved; readers see it first, so a read just after
     * writeText returns the new text before it reaches disk.
     */
    private static String pending;
    /**
     * Set by a failed background flush and reported, then cleared, by the next writeText call.
     */
    private static volatile boolean lastFailed;
    /**
     * True once main has held valid JSON or been written by save; only then is main rotated into
     * bak, so an invalid main never replaces bak.
     */
    private static boolean diskOk;
    /**
     * -1 means not loaded yet; the first save sets it from the users array of main, or of bak if
     * main is invalid, or to 0.
     */
    private static int diskUsers = -1;
    /**
     * Day stamp of the last daily copy attempt in this process, so dailyCopy does its work at most
     * once per day per process.
     */
    private static String dailyDone = "";
    private static final int DAILY_KEEP = 3;

    static File file(Context c) { return new File(c.getFilesDir(), NAME); }
    static File bakFile(Context c) { return new File(c.getFilesDir(), NAME + ".bak"); }

    /**
     * Starts at 1 and in this class is bumped only by a successful markDone.
     */
    private static final AtomicLong VERSION = new AtomicLong(1);
    static long version() { return VERSION.get(); }

    static String readText(Context c) {
        // Pending text is returned without JSON validation, since writeText checked only its
        // braces.
        synchronized (PEND) { if (pending != null) return pending; }
        synchronized (LOCK) {
            String s;
            s = validText(file(c)); if (s != null) return s;
            s = validText(bakFile(c)); if (s != null) return s;
            File[] daily = dailyFiles(c);
            // Daily files are sorted by name ascending, so going backward tries the newest day
            // first.
            for (int i = daily.length - 1; i >= 0; i--) {
                s = validText(daily[i]); if (s != null) return s;
            }
            return "";
        }
    }

    static JSONObject read(Context c) {
        String s = readText(c);
        if (s.length() == 0) return new JSONObject();
        // Text that does not parse also yields an empty object.
        try { return new JSONObject(s); } catch (Exception e) { return new JSONObject(); }
    }

    static boolean write(Context c, JSONObject o) {
        if (o == null) return false;
        return save(c, o, o.toString());
    }

    static boolean writeText(Context c, String s) {
        if (s == null) return false;
        // Only a shape check: "  {}  " passes here, but save later rejects the empty object.
        String t = s.trim();
        if (t.length() < 2 || t.charAt(0) != '{'
            || t.charAt(t.length() - 1) != '}')
            return false;
        // The returned value reports the previous background flush, since the one queued below has
        // not run yet.
        boolean failed = lastFailed;
        lastFailed = false;
        synchronized (PEND) { pending = s; }
        final Context app = c.getApplicationContext();
        // Each call queues its own flush; a flush that finds pending already cleared returns at
        // once.
        WRITER.execute(new Runnable() { public void run() { flush(app); } });
        return !failed;
    }

    static void flush(Context c) {
        synchronized (LOCK) {
            String s;
            synchronized (PEND) { s = pending; }
            if (s == null) return;
            boolean ok;
            try { ok = save(c, new JSONObject(s), s); }
            catch (Exception e) { ok = false; }
            if (!ok) lastFailed = true;
            // The identity check clears pending only if no newer text arrived during the save;
            // newer text stays pending for its own queued flush.
            synchronized (PEND) { if (pending == s) pending = null; }
        }
    }

    private static boolean save(Context c, JSONObject o, String src) {
        // Empty objects are never saved.
        if (o.length() == 0) return false;
        synchronized (LOCK) {
            File main = file(c);
            // Lazily loads disk state on the first save of the process.
            if (diskUsers < 0) {
                String s = validText(main);
                diskOk = s != null;
                if (s == null) s = validText(bakFile(c));
                diskUsers = 0;
                if (s != null) { try { diskUsers = nArr(new JSONObject(s), "users"); } catch (Exception ignored) {} }
            }
            int n = nArr(o, "users");
            /* never replace a file holding users with one holding none */
            if (diskUsers > 0 && n == 0) return false;
            /* temp file so a kill mid-write leaves the real file whole */
            File tmp = new File(c.getFilesDir(), NAME + ".tmp");
            try {
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    fos.write(src.getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                    fos.getFD().sync();
                } finally { fos.close(); }
                /* rotate: last accepted file becomes bak, tmp becomes main */
                if (diskOk && main.isFile()) {
                    // The daily copy is taken from main before main moves to bak.
                    dailyCopy(c, main);
                    File bak = bakFile(c);
                    if (bak.exists()) bak.delete();
                    // If the rename fails, bak is filled by copying instead, and main stays in
                    // place to be replaced by the next step.
                    if (!main.renameTo(bak)) copy(main, bak);
                }
                if (!tmp.renameTo(main)) { copy(tmp, main); tmp.delete(); }
                // Records the new users count, so a later save with zero users is refused.
                diskOk = true; diskUsers = n;
            } catch (Exception e) { tmp.delete(); return false; }
        }
        // Prefs are updated outside LOCK and only after a successful save.
        syncPrefs(c, o);
        return true;
    }

    /* One copy per day; only the newest three are kept. */
    private static void dailyCopy(Context c, File main) {
        try {
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            // dailyDone is set before copying, so a failed copy is not retried that day in this
            // process.
            if (day.equals(dailyDone)) return;
            dailyDone = day;
            // Names take the form office- plus an 8-digit local date, so sorting by name is
            // chronological.
            File today = new File(c.getFilesDir(), NAME.replace(".json", "-" + day + ".json.bak"));
            // An existing file for today is kept, so each day's copy is the first main rotated
            // that day.
            if (!today.exists()) copy(main, today);
            File[] all = dailyFiles(c);
            // Deletes the oldest names beyond three; with five files, indices 0 and 1 are removed.
            for (int i = 0; i < all.length - DAILY_KEEP; i++) all[i].delete();
        } catch (Exception ignored) {}
    }

    private static File[] dailyFiles(Context c) {
        File[] all = c.getFilesDir().listFiles();
        // listFiles returns null on an I/O error, treated as no daily files.
        if (all == null) return new File[0];
        ArrayList<File> keep = new ArrayList<File>();
        for (File f : all) {
            String n = f.getName();
            if (n.startsWith("office-") && n.endsWith(".json.bak")) keep.add(f);
        }
        File[] out = keep.toArray(new File[0]);
        Arrays.sort(out, (x, y) -> x.getName().compareTo(y.getName()));
        return out;
    }

    private static void copy(File src, File dst) throws Exception {
        byte[] b = readBytes(src);
        // An unreadable or empty source leaves dst untouched.
        if (b == null) return;
        FileOutputStream fos = new FileOutputStream(dst);
        try { fos.write(b); fos.flush(); fos.getFD().sync(); } finally { fos.close(); }
    }

    private static byte[] readBytes(File f) {
        if (f == null || !f.isFile()) return null;
        try {
            FileInputStream fis = new FileInputStream(f);
            try {
                // Reads until len bytes or end of file, and trims the array if the file shrank
                // meanwhile.
                int len = (int) f.length(), off = 0;
                byte[] b = new byte[len];
                while (off < len) {
                    int k = fis.read(b, off, len - off);
                    if (k < 0) break;
                    off += k;
                }
                if (off <= 0) return null;
                return off == len ? b : Arrays.copyOf(b, off);
            } finally { fis.close(); }
        } catch (Exception e) { return null; }
    }

    private static String validText(File f) {
        byte[] b = readBytes(f);
        if (b == null) return null;
        String s = new String(b, StandardCharsets.UTF_8);
        // Valid means it parses as a JSON object with at least one key, so "{}" counts as invalid.
        try { if (new JSONObject(s).length() == 0) return null; }
        catch (Exception e) { return null; }
        return s;
    }

    static int nArr(JSONObject o, String k) {
        // A missing key or a non-array value counts as 0.
        JSONArray a = o == null ? null : o.optJSONArray(k);
        return a == null ? 0 : a.length();
    }

    static void syncPrefs(Context c, JSONObject o) {
        if (o == null) o = new JSONObject();
        // Maps camelCase keys to snake_case prefs; missing keys, or a null object, default each
        // flag to true.
        prefs(c).edit()
            .putBoolean("remind_on", o.optBoolean("remindOn", true))
            .putBoolean("remind_sound", o.optBoolean("remindSound", true))
            .putBoolean("remind_repeat", o.optBoolean("remindRepeat", true))
            .apply();
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("melreza_office", Context.MODE_PRIVATE);
    }

    static boolean pref(Context c, String key, boolean dflt) {
        return prefs(c).getBoolean(key, dflt);
    }

    static JSONObject findItem(JSONObject o, String id) {
        if (o == null || id == null || id.length() == 0) return null;
        boolean todo = id.startsWith("todo-");
        return findIn(o.optJSONArray(todo ? "todos" : "events"),
            todo ? id.substring(5) : id);
    }

    private static JSONObject findIn(JSONArray a, String key) {
        if (a == null) return null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject item = a.optJSONObject(i);
            // optString turns a numeric id into its string, so a stored 42 matches "42".
            if (item != null && key.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    static boolean stillWanted(JSONObject o, String id) {
        if (o == null || o.length() == 0 || id == null) return false;
        JSONObject item = findItem(o, id);
        if (item == null || item.optBoolean("done", false)) return false;
        return id.startsWith("todo-") || !item.has("remind")
            || !(item.optDouble("remind", 0) <= 0);
    }

    static boolean markDone(Context c, String id) {
        if (id == null) return false;
        synchronized (LOCK) {
            // Saves any pending text before the read-modify-write. Otherwise a later background
            // flush of that older text would overwrite this mark. LOCK is reentrant, so flush can
            // take it again. A text that writeText leaves pending after this flush is the one read
            // here; once it is saved with the mark, it is no longer pending.
            flush(c);
            String s;
            JSONObject o;
            synchronized (PEND) { s = pending; o = read(c); }
            JSONObject item = findItem(o, id);
            if (item == null) return false;
            try {
                item.put("done", true);
                item.put("updatedAt", System.currentTimeMillis());
            } catch (Exception e) { return false; }
            // Saves on the calling thread while holding LOCK, not through WRITER.
            boolean ok = write(c, o);
            if (ok) synchronized (PEND) { if (pending == s) pending = null; }
            if (ok) VERSION.incrementAndGet();
            return ok;
        }
    }

    /**
     * Falls back to "zh" when the key is absent or nothing is stored.
     */
    static String lang(Context c) {
        return read(c).optString("lang", "zh");
    }
}
