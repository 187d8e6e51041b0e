/*
 * Follows an urgent item from a colleague's assignment to its acknowledgement. A cloud job creates
 * a share group, urgentSync turns the watcher on, and each check is a scheduled alarm that, when
 * fired here, makes the app ping ShareServer. A found item gives an ongoing notification, a
 * full-screen overlay and a ringing AlarmService. Dismissal stops the sound, the overlay's button
 * routes the ack through MainActivity, and a refused member turns the watcher off along with its
 * alarm.
 */
package com.melreza.office;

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
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class UrgentTest {
    /** The next check the watcher scheduled fires now; returns the /ping the stand-in got. */
    static JSONObject fireCheck(Application app) throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
        // Only a check alarm may be fired here; if another alarm were scheduled first, the test
        // fails rather than running the wrong work.
        assertEquals(UrgentCheck.ACTION_CHECK, shadowOf(a.operation).getSavedIntent().getAction());
        am.fireAlarm(a);
        // Up to 100 rounds of 50 ms, about five seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            // the check may be handed to a pool thread after a settle has found the pools idle
            Host.settle();
            List<JSONObject> got = ShareServer.take();
            // A second settle lets the work started by the ping's reply finish before the caller
            // looks at notifications.
            if (!got.isEmpty()) { Host.settle(); return got.get(0); }
            Thread.sleep(50);
        }
        throw new AssertionError("no check");
    }

    @Test public void urgentFoundRungAcked() throws Exception {
        ShareServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Every sound lasts 60 s with no preparation delay, so the ring does not end by itself
        // during the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Host h = Host.start();
        h.call("cloudJob", "c", "create", "127.0.0.1", 19877, "{\"phone\":\"600111222\"}", null, null);
        // The create job's reply arrives under request id c and carries the group code and the
        // member key used below.
        JSONObject c = new JSONObject(ShareTest.reply("c"));
        String code = c.getString("code");
        h.call("setShareAuth", "600111222", c.getString("key"));
        h.call("urgentSync", "{\"on\":true,\"code\":\"" + code + "\",\"phone\":\"600111222\",\"words\":{\"title\":\"Urgent\",\"ack\":\"Done\"}}");
        ShareServer.assign(code, "600111222", new JSONObject("{\"id\":\"t1\",\"title\":\"Call the bank\",\"from\":\"Ana\"}"));
        // Clears the requests so far, so fireCheck returns the ping and not the setup calls.
        ShareServer.take();

        JSONObject ping = fireCheck(app);
        // The ping carries the group code and v=3 in its query, and the member's phone in the
        // X-Phone header.
        assertEquals("/ping code=" + code + "&v=3 600111222", ping.getString("path") + " " + ping.getString("query") + " " + ping.getJSONObject("headers").getString("X-Phone"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(UrgentCheck.rid("t1"));
        assertEquals("Call the bank \u00b7 Ana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(UrgentActivity.class.getName(), overlay.getComponent().getClassName());
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals("urg-t1", ring.getStringExtra(AlarmService.EXTRA_ITEM));
        // Robolectric does not run started services, so the ring service is built and started here
        // with start id 1.
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        assertTrue(AlarmPlayer.isPlaying());

        // the notification's stop (dismissal) stops the sound; the item stays pending
        n.deleteIntent.send();
        Host.settle();
        assertFalse(AlarmPlayer.isPlaying());
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 2);

        // the overlay's button hands the ack to MainActivity; the page acks
        UrgentActivity ua = Robolectric.buildActivity(UrgentActivity.class, overlay).setup().get();
        ViewGroup content = ua.findViewById(android.R.id.content);
        // The button is found by position, as the fourth child of the overlay's root view; any
        // change in the overlay's layout order breaks this lookup.
        Button b = (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(3);
        assertEquals("Done", b.getText().toString());
        b.performClick();
        // The ack travels as the melreza_open extra; the urgentAck call below plays the page's
        // answer.
        assertEquals("asg-ackdo:t1", shadowOf(ua).getNextStartedActivity().getStringExtra("melreza_open"));
        h.call("urgentAck", "t1");
        assertFalse(AlarmPlayer.isPlaying());
        assertNull(shadowOf(nm).getNotification(UrgentCheck.rid("t1")));
        // still listed by the server, but acked: not rung again
        fireCheck(app);
        assertNull(shadowOf(nm).getNotification(UrgentCheck.rid("t1")));
        assertNull(shadowOf(app).getNextStartedService());

        // the server refuses this member: the watcher turns off
        h.call("setShareAuth", "600111222", "stale");
        fireCheck(app);
        assertFalse(UrgentCheck.isOn(app));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
