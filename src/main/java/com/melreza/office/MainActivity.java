/*
 * Hosts one WebView that loads a bundled HTML page and connects it to native code. onCreate sets
 * the screen mode, window chrome, WebView settings, the MainLoc, MainDocs and MainPay objects and
 * a JavaScript interface, then loads the page. After that the activity drives the page through
 * evaluateJavascript calls: CSS safe-area variables, open requests from intents, back presses and
 * certificate-install results. Status-bar color and text appearance live in static volatile fields
 * so applyChrome can reapply them on every resume. Permission and activity results are routed by
 * request code to the helper objects.
 */
package com.melreza.office;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MainActivity extends Activity {

  static final String HOME_URL = "file:///android_asset/www/index.html";

  WebView webView;
  WebView printView;
  MainLoc loc;
  MainDocs docs;
  MainPay pay;
  
  /**
   * Opaque ARGB default; written from any thread by applyBars or applyBarsSee and read on the UI
   * thread by applyChrome, hence volatile.
   */
  static volatile int barColor = 0xFFF5F5F7;
  static volatile boolean barLight = true;
  /**
   * Set in onCreate and onResume, and cleared in onDestroy only while it still points at this
   * instance, so a newer activity's reference is never wiped.
   */
  static WeakReference<MainActivity> live;
  
  CancellationSignal bioCancel;

  /**
   * The -1 sentinels make the first injectSafeInsets call always differ from the cache and reach
   * the page.
   */
  private int lastSafeTop = -1, lastSafeBottom = -1, kbInsetPx = 0, lastKbCss = -1;
  private int lastInsetTop = 0, lastInsetBottom = 0;
  /**
   * Clamps negative values to zero, converts the raw keyboard inset to CSS px, and skips the
   * script when all three values match the last ones sent.
   */
  private void injectSafeInsets(int topCss, int bottomCss) {
    int st = topCss < 0 ? 0 : topCss;
    int sb = bottomCss < 0 ? 0 : bottomCss;
    int kb = cssPx(kbInsetPx);
    if (st == lastSafeTop && sb == lastSafeBottom && kb == lastKbCss) return;
    // The cache is updated even when webView is null; onHomeLoaded resets lastSafeTop to force a
    // re-send into a freshly loaded page.
    lastSafeTop = st; lastSafeBottom = sb; lastKbCss = kb;
    if (webView == null) return;
    final String js = "(function(){try{"
      + "var r=document.documentElement;if(!r||!r.style)return;"
      + "r.style.setProperty('--safe-top','"+st+"px');"
      + "r.style.setProperty('--safe-bottom','"+sb+"px');"
      + "r.style.setProperty('--kb','"+kb+"px');"
      + "}catch(e){}})()";
    // Posted to the view's thread, and webView is rechecked because onRendererGone can null it
    // before the runnable runs.
    webView.post(new Runnable(){ public void run(){ if (webView != null) webView.evaluateJavascript(js, null); } });
  }

  /**
   * Stores the colors in the static fields first, then applies them with runOnUiThread, so callers
   * on other threads can use it.
   */
  void applyBars(final int color, final boolean darkText) {
    barColor = color; barLight = darkText;
    runOnUiThread(new Runnable(){ public void run(){
      applyChrome();
      if (webView != null) webView.setBackgroundColor(color);
    }});
  }

  /**
   * The status bar is made fully transparent (alpha 0), so the WebView background painted with
   * statusColor shows through behind it.
   */
  void applyBarsSee(final int statusColor, final boolean darkText) {
    barColor = 0x00000000; barLight = darkText;
    runOnUiThread(new Runnable(){ public void run(){
      applyChrome();
      if (webView != null) webView.setBackgroundColor(statusColor);
    }});
  }
  /**
   * Makes the window edge to edge with a visible status bar and a hidden navigation bar; API 30+
   * uses the insets controller, older versions use the legacy visibility flags, and any Throwable
   * is swallowed.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings("deprecation")
  private void applyChrome() {
    try {
      Window w = getWindow(); if (w == null) return;
      w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // Content draws behind the system bars, which is why bar sizes must be pushed to the page as
      // CSS variables.
      WindowCompat.setDecorFitsSystemWindows(w, false);
      if (Build.VERSION.SDK_INT >= 28) {
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);
      }

      w.setStatusBarColor(barColor);
      w.setNavigationBarColor(0);
      if (Build.VERSION.SDK_INT >= 30) {
        WindowInsetsController c = w.getInsetsController();
        if (c != null) {
          c.show(WindowInsets.Type.statusBars());
          c.hide(WindowInsets.Type.navigationBars());
          // The second argument is a mask, so only the light-status-bar bit changes and other
          // appearance bits are kept.
          c.setSystemBarsAppearance(
            barLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
      } else {
        int vis = 0;
        if (barLight) vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Edge-to-edge layout with the navigation bar hidden (sticky immersive)
        vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        w.getDecorView().setSystemUiVisibility(vis);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Raw pixel insets are stored for onHomeLoaded, then converted and sent to the page; returning
   * CONSUMED stops the insets from reaching child views.
   */
  private void bindSafeInsets() {
    final View content = findViewById(android.R.id.content);
    if (content == null) return;
    ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
      @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets sys = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        lastInsetTop = sys.top;
        lastInsetBottom = nav.bottom;
        kbInsetPx = Math.max(0, ime.bottom);
        // Top and bottom are converted to CSS px; bottom has a floor of 8.
        injectSafeInsets(cssPx(sys.top), Math.max(8, cssPx(nav.bottom)));
        return WindowInsetsCompat.CONSUMED;
      }
    });
    // Forces a first dispatch so the page gets values without waiting for a later insets change.
    ViewCompat.requestApplyInsets(content);
  }

  /**
   * Converts physical pixels to CSS px by dividing by density; for example, 132 px at density 2.75
   * gives 48. A non-positive density falls back to 1.
   */
  private int cssPx(int px) {
    float d = getResources().getDisplayMetrics().density;
    if (d <= 0) d = 1f;
    return Math.round(px / d);
  }
  @Override
  protected void onResume() {
    super.onResume();
    live = new WeakReference<>(this);
    AlarmPlayer.stopIfStale();
    // Location watching resumes only if the page asked for a watch earlier.
    if (locWantWatch && loc != null) loc.startWatch();
    applyChrome();
    if (webView != null) {
      webView.onResume();
      webView.resumeTimers();
      // Each page hook is called only if defined, so an unloaded page raises no error.
      webView.post(new Runnable(){ public void run(){ if (webView != null) webView.evaluateJavascript("window.__melrezaLeaveSplash&&window.__melrezaLeaveSplash();window.__melrezaSysTheme&&window.__melrezaSysTheme()", null); }});
    }
  }

  @Override
  protected void onPause() {
    try { if (loc != null) loc.pauseWatch(); } catch (Exception ignored) {}
    OfficeStore.flush(this);
    if (webView != null) {
      webView.onPause();
      // pauseTimers acts on every WebView in the process, so timers keep running while a print is
      // in progress.
      boolean printing = pay != null && pay.printing();
      if (!printing) webView.pauseTimers();
    }
    super.onPause();
  }

  @Override
  protected void onStop() { OfficeStore.flush(this); super.onStop(); }

  @Override
  protected void onDestroy() {
    OfficeStore.flush(this);
    try { if (loc != null) loc.stopWatch(); } catch (Exception ignored) {}
    // Clears the shared reference only if no newer instance has replaced it.
    if (live != null && live.get() == this) live = null;
    super.onDestroy();
  }
  /**
   * Screens with a smallest width of 600 dp or more may rotate freely; smaller ones, such as 411
   * dp, are locked to portrait.
   */
  private void applyScreenMode() {
    try {
      int dp = getResources().getConfiguration().smallestScreenWidthDp;
      if (dp >= 600) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
      else           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Throwable ignored) {}
  }
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyScreenMode();
  }
  /**
   * Any exception during setup is caught and shown as a long toast with a translated prefix
   * instead of crashing.
   */
  @SuppressLint({"SetJavaScriptEnabled"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      applyScreenMode();
      setContentView(R.layout.activity_main);
      applyChrome();
      ReminderReceiver.ensureChannel(this);
      AlarmPlayer.stopIfStale();
      UrgentCheck.rearm(this, 60000L);
      handleSilence(getIntent());

      webView = findViewById(R.id.webview);
      webView.setBackgroundColor(barColor);
      webView.setLayerType(View.LAYER_TYPE_NONE, null);

      WebSettings s = webView.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setDatabaseEnabled(true);
      s.setAllowFileAccess(true);
      s.setAllowContentAccess(true);
      // File pages may read other file URLs, but universal access stays off, so file URLs get no
      // cross-origin network access.
      s.setAllowFileAccessFromFileURLs(true);
      s.setAllowUniversalAccessFromFileURLs(false);
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      s.setCacheMode(WebSettings.LOAD_NO_CACHE);
      s.setLoadsImagesAutomatically(true);
      s.setSupportZoom(false);
      s.setBuiltInZoomControls(false);
      s.setDisplayZoomControls(false);
      s.setLoadWithOverviewMode(true);
      s.setUseWideViewPort(true);
      if (Build.VERSION.SDK_INT >= 26) s.setSafeBrowsingEnabled(true);

      loc = new MainLoc(this);
      docs = new MainDocs(this);
      pay = new MainPay(this);
      live = new WeakReference<>(this);
      // The bridge object is exposed to page scripts as window.MelrezaOffice.
      webView.addJavascriptInterface(new MainBridge(this), "MelrezaOffice");
      webView.setWebViewClient(new OfficeWebClient(this));
      webView.setWebChromeClient(new WebChromeClient() {
        @Override public boolean onConsoleMessage(ConsoleMessage cm) {
          // Only error-level messages are logged, and a toast appears only in debuggable builds;
          // returning true marks every message as handled.
          if (cm != null && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.w("melreza", "JS: " + cm.message() + " @" + cm.lineNumber());
            if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
              Toast.makeText(MainActivity.this, "JS: " + cm.message(), Toast.LENGTH_SHORT).show();
            }
          }
          return true;
        }
        @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb, FileChooserParams p) {
          // Any earlier chooser request is answered with null before the new callback replaces it,
          // so no request is left pending.
          if (filePathCallback != null) filePathCallback.onReceiveValue(null);
          filePathCallback = cb;
          // If DocCam.open returns false, the plain file picker is opened instead.
          boolean ok = DocCam.open(MainActivity.this, p);
          if (!ok) DocCam.openFile(MainActivity.this);
          return true;
        }
      });
      bindSafeInsets();
      webView.loadUrl(HOME_URL);
    } catch (Exception e) {
      Toast.makeText(this, Tr.s(this,"startErr") + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  ValueCallback<Uri[]> filePathCallback;

  @Override
  public void onBackPressed() {
    if (webView == null) { super.onBackPressed(); return; }
    webView.evaluateJavascript(
      "(function(){try{if(window.__melrezaBack&&window.__melrezaBack())return '1';}catch(e){}return '0';})()",
      new ValueCallback<String>() {
        @Override public void onReceiveValue(String v) {
          if (v == null || !v.contains("1")) MainActivity.super.onBackPressed();
        }
      });
  }

  static final int FILE_CHOOSER_REQUEST = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == FILE_CHOOSER_REQUEST) {
      if (filePathCallback != null) {
        // The callback is cleared after delivery so the next chooser starts fresh.
        filePathCallback.onReceiveValue(DocCam.take(resultCode, data));
        filePathCallback = null;
      }
    } else if (requestCode == CERT_INSTALL_REQUEST) {
      // The boolean is concatenated as a literal true or false into the script call.
      final boolean ok = (resultCode == RESULT_OK);
      if (webView != null) webView.evaluateJavascript(
        "(function(){try{window.__certInstalled&&window.__certInstalled("+ok+");}catch(e){}})()", null);
    }
  }
  volatile boolean trusted;

  static final int CERT_INSTALL_REQUEST = 12;

  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent makes later getIntent calls, such as the one in onHomeLoaded, see this newest
    // intent.
    super.onNewIntent(intent); setIntent(intent);
    handleSilence(intent);
    handleOpenPage(intent);
  }
  /**
   * The extra is removed and the intent re-set so later reads do not repeat it; launches from the
   * recents history replay old extras and are ignored.
   */
  void handleSilence(Intent intent) {
    if (intent == null) return;
    String id = intent.getStringExtra("melreza_silence");
    if (id == null || id.length() == 0) return;
    intent.removeExtra("melreza_silence");
    setIntent(intent);
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
    ReminderReceiver.silence(this, id);
  }

  String pendingExportName, pendingExportText, pendingExportMime;
  String pendingLocId = "";

  // Drops a WebView whose renderer died; recreates the activity if it was the main one.
  void onRendererGone(WebView view) {
    try {
      if (view == webView) {
        trusted = false;
        OfficeStore.flush(this);
        // The dead view is detached from its parent before destroy so the layout no longer holds
        // it.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        webView = null;
      } else if (view == printView) {
        printView = null;
      } else {
        return;
      }
      view.destroy();
    } catch (Exception ignored) {}
    // Only when the main view is gone does the activity recreate; losing printView alone leaves it
    // running.
    if (webView == null) recreate();
  }

  /**
   * Resetting lastSafeTop defeats the unchanged-value check so the new page gets current insets;
   * after 1200 ms, if #app lacks data-ok, __melrezaForceLogin is called and the returned string is
   * discarded.
   */
  void onHomeLoaded(WebView view) {
    lastSafeTop = -1;
    injectSafeInsets(cssPx(lastInsetTop), Math.max(8, cssPx(lastInsetBottom)));
    handleOpenPage(getIntent());
    view.postDelayed(new Runnable(){
      @Override public void run(){
        if (webView == null) return;
        webView.evaluateJavascript(
          "(function(){try{var a=document.getElementById('app');if(a&&!a.getAttribute('data-ok')){if(window.__melrezaForceLogin)window.__melrezaForceLogin();return 'stuck';}return 'ok';}catch(e){return String(e);}})()",
          null);
      }
    }, 1200);
  }
  /**
   * Waits 300 ms after the request so the page can settle, then delivers the page name to it.
   */
  void handleOpenPage(Intent intent) {
    if (intent == null || webView == null) return;
    final String page = intent.getStringExtra("melreza_open");
    if (page == null || page.length() == 0) return;
    webView.postDelayed(new Runnable(){
      @Override public void run(){
        if (webView == null) return;
        // JSONObject.quote produces a valid JS string literal, for example a"b becomes "a\"b", so
        // the value cannot break out of the script.
        final String q = JSONObject.quote(page);
        // The value is stored first so the page can pick it up even if __melrezaOpen is not defined
        // yet.
        webView.evaluateJavascript("window.__melrezaPendingOpen="+q, null);
        webView.evaluateJavascript("window.__melrezaOpen&&window.__melrezaOpen("+q+")", null);
      }
    }, 300);
  }
  /**
   * Routed by request code; the write case reuses the export fields saved before the request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == VOICE_PERM_REQUEST) {
      boolean ok = grantResults != null && grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      MainVoice.onPerm(this, ok);
    } else if (requestCode == WRITE_PERM_REQUEST) {
      pay.writeExportFile(pendingExportName, pendingExportText, pendingExportMime);
    } else if (requestCode == LOC_PERM_REQUEST) {
      if (grantResults != null && grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // A granted location permission restarts either the continuous watch or the one-shot
        // request for pendingLocId, depending on locWantWatch.
        if (locWantWatch) loc.startWatch();
        else loc.startLoc(pendingLocId, loc.freshReq);
      } else {
        loc.locResult(pendingLocId, loc.locErr("denied"));
      }
    }
  }

  LocationListener locListener;
  boolean locWantWatch;
  static final int LOC_PERM_REQUEST = 11;
  /**
   * Bound to the main looper, so anything posted to it, such as locTimeout, runs on the UI thread.
   */
  final Handler locHandler = new Handler(Looper.getMainLooper());
  Runnable locTimeout;

  /**
   * The request codes 1, 6, 8, 11, 12 and 13 are distinct, so each result reaches exactly one
   * branch.
   */
  static final int NOTIFY_PERM_REQUEST = 8;

  static final int WRITE_PERM_REQUEST = 6;
  static final int VOICE_PERM_REQUEST = 13;
}
