package com.melreza.office;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The member's phone and key for the share server. */
final class ShareAuth {
    private ShareAuth() {}
    static void load(Context ctx) {}
    static void set(Context ctx, String phone, String key) {}
    static Map<String, String> member(Context ctx, String phone) { return new HashMap<>(); }
    static Map<String, String> phoneOnly(String phone) { return new HashMap<>(); }
}
