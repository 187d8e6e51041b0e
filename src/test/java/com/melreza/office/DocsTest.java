/*
 * Robolectric tests of the document library, bridge notifications and the WebView file chooser,
 * all driven through Host. They check how ids map to files under files/docs, what counts as a
 * storable payload, and what reads back. They also check which page a notification tap opens.
 * Finally they check how camera and picker results, missing photos, cancellations and overlapping
 * choosers reach the page's callback.
 */
package com.melreza.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocsTest {
    @Test public void docLibrary() throws Exception {
        Host h = Host.start();
        // The id "a/1" is stored as the file docs/a_1, with its slash replaced by an underscore.
        assertEquals("ok", h.call("saveDoc", "a/1", "text/plain", "data:text/plain;base64,SGk="));
        // readDoc rebuilds the same data URL from the stored bytes and type.
        assertEquals("data:text/plain;base64,SGk=", h.call("readDoc", "a/1"));
        File f = new File(h.activity.getFilesDir(), "docs/a_1");
        assertEquals(f.getAbsolutePath(), h.call("docPath", "a/1"));
        // docPaths takes a JSON list of ids and maps each id to its path, or to "" for one that
        // isn't stored.
        JSONObject paths = new JSONObject((String) h.call("docPaths", "[\"a/1\",\"b\"]"));
        assertEquals(f.getAbsolutePath(), paths.get("a/1"));
        assertEquals("", paths.get("b"));
        // docMtime is the file's own modification time.
        assertEquals(f.lastModified(), h.call("docMtime", "a/1"));
        h.call("openDoc", "a/1", "text/plain");
        Intent chooser = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // openDoc wraps an ACTION_VIEW in a chooser; the view points at the docs path through the
        // app's FileProvider and grants read access.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.melreza.office.fileprovider/docs/a_1", view.getDataString());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        h.call("deleteDoc", "a/1");
        assertEquals("", h.call("docPath", "a/1"));
        assertEquals("", h.call("readDoc", "a/1"));
        // After deleteDoc every read reports absence: empty path and data, mtime 0, and openDoc
        // starts nothing.
        assertEquals(0L, h.call("docMtime", "a/1"));
        h.call("openDoc", "a/1", "text/plain");
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    @Test public void onlyWholeNonEmptyDocsAreStoredAndBigOnesNotRead() {
        Host h = Host.start();
        // An empty payload, a payload that isn't base64, and an empty id are all refused, and
        // nothing is left on disk.
        assertEquals("fail", h.call("saveDoc", "a", "text/plain", "data:text/plain;base64,"));
        assertEquals("fail", h.call("saveDoc", "a", "text/plain", "data:text/plain;base64,*?*"));
        assertEquals("fail", h.call("saveDoc", "", "text/plain", "SGk="));
        assertEquals("", h.call("docPath", "a"));
        // bare base64 is taken too; no type reads back as octet-stream
        assertEquals("ok", h.call("saveDoc", "a", null, "SGk="));
        assertEquals("data:application/octet-stream;base64,SGk=", h.call("readDoc", "a"));
        // 1,200,001 bytes encode to 1,600,004 base64 characters; the doc saves, but readDoc
        // returns "" for it.
        assertEquals("ok", h.call("saveDoc", "big", "x/y", Base64.getEncoder().encodeToString(new byte[1_200_001])));
        assertEquals("", h.call("readDoc", "big"));
    }

    @Test public void signNotificationOpensTheAskedPage() {
        Host h = Host.start();
        // The id sign-1 is notified twice, so three notifications remain.
        for (String id : new String[]{"sign-1", "pay-1", "adv-1", "sign-1"}) h.call("notifyNow", id, "Ana", id + ".pdf");
        NotificationManager nm = h.activity.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(3, all.size());   // the same id again replaces its notification
        Map<String, Intent> taps = new HashMap<>();
        for (Notification n : all) {
            assertEquals("Ana", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Each tap intent is keyed by its notification's text, the file name.
            taps.put(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), shadowOf(n.contentIntent).getSavedIntent());
        }
        // The page opened follows the id prefix: sign opens sign, pay opens home, and adv opens
        // adv.
        String[][] pages = {{"sign-1.pdf", "sign"}, {"pay-1.pdf", "home"}, {"adv-1.pdf", "adv"}};
        for (String[] p : pages) {
            Intent tap = taps.get(p[0]);
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            Host.scripts();
            // Each tap is delivered as a new intent to the running activity; draining the scripts
            // before it isolates the one that the tap runs.
            h.controller.newIntent(tap);
            Host.settle();
            assertTrue(Host.scripts().contains("window.__melrezaOpen&&window.__melrezaOpen(\"" + p[1] + "\")"));
        }
    }

    @Test public void fileInputTakesAPhotoOrAPickedFile() throws Exception {
        Host h = Host.start();
        WebChromeClient chrome = shadowOf(h.webView()).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ShadowActivity sa = shadowOf(h.activity);
        Uri picked = Uri.parse("content://media/external/images/7");

        // Host.chooser(true) leads to a camera capture started for FILE_CHOOSER_REQUEST.
        chrome.onShowFileChooser(h.webView(), got::add, Host.chooser(true));
        ShadowActivity.IntentForResult cam = sa.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        assertEquals(MainActivity.FILE_CHOOSER_REQUEST, cam.requestCode);
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.melreza.office.fileprovider/export/cam.jpg", out.toString());
        assertTrue((cam.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // A non-empty file at the capture path makes the result that file's uri.
        Files.write(new File(h.activity.getCacheDir(), "export/cam.jpg").toPath(), new byte[]{1});
        sa.receiveResult(cam.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got.get(0));

        // a camera that writes nothing: never the last photo, but the uri it returns
        chrome.onShowFileChooser(h.webView(), got::add, Host.chooser(true));
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(got.get(1));
        chrome.onShowFileChooser(h.webView(), got::add, Host.chooser(true));
        // When the camera reply carries data, that uri is passed on instead.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got.get(2));

        chrome.onShowFileChooser(h.webView(), got::add, Host.chooser(false));
        Intent pick = sa.getNextStartedActivityForResult().intent;
        // Host.chooser(false) starts a chooser around ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // a second chooser answers the first one with null
        chrome.onShowFileChooser(h.webView(), got::add, Host.chooser(false));
        assertNull(got.get(3));
        // The pending result now goes to the second chooser's callback, because the first has
        // already been answered.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got.get(4));
        chrome.onShowFileChooser(h.webView(), got::add, Host.chooser(false));
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers null.
        assertNull(got.get(5));
        // Six choosers give six answers: every callback is called exactly once.
        assertEquals(6, got.size());
    }
}
