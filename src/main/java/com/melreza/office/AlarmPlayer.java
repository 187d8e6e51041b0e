/*
 * Plays the alarm sound for one item at a time on the alarm audio usage, holding a partial wake
 * lock while it rings. play first stops any current sound, then prepares and starts a MediaPlayer,
 * records the item id and end callback, takes the wake lock and schedules a hard timeout.
 * Completion, error, that timeout or an explicit stop all end in stop, which releases the player
 * and the lock and runs the callback once. The shared static fields are read and written only
 * inside synchronized methods or from STOP, which calls stop.
 */
package com.melreza.office;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * 闹铃播放。<br>
 * 以 USAGE_ALARM 播放铃声；播完、出错或超时自动停，停后执行 onEnd；
 * 播放期间持有 WakeLock。
 *
 * 播放类型（决定时长）：
 *   重要紧急（id 以 "urg-" 开头，"urg-mt." 除外）：循环播放，最多 URG_MS 自动停
 *   其它：只响一遍，最多 MAX_MS
 * 唤醒锁比响铃上限多 5 秒。
 */
final class AlarmPlayer {
    static final long MAX_MS = 30_000L;   // 非紧急最多响 30 秒
    static final long URG_MS = 360_000L;  // 紧急最多响 6 分钟后自动停
    static final long WAKE_MS = 35_000L;  // 非紧急唤醒锁时长
    // 紧急唤醒锁时长，稍长于响铃上限。
    private static final long URG_WAKE_MS = URG_MS + 5_000L;

    /**
     * Non-null exactly while a sound is playing; isPlaying, stopFor and stopIfStale rely on this.
     */
    private static MediaPlayer player;
    private static Runnable onEnd;          // 停播后执行
    private static String ringingId = "";   // 当前响的项 id
    private static long startedAt;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static PowerManager.WakeLock wake;

    /**
     * One shared instance, so removeCallbacks in stop can cancel the pending timeout that play
     * posted.
     */
    private static final Runnable STOP = new Runnable() {
        @Override public void run() { stop(); }
    };

    private AlarmPlayer() {}

    private static AudioAttributes attrs() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** 播放 id 对应的铃声；onEnd 在停播后执行（播完、出错或超时）。失败返 false。 */
    static synchronized boolean play(Context context, String id, Runnable onEnd) {
        // This also runs the previous sound's onEnd before the new one is set up.
        stop();                                                  // 防重复叠播
        final Context app = context.getApplicationContext();
        // Without a ringtone URI nothing is started, and the stop above has already run, so the
        // caller gets false with no sound playing.
        Uri uri = ReminderReceiver.alarmUri();
        if (uri == null) return false;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(attrs());
            mp.setDataSource(app, uri);
            // 紧急循环（urg-mt.* 除外）；其它只响一遍
            mp.setLooping(id != null && id.startsWith("urg-") && !id.startsWith("urg-mt."));
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) { stop(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int w, int e) { stop(); return true; }
            });
            // prepare is synchronous, so a bad source throws here and lands in the catch instead
            // of reaching the listeners.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            // The half-built player is released and no state is recorded, so isPlaying stays
            // false.
            try { mp.release(); } catch (Exception ignored) {}
            return false;
        }
        // State is recorded only after start succeeded.
        player = mp;
        ringingId = id == null ? "" : id; startedAt = System.currentTimeMillis(); AlarmPlayer.onEnd = onEnd;
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melreza:alarm");
                // Not reference counted, so the single release in stop frees it.
                wake.setReferenceCounted(false);
                // 紧急循环锁 URG_WAKE_MS，否则 WAKE_MS
                wake.acquire(mp.isLooping() ? URG_WAKE_MS : WAKE_MS);
            }
        } catch (Exception ignored) {}
        // 硬上限：若媒体异常不触发结束回调，此定时兜底
        mainHandler.postDelayed(STOP, mp.isLooping() ? URG_MS : MAX_MS);
        return true;
    }

    /** 是否正在响铃。 */
    static synchronized boolean isPlaying() {
        return player != null;
    }

    /** 仅当正在响的是这个项时才停播；null 视作空 id。 */
    static synchronized void stopFor(String id) {
        if (player == null) return;
        // A null id matches a ringing item whose id was null, because play stored that as an empty
        // string.
        String eff = id == null ? "" : id;
        if (ringingId.equals(eff)) stop();
    }

    /** 兜底：当前响铃已超过上限仍未停时强制停。 */
    static synchronized void stopIfStale() {
        // Uses the same limit as the posted timeout, for cases where that post never ran; a
        // looping sound started 361 s ago exceeds 360 s and is stopped.
        if (player != null
                && System.currentTimeMillis() - startedAt > (player.isLooping() ? URG_MS : MAX_MS)) stop();
    }

    /**
     * Each step reads the field, clears it, then checks for null, so a second call from
     * completion, error, timeout or a caller finds nothing to release and no callback to run.
     */
    static synchronized void stop() {
        mainHandler.removeCallbacks(STOP);
        ringingId = "";
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
        }
        PowerManager.WakeLock w = wake;
        wake = null;
        if (w != null) {
            try { if (w.isHeld()) w.release(); } catch (Exception ignored) {}
        }
        // The callback is taken and cleared before it runs, so it fires at most once and may
        // itself start a new sound through play.
        Runnable cb = onEnd;
        onEnd = null;
        if (cb != null) {
            try { cb.run(); } catch (Exception ignored) {}
        }
    }

    /**
     * 停播入口：只停正在响的该 id；当前没有响铃时夺焦打断残余的外部音频。
     */
    static void stopHard(Context context, String id) {
        // Read before stopFor, which would clear player and hide whether something was ringing.
        boolean wasPlaying = isPlaying();
        stopFor(id);
        // 仅当当前没有响铃时才夺焦清残响（避免硬停别的合法响铃）。
        if (!wasPlaying && context != null) interrupt(context.getApplicationContext());
    }

    /** 夺焦打断外部音频：请求瞬时焦点后立即释放。 */
    private static void interrupt(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // API 26 and later use AudioFocusRequest; older versions use the stream-based call
            // with a listener that ignores changes. Requesting transient focus tells other players
            // that honour focus to pause, and abandoning it at once gives focus back.
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs())
                        .build();
                am.requestAudioFocus(req);
                am.abandonAudioFocusRequest(req);
                return;
            }
            AudioManager.OnAudioFocusChangeListener noop =
                    new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(int c) {}
            };
            am.requestAudioFocus(noop, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            am.abandonAudioFocus(noop);
        } catch (Exception ignored) {}
    }
}
