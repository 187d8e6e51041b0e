/*
 * Hosts the app's pages from the asset folder and limits what the WebView may load. File requests
 * pass only for that folder and the docs directory; any other file path gets an empty 403 reply.
 * Only asset-folder URLs navigate inside the WebView. Web, mail and phone links open in an outside
 * app, and any other link is dropped. Each page start, history update and finish recomputes
 * activity.trusted from the URL.
 */
package com.melreza.office;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Locale;

final class OfficeWebClient extends WebViewClient {

    static final String ASSET_PREFIX = "file:///android_asset/www/";

    private final MainActivity activity;

    OfficeWebClient(MainActivity a) {
        activity = a;
    }

    static boolean isOwn(String url) {
        if (url == null || !url.startsWith(ASSET_PREFIX)) return false;
        String l = url.toLowerCase(Locale.US);
        return l.indexOf("..") < 0 && l.indexOf("%2e") < 0 && l.indexOf('\\') < 0;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest req) {
        // Returning null lets the WebView load the request itself, so every non-file scheme passes
        // untouched.
        Uri u = req == null ? null : req.getUrl();
        if (u == null || !"file".equalsIgnoreCase(u.getScheme())) {
            return null;
        }
        String p = u.getPath();
        if (p == null || p.indexOf("..") >= 0) {
            // The initializer block sets status 403 on the empty body; if that call throws, the
            // exception is swallowed and the empty body is still returned.
            return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0])) {{
                    try { setStatusCodeAndReasonPhrase(403, "Forbidden"); } catch (Exception ig) {} }};
        }
        if (p.startsWith("/android_asset/www/")) return null;
        try {
            // If resolving the docs directory throws, the check falls through to the 403 reply.
            if (p.startsWith(activity.docs.docsDir().getAbsolutePath() + "/")) return null;
        } catch (Exception ig) {}
        return new WebResourceResponse("text/plain", "utf-8",
            new ByteArrayInputStream(new byte[0])) {{
                try { setStatusCodeAndReasonPhrase(403, "Forbidden"); } catch (Exception ig) {} }};
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
        Log.w("melreza", "renderer gone, crash=" + (d != null && d.didCrash()));
        activity.onRendererGone(view);
        // Returning true tells the WebView the lost renderer was handled, so the app process is
        // not killed.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        if (req == null || req.getUrl() == null) return true;
        // Subframes never reach route(), so they open no outside app; they load only when isOwn()
        // accepts them.
        if (!req.isForMainFrame()) return !isOwn(req.getUrl().toString());
        return route(req.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return route(url);
    }

    /**
     * Returns false only for asset-folder URLs. Every other URL, null included, cancels the load,
     * after http, https, mailto and tel links are handed to ACTION_VIEW in a new task. A start
     * failure, such as no matching app, is ignored.
     */
    private boolean route(String url) {
        if (isOwn(url)) return false;
        if (url != null) {
            String l = url.trim().toLowerCase(Locale.US);
            if (!(l.startsWith("http://") || l.startsWith("https://")
                    || l.startsWith("mailto:") || l.startsWith("tel:"))) {
                return true;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            } catch (Exception ig) {}
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        activity.trusted = isOwn(url);
        super.onPageStarted(view, url, icon);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        activity.trusted = isOwn(url);
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.trusted = isOwn(url);
        if (activity.trusted) activity.onHomeLoaded(view);
    }

    @Override
    public void onReceivedError(WebView view, int code, String desc, String failUrl) {
        Log.w("melreza", "page error " + code + " " + desc + " " + failUrl);
    }
}
