/*
 * Normalises a phone number to international digits and opens either the dialer or a wa.me link
 * for it. url and open return null or do nothing when digits rejects the number, and a failed
 * launch shows a toast.
 */
package com.melreza.office;

import android.content.Intent;
import android.net.Uri;

/** Abre el marcador/chat con un teléfono validado. */
final class ContactOpen {

  private ContactOpen() {}

  static String digits(String phone) {
    if (phone == null) return null;
    // Example: "+34 (600) 12-34-56" loses its spaces, brackets and hyphens and then its "+",
    // leaving "34600123456", which passes the 7 to 15 digit rule with a non-zero first digit.
    String n = phone.trim().replaceAll("[\\s().-]", "");
    if (n.startsWith("+")) n = n.substring(1);
    else if (n.startsWith("00")) n = n.substring(2);
    if (!n.matches("[1-9][0-9]{6,14}")) return null;
    return n;
  }

  static String url(String action, String phone) {
    String d = digits(phone); if (d == null) return null;
    if ("tel".equals(action)) return "tel:+" + d;
    if ("wa".equals(action)) return "https://wa.me/" + d;
    return null;
  }

  static void open(MainActivity activity, String action, String phone) {
    String target = url(action, phone); if (target == null) return;
    try {
      Intent intent = new Intent("tel".equals(action) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
          Uri.parse(target));
      if (!"tel".equals(action)) intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } catch (Exception e) {
      activity.pay.toast(Tr.s(activity, "cantOpen"));
    }
  }
}
