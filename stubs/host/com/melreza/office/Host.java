/* Host stand-in (Robolectric): runs MainActivity as a phone would, plays the page's part through
 * the MelrezaOffice bridge, and lets background and main-thread work come to rest. */
package com.melreza.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Host {
    final ActivityController<MainActivity> controller;
    /** The running activity; a new one after the activity was rebuilt (see rebuilt()). */
    MainActivity activity;

    private Host(ActivityController<MainActivity> c) { controller = c; activity = c.get(); }

    /** Google Play services on the phone, MainActivity started, the home page reported loaded. */
    static Host start(Intent intent) {
        freshProcess();
        // as on a phone, bytes that are no image decode to null
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        Application app = RuntimeEnvironment.getApplication();
        // A bare PackageInfo with just the package name is installed, with none of the version or
        // signatures the real Play services package has.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Host h = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup());
        h.pageLoaded(MainActivity.HOME_URL);
        return h;
    }

    /**
     * Robolectric keeps one class loader across tests while each test has fresh app files, so the
     * statics that mirror those files are reset as a new app process would start with them: the
     * store's view of the disk, and FileProvider's cached roots.
     */
    static void freshProcess() {
        // Only these OfficeStore statics and FileProvider's root cache are reset; a real new
        // process starts every class's statics afresh, so any other static state carries over from
        // test to test here.
        ReflectionHelpers.setStaticField(OfficeStore.class, "diskUsers", -1);
        ReflectionHelpers.setStaticField(OfficeStore.class, "diskOk", false);
        ReflectionHelpers.setStaticField(OfficeStore.class, "pending", null);
        ReflectionHelpers.setStaticField(OfficeStore.class, "dailyDone", "");
        ReflectionHelpers.setStaticField(OfficeStore.class, "lastFailed", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static Host start() { return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)); }

    WebView webView() { return activity.webView; }

    /** After the activity was recreated (a lost renderer): follows the new one, its home page loaded. */
    void rebuilt() {
        activity = controller.get();
        pageLoaded(MainActivity.HOME_URL);
    }

    /** What the page's {@code <input type=file>} asks the chooser for: any image, with or without capture. */
    static WebChromeClient.FileChooserParams chooser(boolean capture) {
        // createIntent gives null here, where a phone's FileChooserParams builds an
        // ACTION_GET_CONTENT intent for the accepted types.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The WebView reports url as loaded, as its client would after a real load. */
    void pageLoaded(String url) {
        WebView w = activity.webView;
        // Both callbacks run at once with no load behind them; a phone's WebView calls them as a
        // real navigation starts and ends.
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        settle();
    }

    Object bridge() { return shadowOf(activity.webView).getJavascriptInterface("MelrezaOffice"); }

    /** Calls a bridge method by name from the page's JavaScript thread; returns its result. */
    Object call(String name, Object... args) {
        Object bridge = bridge();
        Method m = null;
        // Any public method with that name and argument count can be called, including ones a
        // phone's WebView would hide because they lack @JavascriptInterface.
        for (Method c : bridge.getClass().getMethods()) {
            if (c.getName().equals(name) && c.getParameterCount() == args.length) m = c;
        }
        if (m == null) throw new IllegalArgumentException("no bridge method " + name + "/" + args.length);
        Object[] conv = new Object[args.length];
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) conv[i] = convert(args[i], types[i]);
        final Method fm = m;
        final Object[] out = new Object[1];
        final Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try { out[0] = fm.invoke(bridge, conv); } catch (Throwable e) { err[0] = e; }
        }, "JavaBridge");
        t.start();
        // A bridge call may hand work to the UI thread; keep it running while the call lasts.
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            try { t.join(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        if (err[0] != null) throw new RuntimeException(err[0]);
        settle();
        return out[0];
    }

    /** Calls a bridge method from a JSON array line: ["name", arg1, ...]. */
    Object call(JSONArray line) {
        Object[] args = new Object[line.length() - 1];
        for (int i = 1; i < line.length(); i++) args[i - 1] = line.isNull(i) ? null : line.opt(i);
        return call(line.optString(0), args);
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) return null;
        if (type == String.class) return String.valueOf(v);
        if (type == int.class) return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v));
        if (type == long.class) return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v));
        if (type == boolean.class) return v instanceof Boolean ? v : Boolean.parseBoolean(String.valueOf(v));
        return v;
    }

    /** Lets background pools and the main thread come to rest (delayed main tasks up to 2 s ahead). */
    static void settle() {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            for (ThreadPoolExecutor ex : pools()) busy |= drain(ex);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && quiet()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // A worker that has just taken a task from its queue shows neither active nor queued
                // until it runs it: give it a moment before taking the pools as quiet.
                try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
                if (quiet()) return;
            }
        }
    }

    private static boolean quiet() {
        for (ThreadPoolExecutor t : pools()) if (working(t)) return false;
        return true;
    }

    /**
     * A cached pool hands a task straight to an idle worker, which counts as active only once it
     * runs: the task would be missed in between. Its idle workers end at once here, so any worker
     * beyond the core ones holds a task.
     */
    private static boolean working(ThreadPoolExecutor t) {
        if (t.getCorePoolSize() == 0) t.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
        return t.getActiveCount() > 0 || !t.getQueue().isEmpty() || t.getPoolSize() > t.getCorePoolSize();
    }

    /** Waits for the work queued on one pool; true when there was any. */
    private static boolean drain(ThreadPoolExecutor t) {
        boolean busy = false;
        for (int i = 0; i < 6000 && working(t); i++) {
            busy = true;
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return busy;
    }

    /** The app's pools; they are final fields, so they are looked up once. */
    private static List<ThreadPoolExecutor> pools;

    private static List<ThreadPoolExecutor> pools() {
        if (pools != null) return pools;
        List<ThreadPoolExecutor> out = new ArrayList<>();
        for (ExecutorService ex : new ExecutorService[]{Bg.NET, Bg.DOCS, Bg.WORK, Bg.SERIAL, Bg.UPDATE}) out.add(unwrap(ex));
        for (Class<?> c : new Class<?>[]{OcrDoc.class, IdOcr.class, MlTranslate.class, GmsBarcodeScanning.class})
            out.add(unwrap(ReflectionHelpers.getStaticField(c, "ONE")));
        out.add(unwrap(ReflectionHelpers.getStaticField(OfficeStore.class, "WRITER")));
        return pools = out;
    }

    /** A single-thread executor is a wrapper around a ThreadPoolExecutor held in its field e. */
    private static ThreadPoolExecutor unwrap(Object ex) {
        for (Class<?> c = ex.getClass(); !(ex instanceof ThreadPoolExecutor) && c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField("e"); f.setAccessible(true); return (ThreadPoolExecutor) f.get(ex); }
            catch (NoSuchFieldException e) { continue; }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
        return (ThreadPoolExecutor) ex;
    }

    /** The scripts the app evaluated in the page since the last take. */
    static List<String> scripts() { return RecordingWebView.take(); }
}
