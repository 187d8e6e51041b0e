/*
 * Sends GET and POST requests with the given headers over HttpURLConnection and returns the reply
 * body as UTF-8 text. Both public calls go through request, which never throws. Unreachable
 * servers, timeouts and missing bodies all give "", and an error status still yields the server's
 * body.
 */
package com.melreza.office;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** HTTPS calls to the share server. */
final class ShareNet {
    private ShareNet() {}

    /** URL-encodes s as UTF-8 for a query value; null gives "". */
    static String enc(String s) {
        if (s == null) return "";
        // URLEncoder writes a space as "+" and "&" as "%26", so "a b&c" becomes "a+b%26c".
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return ""; }
    }

    static String httpGet(String url, Map<String, String> headers) {
        // A null body means no request body and no Content-Type header are sent.
        return request("GET", url, null, headers);
    }

    /** Posts body as JSON; a null body is posted empty. */
    static String httpPost(String url, String body, Map<String, String> headers) {
        return request("POST", url, body == null ? "" : body, headers);
    }

    /**
     * Returns the reply body, the body of an error status too (callers read its "error"), and ""
     * when the server can't be reached.
     */
    private static String request(String method, String url, String body, Map<String, String> headers) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and thirty for each read; either timeout ends in the catch
            // and returns "".
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            c.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Entries with a null name or value are skipped rather than sent.
                    if (h.getKey() != null && h.getValue() != null) c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body != null) {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Not streamed: the JDK's connection throws on a streamed POST answered 401
                // instead of handing over the reply.
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                try { out.write(b); } finally { out.close(); }
            }
            int sc = c.getResponseCode();
            // Statuses of 400 and up are read from the error stream; either stream may be null,
            // which returns "".
            InputStream in = sc >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return "";
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                // 16 << 10 is a 16,384-byte buffer; the loop ends when read returns -1 at the end
                // of the stream.
                byte[] buf = new byte[16 << 10];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            } finally {
                in.close();
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Callers therefore can't tell a failed connection from an empty reply.
            return "";
        } finally {
            // The connection is released on every path, including early returns and exceptions.
            if (c != null) c.disconnect();
        }
    }
}
