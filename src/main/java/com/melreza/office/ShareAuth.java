/*
 * Keeps the member's phone and share key both in private preferences and in static memory, and
 * turns them into the X-Phone and X-Key request headers. load and set fill the memory copy under
 * the class lock. member loads it lazily on first use and reads it without the lock.
 */
package com.melreza.office;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** The member's phone and key for the share server. */
final class ShareAuth {
    private static final String P = "melreza_share";

    /** Kept in memory once loaded; set() writes both memory and prefs. */
    private static volatile String phone = "";
    private static volatile String key = "";
    private static volatile boolean loaded;

    private ShareAuth() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(P, Context.MODE_PRIVATE);
    }

    static synchronized void load(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        phone = sp.getString("phone", "");
        key = sp.getString("key", "");
        loaded = true;
    }

    static synchronized void set(Context ctx, String p, String k) {
        // Both values are trimmed, so " 600 " is stored and sent as "600". Memory is set before
        // the asynchronous apply, so readers see the new member at once.
        phone = p == null ? "" : p.trim();
        key = k == null ? "" : k.trim();
        loaded = true;
        prefs(ctx).edit().putString("phone", phone).putString("key", key).apply();
    }

    /**
     * X-Phone and X-Key of the stored member. A null phone means the stored member; a phone that
     * differs from the stored one is sent alone, without the key. Empty values are left out.
     */
    static Map<String, String> member(Context ctx, String p) {
        // A receiver may run in a process where no bridge has loaded the member yet.
        if (!loaded) load(ctx);
        // Copied to locals once, so both checks below use the same pair.
        String mine = phone, k = key;
        // With stored phone "600" and key "k": null or "600" gives both headers, while "700" gives
        // only X-Phone "700".
        String ph = p == null ? mine : p.trim();
        Map<String, String> h = new HashMap<>();
        if (ph.length() > 0) h.put("X-Phone", ph);
        if (ph.length() > 0 && ph.equals(mine) && k.length() > 0) h.put("X-Key", k);
        return h;
    }

    /** X-Phone alone, in a map the caller may add to. */
    static Map<String, String> phoneOnly(String p) {
        Map<String, String> h = new HashMap<>();
        // Unlike member, X-Phone is put even when it is empty.
        h.put("X-Phone", p == null ? "" : p.trim());
        return h;
    }
}
