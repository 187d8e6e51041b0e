/*
 * Robolectric tests of the certificate bridge calls. certCheck reads a PKCS12 and reports its
 * holder fields or an error code. certInstall hands the PKCS12 to the system KeyChain installer
 * and later tells the page the outcome. Each test makes a fresh keystore with the JDK's keytool,
 * so the tests need a full JDK at java.home.
 */
package com.melreza.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.security.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CertTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A personal certificate as issued in Spain, made by keytool, in a .p12 with password "secret". */
    private byte[] p12() throws Exception {
        File f = new File(tmp.getRoot(), "me.p12");
        // A self-signed EC key pair with a fixed start and ten days of validity keeps the expected
        // from and to fields stable.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "me", "-keyalg", "EC",
            "-dname", "CN=ANA RUIZ,SERIALNUMBER=IDCES-12345678Z,OID.2.5.4.97=VATES-B1234567A,O=Acme SL,C=ES",
            "-startdate", "2024/01/01 12:00:00", "-validity", "10").inheritIO().start();
        // A keytool failure stops the test here instead of showing up later as a parse error.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(f.toPath());
    }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    @Test public void checkThenInstallWithTheResultToThePage() throws Exception {
        Host h = Host.start();
        byte[] p12 = p12();
        JSONObject o = new JSONObject((String) h.call("certCheck", b64(p12), "secret"));
        assertEquals("{\"ok\":true,\"cn\":\"ANA RUIZ\",\"o\":\"Acme SL\",\"nif\":\"12345678Z\",\"orgNif\":\"B1234567A\","
            + "\"issuer\":\"ANA RUIZ\",\"from\":\"2024-01-01\",\"to\":\"2024-01-11\"}", o.toString());

        assertEquals(true, h.call("certInstall", b64(p12), "Ana"));
        ShadowActivity.IntentForResult r = shadowOf(h.activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.CERT_INSTALL_REQUEST, r.requestCode);
        assertEquals(KeyChain.createInstallIntent().getAction(), r.intent.getAction());
        // The install intent carries the unchanged PKCS12 bytes and the name given to certInstall.
        assertArrayEquals(p12, r.intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
        assertEquals("Ana", r.intent.getStringExtra(KeyChain.EXTRA_NAME));
        // Draining the script queue first makes get(0) the script that the result itself produced.
        Host.scripts();
        shadowOf(h.activity).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertTrue(Host.scripts().get(0).contains("window.__certInstalled(true)"));
        // The same request answered with RESULT_CANCELED reports false to the page.
        shadowOf(h.activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertTrue(Host.scripts().get(0).contains("window.__certInstalled(false)"));
    }

    @Test public void wrongPasswordNoKeyOrNoP12AreTold() throws Exception {
        Host h = Host.start();
        byte[] p12 = p12();
        assertEquals("{\"ok\":false,\"err\":\"pwd\"}", h.call("certCheck", b64(p12), "nope"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(p12), "secret".toCharArray());
        // Copying only the certificate into a new store gives a valid PKCS12 with no private key,
        // which certCheck reports as nokey.
        KeyStore certOnly = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store so that entries can be added to it.
        certOnly.load(null, null);
        certOnly.setCertificateEntry("ca", ks.getCertificate("me"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        certOnly.store(out, "secret".toCharArray());
        assertEquals("{\"ok\":false,\"err\":\"nokey\"}", h.call("certCheck", b64(out.toByteArray()), "secret"));
        // A short base64 string that isn't a PKCS12 at all gives bad, kept separate from a wrong
        // password.
        assertEquals("{\"ok\":false,\"err\":\"bad\"}", h.call("certCheck", "aGVsbG8=", "secret"));
    }
}
