/*
 * Shows a full-screen alert with a header, a title, a sender line and one confirm button, all
 * built in code from intent extras, and can appear over the lock screen. onCreate and onNewIntent
 * both rebuild the view from the current intent. onResume closes the screen once the alert's id
 * appears in the acked map kept in UrgentCheck.PREFS. The button forwards the id to MainActivity;
 * when the device is locked, it first asks to dismiss the keyguard.
 */
package com.melreza.office;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

// 紧急提醒页：显示在锁屏之上 + 唤醒亮屏 + 保持常亮。
//   onResume 再检查：若该提醒已确认（melreza_urgent 里的 acked 记录）→ 自动关闭，避免在别处已确认后本页残留。
public class UrgentActivity extends Activity {
    /**
     * These are the extra keys that build and onResume read, so whoever starts this activity must
     * use exactly these strings.
     */
    static final String EXTRA_ID = "urg_id", EXTRA_TITLE = "urg_title", EXTRA_FROM = "urg_from",
            EXTRA_ACK = "urg_ack", EXTRA_HEAD = "urg_head";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // 锁屏亮屏显示（8.1+），否则 addFlags 兜底
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        build(getIntent());
    }

    @Override protected void onResume() { super.onResume(); // 已确认则自动退出（防残留）
        String id = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ID);
        // acked is a JSON object string whose keys are alert ids; if the JSON is malformed, the
        // exception is ignored and the screen stays open.
        try { JSONObject m = new JSONObject(getSharedPreferences(UrgentCheck.PREFS, MODE_PRIVATE).getString("acked", "{}"));
            if (id != null && m.has(id)) finish(); } catch (Exception ignore) {}
    }

    /**
     * setIntent is needed so that onResume checks the newest alert's id rather than the id of the
     * intent that first created the activity.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); build(i); }

    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    private TextView text(String s, float sp, int color, boolean bold) { TextView tv = new TextView(this); tv.setText(s == null ? "" : s); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); tv.setTextColor(color); tv.setGravity(Gravity.CENTER); if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD); return tv; }

    private void build(Intent i) {
        // String.valueOf turns a missing id extra into the text "null", and confirm then sends
        // that text.
        final String id = i == null ? "" : String.valueOf(i.getStringExtra(EXTRA_ID));
        String head = i == null ? null : i.getStringExtra(EXTRA_HEAD), ack = i == null ? null : i.getStringExtra(EXTRA_ACK);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setBackgroundColor(Color.parseColor("#0a0a0a")); root.setPadding(dp(28), dp(28), dp(28), dp(28));
        // An absent or empty header falls back to NORVA, and an absent or empty button label falls
        // back to OK.
        root.addView(text(head == null || head.length() == 0 ? "NORVA" : head, 18, Color.parseColor("#e05a5a"), true));
        TextView t = text(i == null ? "" : i.getStringExtra(EXTRA_TITLE), 26, Color.WHITE, true); t.setPadding(0, dp(18), 0, dp(10)); root.addView(t);
        root.addView(text(i == null ? "" : i.getStringExtra(EXTRA_FROM), 15, Color.parseColor("#9a9a9a"), false));
        Button btn = new Button(this); btn.setText(ack == null || ack.length() == 0 ? "OK" : ack); btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20); btn.setTextColor(Color.parseColor("#111111")); btn.setAllCaps(false);
        GradientDrawable bd = new GradientDrawable(); bd.setColor(Color.parseColor("#c9a227")); bd.setCornerRadius(dp(16)); btn.setBackground(bd);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)); p.topMargin = dp(36); btn.setLayoutParams(p);
        // The id is captured on each build, so a new intent rebinds the button to its own id.
        btn.setOnClickListener(v -> confirm(id)); root.addView(btn);
        setContentView(root);
    }

    private void confirm(String id) {
        // 交给主界面处理确认；锁屏时先请求解锁
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity receives the command in the melreza_open extra as asg-ackdo: followed by
        // the id.
        open.putExtra("melreza_open", "asg-ackdo:" + id);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // On API 26 and up with the device locked, the launch and finish wait for
        // onDismissSucceeded; no other callback is overridden, so if the unlock fails or is
        // cancelled, this screen stays open.
        if (Build.VERSION.SDK_INT >= 26 && km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() { startActivity(open); finish(); }
            });
        } else { startActivity(open); finish(); }
    }
}
