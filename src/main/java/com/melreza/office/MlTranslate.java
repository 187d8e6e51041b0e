/*
 * Runs offline text translation between three supported languages on one background thread and
 * hands a JSON body back to the activity under the caller's request id. start queues work on a
 * shared single-thread executor, so requests run one at a time in arrival order, and any thrown
 * error becomes a "fail" body. work checks the languages and Play services, then checks whether
 * both language models are on the device. If not, it downloads them, subject to the
 * metered-network rule, after a page notification from note. It then translates line by line and
 * closes the translator whether it succeeds or fails. err builds the failure bodies used here and
 * by OcrDoc.
 */
package com.melreza.office;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class MlTranslate {
    /**
     * With a single worker, translations and model downloads never overlap, and a long download
     * delays every later request.
     */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();
    /**
     * Longer input is cut to its first 20000 chars rather than rejected.
     */
    private static final int MAX_CHARS = 20000;

    private MlTranslate() {}

    static void start(final MainActivity activity, final String id,
                      final String source, final String target,
                      final String text, final String network) {
        ONE.execute(new Runnable() {
            @Override public void run() {
                String body;
                try {
                    // Only the exact string "cell" allows a cellular download; null or any other
                    // value means Wi-Fi only.
                    body = work(activity, id, source, target, text, "cell".equals(network));
                } catch (Throwable t) {
                    body = err("fail");
                }
                // Runs on the worker thread for both success and failure, so each start call sends
                // a reply for its id.
                activity.loc.deliverHttp(id, body);
            }
        });
    }

    /**
     * Returns the code only for "zh", "es" or "en" (case-sensitive), and null for anything else
     * including null, which work reports as bad_lang.
     */
    static String lang(String value) {
        if ("zh".equals(value)) return "zh";
        if ("es".equals(value)) return "es";
        if ("en".equals(value)) return "en";
        return null;
    }

    /**
     * Play services presence is tested by looking up its package name; a missing package yields
     * no_gms in work.
     */
    static boolean hasGms(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns false only when a ConnectivityManager exists and reports the active network
     * unmetered; a null manager or any exception counts as metered.
     */
    static boolean metered(Context context) {
        try {
            ConnectivityManager m = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (m != null && !m.isActiveNetworkMetered()) return false;
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * For example, err("need_wifi") gives {"ok":false,"error":"need_wifi"}; if JSON building
     * throws, the result is an empty string.
     */
    static String err(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", code).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * English is reported as present without querying the manager; other codes block up to 20
     * seconds, and a timeout throws, which start turns into fail.
     */
    private static boolean have(RemoteModelManager manager, String code) throws Exception {
        if ("en".equals(code)) return true;
        return Tasks.await(
            manager.isModelDownloaded(new TranslateRemoteModel.Builder(code).build()),
            20L, TimeUnit.SECONDS);
    }

    private static String work(MainActivity activity, String id, String source, String target,
                               String text, boolean allowCellular) throws Exception {
        String from = lang(source);
        String to = lang(target);
        // Same-language pairs are rejected too, e.g. "en" to "en" gives bad_lang.
        if (from == null || to == null || from.equals(to)) return err("bad_lang");
        if (!hasGms(activity)) return err("no_gms");
        if (text == null) text = "";
        if (text.length() > MAX_CHARS) text = text.substring(0, MAX_CHARS);
        Translator translator = Translation.getClient(
            new TranslatorOptions.Builder()
                .setSourceLanguage(from).setTargetLanguage(to).build());
        try {
            RemoteModelManager manager = RemoteModelManager.getInstance();
            // Short-circuits: if the source model is missing, the target is not checked.
            if (!have(manager, from) || !have(manager, to)) {
                // Without cellular permission on a metered network, it returns need_wifi before
                // note fires or any download starts.
                if (!allowCellular && metered(activity)) return err("need_wifi");
                note(activity, id);
                DownloadConditions.Builder b = new DownloadConditions.Builder();
                // When cellular is not allowed, the download conditions also require Wi-Fi.
                if (!allowCellular) b.requireWifi();
                try {
                    // A failure or the 10-minute timeout maps to the "download" error.
                    Tasks.await(translator.downloadModelIfNeeded(b.build()), 10, TimeUnit.MINUTES);
                } catch (Exception e) {
                    return err("download");
                }
            }
            StringBuilder out = new StringBuilder();
            // Limit -1 keeps trailing empty strings, so "a\n\n" splits into ["a","",""] and is
            // rejoined with the same two newlines.
            String[] lines = text.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) out.append('\n');
                String line = lines[i];
                // Blank or whitespace-only lines are copied unchanged without a translate call;
                // each other line gets its own call with a 60-second limit.
                if (line.trim().length() == 0) {
                    out.append(line);
                } else {
                    out.append(Tasks.await(translator.translate(line), 60, TimeUnit.SECONDS));
                }
            }
            return new JSONObject().put("ok", true).put("text", out.toString()).toString();
        } finally {
            // In finally, so the need_wifi and download returns and any exception also close the
            // translator.
            try { translator.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Posts to the WebView because evaluateJavascript runs on its thread; the && guard makes the
     * script do nothing if the page has not defined the hook, and JSONObject.quote turns the id
     * into a JS string literal.
     */
    private static void note(MainActivity activity, String id) {
        final WebView view = activity.webView;
        if (view == null) return;
        final String js = "window.__melrezaTrNote&&window.__melrezaTrNote("
            + JSONObject.quote(id) + ",\"download\")";
        view.post(new Runnable() {
            @Override public void run() { view.evaluateJavascript(js, null); }
        });
    }
}
