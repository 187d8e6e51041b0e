package com.melreza.office;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pushless urgent-item watcher: polls /ping on a timer and applies the
 * returned urgent list locally (ringing notification, full-screen
 * overlay, one-shot notices). Items stop when acknowledged here, when
 * stopped from the notification, or when they drop off the server list.
 *
 * State lives in its own prefs file. Settings arrive through sync();
 * an "on": false sync or a refusing /ping winds the watcher down.
 */
public class UrgentCheck extends BroadcastReceiver {

    static final String ACTION_CHECK = "com.melreza.office.URGENT_CHECK";
    static final String ACTION_STOP = "com.melreza.office.URGENT_STOP";

    static final String PREFS = "melreza_urgent";
    private static final Object LOCK = new Object();
    // minimum gap before a still-pending urgent is posted and rung again
    static final long RERING_MS = 4 * 60_000L + 30_000L;
    // cadence: 5 min while urgents are pending, 3 min when idle
    static final long EVERY_HOT = 5 * 60_000L;
    static final long EVERY_IDLE = 3 * 60_000L;
    // how long acked ids are remembered before being forgotten
    static final long ACKED_KEEP = 3 * 24 * 3600_000L;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isOn(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        return sp.getBoolean("on", false)
                && sp.getString("code", "").length() > 0;
    }

    /** apply the synced settings and any initial item list */
    static void sync(Context ctx, String json) {
        JSONObject s = BridgeCloud.jsonOrEmpty(json);
        Context app = ctx.getApplicationContext();
        // A missing or false "on" turns the watcher off and wipes all its state.
        if (!s.optBoolean("on", false)) { turnOff(app); return; }
        JSONObject words = s.optJSONObject("words");
        prefs(app).edit()
                .putBoolean("on", true)
                .putString("code", s.optString("code", "").trim())
                .putString("phone", s.optString("phone", "").trim())
                .putString("words", words == null ? "{}" : words.toString())
                .apply();
        JSONArray initial = s.optJSONArray("items");
        int hot = apply(app, initial == null ? new JSONArray() : initial);
        // sync() arms the alarm even if "code" is blank. isOn() is then false, so the first check
        // returns and the chain ends.
        schedule(app, hot > 0 ? EVERY_HOT : EVERY_IDLE);
    }

    static void turnOff(Context ctx) {
        synchronized (LOCK) {
            // silence any ringing urgent first — clearing the item list
            // alone would orphan its notification and sound
            JSONArray old = arr(prefs(ctx).getString("items", "[]"));
            for (int i = 0; i < old.length(); i++)
                silence(ctx, old.optJSONObject(i) == null ? "" : old.optJSONObject(i).optString("id"));
            // clear() also wipes "acked", so after turning the watcher back on, items the server
            // still lists ring again.
            prefs(ctx).edit().clear().apply();
        }
        cancelAlarm(ctx);
    }

