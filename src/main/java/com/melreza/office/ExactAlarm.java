/*
 * Reports whether the app may schedule exact alarms, show full-screen notifications and draw over
 * other apps. When one of these is missing, it opens the matching system settings page for this
 * package. Below API 31 for exact alarms and API 34 for full-screen intents, the check returns
 * true and the opener does nothing. Each opener returns true only when it started the settings
 * activity, and failures come back as false rather than exceptions.
 */
package com.melreza.office;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

final class ExactAlarm {
  private ExactAlarm() {}

  static boolean allowed(Context ctx) {
    // Below API 31 exact alarms need no special access, so true is returned without asking
    // AlarmManager.
    if (Build.VERSION.SDK_INT < 31) return true;
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      return am != null && am.canScheduleExactAlarms();
    } catch (Exception e) { return false; }
  }

  /** En Android 14+ comprueba si la app puede lanzar notificaciones a pantalla completa. */
  static boolean fullScreenAllowed(Context ctx) {
    if (Build.VERSION.SDK_INT < 34) return true;
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      return nm != null && nm.canUseFullScreenIntent();
    } catch (Exception e) { return false; }
  }

  /** En Android 14+ abre el ajuste del sistema si falta el permiso de pantalla completa. */
  static boolean openFullScreenSettings(Activity activity) {
    if (Build.VERSION.SDK_INT < 34 || fullScreenAllowed(activity)) return false;
    try {
      activity.startActivity(new Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
          Uri.parse("package:" + activity.getPackageName())));
      return true;
    } catch (Exception e) { return false; }
  }

  /** Permiso especial para mostrarse sobre otras apps. */
  static boolean overlayAllowed(Context ctx) {
    try { return Settings.canDrawOverlays(ctx); } catch (Exception e) { return false; }
  }

  static boolean openOverlaySettings(Activity activity) {
    // False means no settings page was opened, either because access is already granted or because
    // the launch failed.
    if (overlayAllowed(activity)) return false;
    try {
      activity.startActivity(new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + activity.getPackageName())));
      return true;
    } catch (Exception e) { return false; }
  }

  static boolean openSettings(Activity a) {
    if (Build.VERSION.SDK_INT < 31 || allowed(a)) return false;
    try {
      a.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + a.getPackageName())));
      return true;
    } catch (Exception e) { return false; }
  }
}
