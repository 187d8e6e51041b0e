/*
 * Runs an alarm as a foreground service: each start command promotes the service to the foreground
 * with the caller's notification or a fallback, then hands the item id to AlarmPlayer with a
 * callback that ends this start. Because every new play stops the previous sound and fires its
 * callback, finish acts only for the latest start id, so an older start cannot stop the service
 * for a newer alarm.
 */
package com.melreza.office;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * 闹铃前台服务：以前台服务托管 AlarmPlayer 播放；播完/出错/超时后，
 * 仅最新的 start-id 收束前台并 stopSelf。
 */
public class AlarmService extends Service {
    static final String EXTRA_ITEM = "itemId";
    static final String EXTRA_RID = "rid";    // 调用方预算的提醒通知 id；0=服务自算
    static final String EXTRA_NOTE = "note";  // 调用方预建的前台通知；空则用回退通知

    /** 起服务；失败返 false。 */
    static boolean start(Context c, String itemId, int rid, Notification note) {
        try {
            Intent it = new Intent(c, AlarmService.class)
                    .putExtra(EXTRA_ITEM, itemId == null ? "" : itemId)
                    .putExtra(EXTRA_RID, rid)
                    .putExtra(EXTRA_NOTE, note);
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
            return true;
        } catch (Exception e) { return false; }  // 起服务失败由调用方处理
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Set before play is called, because play's first stop runs the previous alarm's callback, and
     * that older finish must already see the newer id.
     */
    private int lastStartId;  // 自身最近 start-id：仅末者提交 stopSelf

    @Override public int onStartCommand(Intent i, int f, int startId) {
        lastStartId = startId;
        String item = i == null ? "" : i.getStringExtra(EXTRA_ITEM);
        int rid = i == null ? 0 : i.getIntExtra(EXTRA_RID, 0);
        Notification n = i == null ? null : i.getParcelableExtra(EXTRA_NOTE);
        // OR with 1 makes the derived id odd and therefore never zero, as startForeground
        // requires; for item "" hashCode is 0, giving 1.
        if (rid == 0) rid = Math.abs(String.valueOf(item).hashCode()) | 1;
        if (n == null) n = fallbackNote();
        // Q+ 须带前台服务类型：媒体播放
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(rid, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(rid, n);
        } catch (Exception e) {
            // 提升前台失败：直接播放，并收束本 start-id
            AlarmPlayer.play(this, item, null);
            // No callback was passed, so this start id is stopped right away instead of waiting
            // for the sound to end.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // 播放结束或启动失败时收束本 start-id
        if (!AlarmPlayer.play(this, item, new Runnable() {
            @Override public void run() { finish(startId); }
        })) finish(startId);
        return START_NOT_STICKY;
    }

    /** 收束前台并 stopSelf：仅当 startId 是最新 start-id 才提交。 */
    void finish(int startId) {
        if (startId != lastStartId) return;
        // DETACH leaves the notification shown after the service leaves the foreground.
        try { stopForeground(STOP_FOREGROUND_DETACH); } catch (Exception ignored) {}
        stopSelf(startId);
    }

    private Notification fallbackNote() {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, ReminderReceiver.CH_LOUD)
                : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_notify).setContentTitle("SUOFI").build();
    }
}