    /** stop ringing an item now and remember its id as acked */
    static void ack(Context ctx, String itemId) {
        if (itemId == null || itemId.length() == 0) return;
        Context app = ctx.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences sp = prefs(app);
            JSONObject acked = obj(sp.getString("acked", "{}"));
            JSONObject rung = obj(sp.getString("rung", "{}"));
            JSONArray items = arr(sp.getString("items", "[]"));
            JSONArray kept = new JSONArray();
            try { acked.put(itemId, System.currentTimeMillis()); }
            catch (Exception ig) {}
            rung.remove(itemId);
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null && !itemId.equals(it.optString("id")))
                    kept.put(it);
            }
            sp.edit()
                    .putString("acked", acked.toString())
                    .putString("rung", rung.toString())
                    .putString("items", kept.toString())
                    .apply();
            silence(app, itemId);
            // pending set changed: tighten or relax the cadence
            if (isOn(app))
                schedule(app, kept.length() > 0 ? EVERY_HOT : EVERY_IDLE);
        }
    }

    /**
     * diff the server's urgent list against local state and apply:
     * new urgents ring, pending urgents re-ring after RERING_MS, items
     * that dropped off the list stop. Returns how many urgents are
     * pending (drives the check cadence).
     */
    static int apply(Context ctx, JSONArray urgent) {
        // Every read-modify-write of the prefs runs under LOCK, so a poll on the network thread
        // and an ack from the UI cannot overwrite each other's "items", "rung" or "acked".
        synchronized (LOCK) {
            SharedPreferences sp = prefs(ctx);
            long now = System.currentTimeMillis();
            JSONObject acked = obj(sp.getString("acked", "{}"));
            JSONObject rung = obj(sp.getString("rung", "{}"));
            // Acked ids older than ACKED_KEEP are forgotten. After that, an id the server still
            // lists is treated as new and rings again.
            pruneAcked(acked, now);

            JSONObject words = obj(sp.getString("words", "{}"));
            // split the server's list: "once" items are posted a single
            // time and marked acked, the rest are kept as ringing items
            JSONArray ringing = new JSONArray();
            JSONObject ringIds = new JSONObject();
            for (int i = 0; i < urgent.length(); i++) {
                JSONObject it = urgent.optJSONObject(i);
                String id = it == null ? "" : it.optString("id", "");
                // Skips blank ids, ids already acked, and repeats of an id seen earlier in this
                // same list. Only the first copy of a duplicate is kept.
                if (id.length() == 0 || acked.has(id) || ringIds.has(id))
                    continue;
                if (it.optBoolean("once", false)) {
                    post(ctx, it, words, false);
                    // Marking a once item acked is what keeps it from being posted again on the
                    // next poll. It is never stored as a ringing item.
                    try { acked.put(id, now); } catch (Exception ig) {}
                } else {
                    ringing.put(it);
                    try { ringIds.put(id, 1); } catch (Exception ig) {}
                }
            }
            // silence previously stored items that are no longer ringing
            JSONArray prevAll = arr(sp.getString("items", "[]"));
            for (int i = 0; i < prevAll.length(); i++) {
                JSONObject it = prevAll.optJSONObject(i);
                String id = it == null ? "" : it.optString("id", "");
                if (id.length() > 0 && !ringIds.has(id))
                    silence(ctx, id);
            }

            // Rebuilt from scratch, so stamps for items that left the ringing list are dropped. An
            // item that comes back later counts as newly seen.
            JSONObject nowRung = new JSONObject();
            boolean started = false;
            for (int i = 0; i < ringing.length(); i++) {
                JSONObject it = ringing.optJSONObject(i);
                String id = it.optString("id");
                long last = rung.optLong(id, 0);
                if (now - last < RERING_MS) {
                    // rung recently: carry the stamp forward so the
                    // re-ring cadence survives the diff
                    try { nowRung.put(id, last); } catch (Exception ig) {}
                    continue;
                }
                // newly seen, or re-ring turn: only the first item posted
                // in this pass starts the sound and the overlay
                try {
                    // Only the first item posted in a pass starts the sound and the overlay, so
                    // several due items do not start several players at once.
                    post(ctx, it, words, !started);
                } catch (Exception ig) {
                    // A failed post leaves no stamp, so the item is tried again on the next pass
                    // instead of waiting RERING_MS.
                    continue;
                }
                try { nowRung.put(id, now); } catch (Exception ig) {}
                started = true;
            }
            sp.edit()
                    .putString("items", ringing.toString())
                    .putString("rung", nowRung.toString())
                    .putString("acked", acked.toString())
                    .apply();
            return ringing.length();
        }
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (intent == null) return;
        final Context app = ctx.getApplicationContext();
        if (ACTION_STOP.equals(intent.getAction())) {
            String id = intent.getStringExtra("itemId");
            // Stops the sound only. The item stays in "items" and "rung", so it re-rings after
            // RERING_MS unless it is acked or the server drops it.
            AlarmPlayer.stopHard(app, "urg-" + (id == null ? "" : id));
            return;
        }
        if (ACTION_CHECK.equals(intent.getAction())) {
            // goAsync keeps the broadcast alive while the network call runs off the main thread.
            // finish() is in finally so it is released on every path.
            final PendingResult pr = goAsync();
            Bg.NET.execute(new Runnable() {
                @Override
                public void run() {
                    try { checkNow(app); }
                    catch (Exception ig) {}
                    finally { pr.finish(); }
                }
            });
        }
    }

    static void checkNow(Context ctx) {
        // Returns without rescheduling, so when the watcher is off the alarm chain ends here.
        if (!isOn(ctx)) return;
        SharedPreferences sp = prefs(ctx);
        Map<String, String> auth = ShareAuth.member(ctx, null);
        String key = auth.get("X-Key");
        String phone = auth.get("X-Phone");
        // The stored auth must belong to the phone that was synced (compared case-insensitively).
        // If it does not, the watcher is turned off instead of polling for another member.
        if (key == null || key.length() == 0
                || phone == null
                || !phone.equalsIgnoreCase(sp.getString("phone", ""))) {
            turnOff(ctx);
            return;
        }
        String base = MainDocs.shareUrl(BuildConfig.SERVER_HOST, 0,
                "/ping?code=" + ShareNet.enc(sp.getString("code", ""))
                + "&v=3");
        // An empty base gives an empty response, which parses to {} and is handled like any other
        // failure below.
        String raw = base.length() == 0 ? "" : ShareNet.httpGet(base, auth);
        JSONObject r = obj(raw);
        int pending;
        if (r.optBoolean("ok", false) && r.optJSONArray("urgent") != null) {
            pending = apply(ctx, r.optJSONArray("urgent"));
        } else {
            String err = r.optString("error", "");
            if ("auth".equals(err) || "phone_only".equals(err)
                    || "no_company".equals(err)) {
                // the server refused this phone: wind down cleanly
                turnOff(ctx);
                return;
            }
            // other failure: keep checking, and keep ringing what is
            // already pending so a network blip can't mute an alarm
            pending = apply(ctx, arr(sp.getString("items", "[]")));
        }
        schedule(ctx, pending > 0 ? EVERY_HOT : EVERY_IDLE);
    }

    // ── scheduling ──────────────────────────────────────────────────

    /** (re)arm the next check if the watcher is on */
    static void rearm(Context ctx, long delayMs) {
        Context app = ctx.getApplicationContext();
        if (!isOn(app)) return;
        schedule(app, delayMs);
    }

    // exact alarm when permitted, otherwise (or if refused) an inexact
    // idle-allowed alarm
    static void schedule(Context ctx, long delayMs) {
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent p = checkPi(ctx);
        long at = System.currentTimeMillis() + delayMs;
        try {
            // Each call replaces the previous alarm, because checkPi() always yields the same
            // request code and action.
            if (ExactAlarm.allowed(ctx))
                am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, at, p);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        } catch (SecurityException se) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        }
    }

    static void cancelAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        if (am != null)
            am.cancel(checkPi(ctx));
    }

    private static PendingIntent checkPi(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 0x75726701,
                new Intent(ctx, UrgentCheck.class).setAction(ACTION_CHECK),
                pendingFlags());
    }

    /** notification id per urgent item — stable so re-rings update in
     *  place and the stop intents can target it precisely */
    static int rid(String itemId) {
        // The same itemId always maps to the same id, which post() and silence() both rely on. The
        // |1 makes it odd and never zero.
        return (Math.abs(("urg-" + itemId).hashCode())) | 1;
    }

    // ── notification / full-screen overlay ──────────────────────────

    /** fill a meeting text template from the item and the word list */
    static String meetText(JSONObject it, JSONObject w, String tpl) {
        JSONObject kinds = w.optJSONObject("kinds");
        String k = it.optString("kind", "other");
        if (kinds != null) k = kinds.optString(k, k);
        String d = it.optString("date", "");
        // A 10-character year-month-day date becomes day/month when "dm" is set and month/day
        // otherwise. Dates of any other length pass through unchanged.
        if (d.length() == 10) {
            d = w.optBoolean("dm", false)
                    ? d.substring(8) + "/" + d.substring(5, 7)
                    : d.substring(5, 7) + "/" + d.substring(8);
        }
        String place = it.optString("place", "");
        return w.optString(tpl, "{from} \u00b7 {kind} {when}{place}")
                .replace("{from}", it.optString("from", ""))
                .replace("{kind}", k)
                .replace("{when}",
                        (d + " " + it.optString("time", "")).trim())
                .replace("{place}", place.length() > 0
                        ? " @" + place : "");
    }

    /**
     * post the notification for one item. One-shot items (once, signed,
     * board @) get a plain auto-cancel notification; the rest are
     * ongoing, ringing notifications. Only plain task items get the
     * full-screen overlay.
     */
    static void post(Context ctx, JSONObject it, JSONObject w,
                     boolean rearmOverlay) {
        String itemId = it.optString("id");
        String type = it.optString("type", "assign");
        boolean signed = "signed".equals(type);
        boolean boardAt = "boardAt".equals(type);
        // signed and board @ notices are one-shot like "once" items;
        // meeting items and other one-shots use the meeting texts
        boolean once = signed || boardAt
                || it.optBoolean("once", false);
        boolean meet = !signed && !boardAt && (once || "meet".equals(type));
        String lang = Tr.lang(ctx);
        String cid = once ? ReminderReceiver.CH_QUIET : ReminderReceiver.CH_LOUD;
        ReminderReceiver.ensureChannels(ctx, lang);
        // When notifications are blocked for the channel, nothing is posted, rung or shown as an
        // overlay. apply() still stamps the item as rung.
        if (!ReminderReceiver.canNotify(ctx, cid)) return;
        int nid = rid(itemId);

        Intent tap = new Intent(ctx, MainActivity.class);
        tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tap.putExtra("melreza_open",
                signed ? "sign-open:" + it.optString("doc", "")
                : boardAt ? "board-open"
                : meet ? "meet-ans:" + it.optString("meet", "")
                : "asg-ack:" + itemId);
        PendingIntent openPi = PendingIntent.getActivity(ctx,
                nid, tap, pendingFlags());

        // stops the ring from the notification's action or dismissal
        PendingIntent stopPi = PendingIntent.getBroadcast(ctx,
                nid + 7000,
                new Intent(ctx, UrgentCheck.class)
                        .setAction(ACTION_STOP)
                        .putExtra("itemId", itemId),
                pendingFlags());

        String title, body;
        if (signed) {
            title = w.optString("sgTitle", "SUOFI");
            int done = it.optInt("done", 0), tot = it.optInt("total", 0);
            body = it.optString("from", "") + " "
                    + w.optString("sgBody", "")
                    + " \u00b7 " + it.optString("title", "")
                    + (tot > 0 ? " (" + done + "/" + tot + ")" : "");
        } else if (boardAt) {
            title = w.optString("bdTitle", "SUOFI");
            String kind = it.optString("kind", "text");
            String kd = "img".equals(kind) ? w.optString("bdKindImg", "")
                    : "file".equals(kind) ? w.optString("bdKindFile", "")
                    : "voice".equals(kind) ? w.optString("bdKindVoice", "")
                    : it.optString("title", "");
            body = it.optString("from", "") + " "
                    + w.optString("bdAtBody", "@")
                    + (kd.length() > 0 ? ": " + kd : "");
        } else if (meet) {
            title = w.optString(once ? "meetCancelTitle" : "meetTitle",
                    "SUOFI");
            body = meetText(it, w, once ? "meetCancelBody"
                                        : "meetBody");
            String mt = it.optString("title", "");
            if (mt.length() > 0) body += " \u00b7 " + mt;
        } else {
            title = w.optString("title", "SUOFI");
            String f = it.optString("from", "");
            body = it.optString("title", "")
                    + (f.length() > 0 ? " \u00b7 " + f : "");
        }

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26)
            b = new Notification.Builder(ctx, cid);
        else
            b = new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPi)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (once) {
            // polite one-shot: plain auto-cancel notification
            b.setAutoCancel(true);
        } else {
            // The delete intent stops the sound when an ongoing notification is dismissed.
            b.setOngoing(true).setAutoCancel(false).setDeleteIntent(stopPi)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setDefaults(Notification.DEFAULT_VIBRATE);
            if (meet)
                b.addAction(0, w.optString("close",
                            Tr.s(lang, "stop")), stopPi);
            b.addAction(0, w.optString(meet ? "meetAct" : "ack",
                        Tr.s(lang, "open")), openPi);
        }
        if (!meet && !signed && !boardAt) {
            Intent ov = new Intent(ctx, UrgentActivity.class);
            ov.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ov.putExtra(UrgentActivity.EXTRA_ID, itemId)
                    .putExtra(UrgentActivity.EXTRA_HEAD, title)
                    .putExtra(UrgentActivity.EXTRA_TITLE, it.optString("title", ""))
                    .putExtra(UrgentActivity.EXTRA_FROM, it.optString("from", ""))
                    .putExtra(UrgentActivity.EXTRA_ACK, w.optString("ack",
                            Tr.s(lang, "open")));
            PendingIntent ovPi = PendingIntent.getActivity(ctx,
                    nid + 9000, ov, pendingFlags());
            b.setFullScreenIntent(ovPi, true);
            // open the overlay directly when allowed; otherwise the
            // notification's full-screen intent carries it
            if (rearmOverlay && ExactAlarm.overlayAllowed(ctx)) {
                // If starting the activity directly fails, it is ignored. The full-screen intent
                // set above still carries the overlay.
                try { ctx.startActivity(ov); } catch (Exception e) {}
            }
        }
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification n;
        try {
            n = b.build();
            nm.notify(nid, n);
        } catch (Exception e) {
            return;
        }
        // The notification is built before ringing because AlarmService is given the built
        // Notification.
        if (!rearmOverlay) return;
        // ring through the alarm service, falling back to the player
        if (!AlarmService.start(ctx, "urg-" + itemId, nid, n))
            AlarmPlayer.play(ctx, "urg-" + itemId, null);
    }

    /** stop the sound and remove the notification for one item */
    static void silence(Context ctx, String itemId) {
        if (itemId == null || itemId.length() == 0) return;
        AlarmPlayer.stopFor("urg-" + itemId);
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same rid() as post(), so the cancel hits exactly that item's notification.
        if (nm != null) nm.cancel(rid(itemId));
    }

    // ── helpers ─────────────────────────────────────────────────────

    private static void pruneAcked(JSONObject acked, long now) {
        // Keys are collected first and removed afterwards, because removing entries while walking
        // keys() could break the iteration.
        Iterator<String> it = acked.keys();
        List<String> dead = new ArrayList<String>();
        while (it.hasNext()) {
            String k = it.next();
            if (now - acked.optLong(k, 0) > ACKED_KEEP) dead.add(k);
        }
        for (String k : dead) acked.remove(k);
    }

    /**
     * A null, blank or malformed string gives an empty object, so callers never handle parse
     * errors.
     */
    static JSONObject obj(String s) {
        try {
            return (s == null || s.trim().length() == 0)
                    ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) { return new JSONObject(); }
    }

    static JSONArray arr(String s) {
        try {
            return (s == null || s.trim().length() == 0)
                    ? new JSONArray() : new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }

    private static int pendingFlags() {
        // FLAG_UPDATE_CURRENT replaces the extras when a request code is reused. Apps targeting
        // Android 12 and later must state a mutability flag.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
