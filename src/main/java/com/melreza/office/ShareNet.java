package com.melreza.office;

import java.util.Map;

/** HTTPS calls to the share server. */
final class ShareNet {
    private ShareNet() {}
    static String enc(String s) { return s == null ? "" : s; }
    static String httpGet(String url, Map<String, String> headers) { return ""; }
    static String httpPost(String url, String body, Map<String, String> headers) { return ""; }
}
