/* Stand-in for the platform's APK certificate reading, which Robolectric lacks: a PackageManager
 * shadow whose getPackageArchiveInfo lets the platform parse package and version, and reads the
 * v1 (JAR) signer certificates with java.util.jar; signerOf declares who signed the installed app. */
package com.melreza.office;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Only v1 (JAR) signatures are read in this stub; Android also verifies APK Signature Scheme v2
 * and v3 blocks, so an APK signed only with v2 or later gives null signatures here but its
 * certificates on the platform.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkSignerShadow extends ShadowApplicationPackageManager {
    private static final int SIGNING = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo pi = super.getPackageArchiveInfo(path, flags & ~SIGNING);
        if (pi == null || (flags & SIGNING) == 0) return pi;
        Signature[] sigs = signers(path);
        if ((flags & PackageManager.GET_SIGNATURES) != 0) pi.signatures = sigs;
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) pi.signingInfo = signingInfo(sigs);
        return pi;
    }

    /** Declares the installed app as signed by cert (the platform records it at install). */
    static void signerOf(Context ctx, Certificate cert) throws Exception {
        ShadowPackageManager spm = Shadow.extract(ctx.getPackageManager());
        PackageInfo own = spm.getInternalMutablePackageInfo(ctx.getPackageName());
        Signature[] sigs = {new Signature(cert.getEncoded())};
        own.signatures = sigs;
        own.signingInfo = signingInfo(sigs);
    }

    private static SigningInfo signingInfo(Signature[] sigs) {
        if (sigs == null) return null;
        SigningInfo si = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(si)).setSignatures(sigs);
        return si;
    }

    /**
     * The certificates that signed every entry, as the v1 scheme checks them: each entry is read
     * to its end so that its digest is verified; an unsigned, altered or differently signed entry
     * gives null.
     */
    static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] certs = null;
            byte[] buf = new byte[8192];
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                JarEntry e = en.nextElement();
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(e)) {
                    while (in.read(buf) >= 0) { }
                }
                Certificate[] c = e.getCertificates();
                if (c == null || c.length == 0 || (certs != null && !Arrays.equals(certs, c))) return null;
                certs = c;
            }
            if (certs == null) return null;
            Signature[] out = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) out[i] = new Signature(certs[i].getEncoded());
            return out;
        } catch (Exception e) {
            return null;
        }
    }
}
