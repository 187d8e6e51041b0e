package com.melreza.office;

/** Library documents pushed to and pulled from the share server. */
final class ShareDocs {
    private ShareDocs() {}
    static String pushDoc(MainActivity a, String ip, int port, String code, String name, String file) { return "fail"; }
    static String pullDoc(MainActivity a, String ip, int port, String code, String name) { return "fail"; }
}
