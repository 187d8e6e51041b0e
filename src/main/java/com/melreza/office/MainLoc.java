package com.melreza.office;

import java.util.concurrent.ConcurrentHashMap;

/** Results to the page, location, geocoding, notification permission and biometrics. */
final class MainLoc {
    static final ConcurrentHashMap<String, String> BIG = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Long> BIG_AT = new ConcurrentHashMap<>();
    final MainActivity activity;
    volatile boolean freshReq;

    MainLoc(MainActivity activity) { this.activity = activity; }

    void deliverHttp(String id, String body) {}
    void startLoc(String id, boolean fresh) {}
    String locErr(String kind) { return ""; }
    void locResult(String id, String json) {}
    void startWatch() {}
    void pauseWatch() {}
    void stopWatch() {}
    void geocode(String query, String reqId) {}
    void askNotifyPermission() {}
    void startBiometric(String reqId) {}
    void startBiometric(String reqId, String reason, boolean credential) {}
}
