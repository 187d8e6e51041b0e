/*
 * Validates a PKCS#12 bundle in memory and returns a small JSON string with either an error code
 * or the subject, issuer and validity of the certificate under its first key entry. install
 * instead hands the bytes to the Android KeyChain installer. check uses dn to turn subject and
 * issuer names into attribute maps, dn uses derString for hex-encoded values, and idPart tidies
 * identity numbers. No state is kept between calls.
 */
package com.melreza.office;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/** Lee/valida un certificado .p12/.pfx y lo instala con el instalador propio
 *  del sistema Android. El archivo .p12 se lee en memoria con la contraseña. */
final class CertTool {

  private CertTool() {}

  /** Valida el .p12 y devuelve datos básicos para mostrar en la app.
   *  No guarda nada ni muestra rutas: devuelve un JSON mínimo. */
  static String check(byte[] p12, String pwd) {
    JSONObject out = new JSONObject();
    try {
      // Null, empty or over 204800 bytes is reported as "bad" before any parsing.
      if (p12 == null || p12.length == 0 || p12.length > 204800) return out.put("ok", false).put("err", "bad").toString();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try {
        ks.load(new ByteArrayInputStream(p12), (pwd == null ? "" : pwd).toCharArray());
      } catch (Exception e) {
        // The exception and its cause are flattened to text and searched for words from MAC or
        // decryption failures; a hit reports "pwd", anything else "bad".
        String s = e + " " + e.getCause();
        boolean pwdErr = s.contains("Unrecoverable") || s.contains("mac") || s.contains("MAC")
            || s.contains("password") || s.contains("BadPadding");
        return out.put("ok", false).put("err", pwdErr ? "pwd" : "bad").toString();
      }
      X509Certificate cert = null;
      // Uses the first alias holding a private key with an X.509 certificate; without one the
      // result is "nokey".
      Enumeration<String> en = ks.aliases();
      while (en.hasMoreElements()) {
        String a = en.nextElement();
        if (ks.isKeyEntry(a)) {
          Certificate c = ks.getCertificate(a);
          if (c instanceof X509Certificate) { cert = (X509Certificate) c; break; }
        }
      }
      if (cert == null) return out.put("ok", false).put("err", "nokey").toString();
      Map<String, String> s = dn(cert.getSubjectX500Principal());
      Map<String, String> i = dn(cert.getIssuerX500Principal());
      // Dates are printed as calendar days in the Europe/Madrid zone.
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
      out.put("ok", true);
      out.put("cn", nz(s.get("CN")));
      out.put("o", nz(s.get("O")));
      out.put("nif", idPart(s.get("SERIALNUMBER")));
      out.put("orgNif", idPart(s.get("ORGID")));
      out.put("issuer", nz(i.get("CN")).length() > 0 ? i.get("CN") : nz(i.get("O")));
      out.put("from", f.format(cert.getNotBefore()));
      out.put("to", f.format(cert.getNotAfter()));
    } catch (Throwable t) {
      // If building the error JSON itself throws, an equivalent literal string is returned.
      try { return out.put("ok", false).put("err", "bad").toString(); }
      catch (Exception ignored) { return "{\"ok\":false,\"err\":\"bad\"}"; }
    }
    return out.toString();
  }

  /** Abre el instalador de certificados del sistema con el p12.
   *  Devuelve true si se abrió el instalador del sistema. */
  static boolean install(Activity ctx, byte[] p12, String alias) {
    try {
      // True only means the installer was launched, and the outcome arrives later; any failure to
      // start it gives false.
      Intent it = KeyChain.createInstallIntent();
      it.putExtra(KeyChain.EXTRA_PKCS12, p12);
      if (alias != null && alias.length() > 0) {
        it.putExtra(KeyChain.EXTRA_NAME, alias.length() > 60 ? alias.substring(0, 60) : alias);
      }
      // The result comes back through onActivityResult with CERT_INSTALL_REQUEST.
      ctx.startActivityForResult(it, MainActivity.CERT_INSTALL_REQUEST);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  private static String nz(String s) { return s == null ? "" : s.trim(); }

  private static String idPart(String s) {
    // Documento de identidad (NIF/NIE): se queda con lo que sigue al último guion
    // y quita el prefijo de país "ES".
    String v = nz(s).toUpperCase(Locale.ROOT);
    int c = v.lastIndexOf('-');
    if (c >= 0) v = v.substring(c + 1);
    if (v.startsWith("ES") && v.length() == 11) v = v.substring(2);
    return v.replaceAll("[^A-Z0-9]", "");
  }

  private static Map<String, String> dn(X500Principal p) {
    Map<String, String> oid = new HashMap<>();
    oid.put("2.5.4.97", "ORGID");
    oid.put("2.5.4.5", "SERIALNUMBER");
    String name = p.getName(X500Principal.RFC2253, oid);
    Map<String, String> out = new HashMap<>();
    StringBuilder cur = new StringBuilder();
    List<String> rdns = new ArrayList<>();
    // Splits on unescaped commas and plus signs and keeps the character after a backslash
    // literally, so "O=A\, B" yields the value "A, B".
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (ch == '\\' && i + 1 < name.length()) {
        cur.append(name.charAt(++i));
      } else if (ch == ',' || ch == '+') {
        rdns.add(cur.toString());
        cur.setLength(0);
      } else {
        cur.append(ch);
      }
    }
    rdns.add(cur.toString());
    for (String rdn : rdns) {
      int e = rdn.indexOf('=');
      // Pieces without a key are skipped; keys are upper-cased and the first occurrence of a key
      // wins.
      if (e <= 0) continue;
      String k = rdn.substring(0, e).trim().toUpperCase(Locale.ROOT);
      String v = rdn.substring(e+1).trim();
      if (v.startsWith("#")) v = derString(v.substring(1));
      if (!out.containsKey(k)) out.put(k, v);
    }
    return out;
  }

  private static String derString(String hex) {
    try {
      byte[] b = new byte[hex.length() / 2];
      for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2+2), 16);
      // Skips the tag byte and reads the length: a byte above 0x80 counts the length bytes that
      // follow, so 0x82 means two, with content from offset 4. The length is clamped to the bytes
      // present, and any error yields "".
      int off = 2; int len = b[1] & 0xFF;
      if (len > 0x80) { int n = len - 0x80; len = 0; for (int i=0;i<n;i++) len = (len << 8) | (b[off++] & 0xFF); }
      if (off + len > b.length) len = b.length - off;
      return new String(b, off, len, "UTF-8");
    } catch (Throwable t) { return ""; }
  }
}
