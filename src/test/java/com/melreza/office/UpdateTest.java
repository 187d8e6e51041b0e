/*
 * Walks the app update against ShareServer: a check that finds release 116, a download that
 * resumes from a partial file, verification, and the install hand-off. Setup ties the app's
 * expected signer to the server's certificate through ApkSignerShadow and forbids package
 * installs, so the first install attempt answers need_perm. checkAndDownload is the first half
 * that both tests share.
 */
package com.melreza.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Application app = RuntimeEnvironment.getApplication();
    Host h;

    @Before public void up() throws Exception {
        ShareServer.start();
        ApkSignerShadow.signerOf(app, ShareServer.certificate());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        h = Host.start();
    }

    /** Checks for the release and downloads it until it is ready. */
    void checkAndDownload() throws Exception {
        h.call("updateCheck", "u");
        assertEquals(116, new JSONObject(ShareTest.reply("u")).getInt("code"));
        // updateStart returns only after Host.call has settled the app's pools, so the download
        // has already finished when the state is read.
        assertEquals(true, h.call("updateStart"));
        assertEquals("ready", new JSONObject((String) h.call("updateState")).getString("state"));
    }

    @Test public void updateCheckedDownloadedVerifiedInstalled() throws Exception {
        // a download broken off halfway resumes from its part file, kept by the next start's cleanup
        // while the installed version's leftover goes
        byte[] apk = Files.readAllBytes(ShareServer.apk().toPath());
        // Both files exist before the next start: release 116's part file holds half the apk, and
        // 115's apk file holds a whole one.
        Files.write(AppUpdate.partFile(app, 116).toPath(), Arrays.copyOf(apk, apk.length / 2));
        Files.write(AppUpdate.apkFile(app, 115).toPath(), apk);
        h = Host.start();
        assertTrue(!AppUpdate.apkFile(app, 115).exists());
        // Drops the requests made so far, so the list taken after the download holds only this
        // check's requests, with the download at index 1.
        ShareServer.take();
        checkAndDownload();
        JSONObject get = ShareServer.take().get(1);
        // The resumed request asks for bytes from the part file's length onward: a 10,000-byte apk
        // would send Range bytes=5000-.
        assertEquals("/app/apk bytes=" + apk.length / 2 + "-", get.getString("path") + " " + get.getJSONObject("headers").getString("Range"));
        // The finished file equals the server's apk byte for byte, so the kept half and the
        // fetched rest were joined in order.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(AppUpdate.apkFile(app, 116).toPath())));

        assertEquals("need_perm", h.call("updateInstall"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("ok", h.call("updateInstall"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://com.melreza.office.fileprovider/update/melreza-116.apk", i.getData().toString());
    }

    @Test public void tamperedApkIsRefused() throws Exception {
        checkAndDownload();
        File ready = AppUpdate.apkFile(app, 116);
        // an entry changed after signing, size and sha256 taken from the changed file
        File bad = new File(app.getCacheDir(), "bad.apk");
        try (ZipFile z = new ZipFile(ready); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                byte[] b = z.getInputStream(e).readAllBytes();
                // Flips the lowest bit of one entry's first byte; the fresh ZipEntry objects also
                // drop the original entry metadata.
                if (e.getName().equals("assets/release.txt")) b[0] ^= 1;
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
            }
        }
        // Size and sha256 match the altered file, so the rejection comes from the signature.
        assertEquals("bad_sig", AppUpdate.verify(app, bad, bad.length(), AppUpdate.sha256(bad), 116));
        assertEquals(null, AppUpdate.verify(app, ready, ready.length(), AppUpdate.sha256(ready), 116));
        // the ready file altered before install: refused and dropped
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Files.write(ready.toPath(), Files.readAllBytes(bad.toPath()));
        // updateInstall checks the ready file again before handing it on.
        assertEquals("bad", h.call("updateInstall"));
        assertEquals("error", new JSONObject((String) h.call("updateState")).getString("state"));
        assertTrue(!ready.exists());
    }
}
