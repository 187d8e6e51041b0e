/*
 * Moves library documents between the local store and the share server as JSON. pushDoc reads the
 * doc as a data URL, splits it into mime type and base64 payload, and posts it with the stored
 * member's headers. pullDoc fetches the server's reply and hands its mime and data back to the
 * library under the requested name. Any failure, whether thrown or reported by the server, becomes
 * "fail".
 */
package com.melreza.office;

import org.json.JSONObject;

/** Library documents pushed to and pulled from the share server. */
final class ShareDocs {
    private ShareDocs() {}

    /** Sends the library doc `file` to the company's share under name; "ok" or "fail". */
    static String pushDoc(MainActivity a, String ip, int port, String code, String name, String file) {
        try {
            String url = MainDocs.shareUrl(ip, port, "/doc/push?code=" + ShareNet.enc(code) + "&name=" + ShareNet.enc(name));
            // readDocFile gives "data:<mime>;base64,<data>", or "" for a missing doc.
            String data = a.docs.readDocFile(file);
            int comma = data.indexOf(',');
            if (url.length() == 0 || !data.startsWith("data:") || comma < 0) return "fail";
            // For "data:text/plain;base64,<data>", head is "text/plain;base64"; cutting the seven
            // characters of ";base64" leaves the mime "text/plain".
            String head = data.substring(5, comma);
            JSONObject j = new JSONObject();
            j.put("name", name == null ? "" : name);
            j.put("mime", head.endsWith(";base64") ? head.substring(0, head.length() - 7) : head);
            j.put("data", data.substring(comma + 1));
            String r = ShareNet.httpPost(url, j.toString(), ShareAuth.member(a, null));
            // Only a reply whose JSON has ok set to true counts; anything else comes back as
            // "fail".
            return UrgentCheck.obj(r).optBoolean("ok", false) ? "ok" : "fail";
        } catch (Exception e) {
            return "fail";
        }
    }

    /** Fetches the shared doc name into the library under the same id, with its type; "ok" or "fail". */
    static String pullDoc(MainActivity a, String ip, int port, String code, String name) {
        try {
            String url = MainDocs.shareUrl(ip, port, "/doc/pull?code=" + ShareNet.enc(code) + "&name=" + ShareNet.enc(name));
            if (url.length() == 0) return "fail";
            JSONObject r = UrgentCheck.obj(ShareNet.httpGet(url, ShareAuth.member(a, null)));
            String data = r.optString("data", "");
            if (!r.optBoolean("ok", false) || data.length() == 0) return "fail";
            // The result is whatever writeDocFile returns for the name, mime and base64 data.
            return a.docs.writeDocFile(name, r.optString("mime", ""), data);
        } catch (Exception e) {
            return "fail";
        }
    }
}
