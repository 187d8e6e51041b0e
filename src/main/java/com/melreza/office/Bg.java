/*
 * Holds the app-wide executors and a main-thread Handler, each created once when the class loads:
 * a cached pool, a two-thread pool, and three single-thread executors that each run their tasks in
 * order.
 */
package com.melreza.office;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享后台线程池与主线程 Handler。
 */
final class Bg {
    static final ExecutorService NET = Executors.newCachedThreadPool();
    static final ExecutorService DOCS = Executors.newFixedThreadPool(2);
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /** 单线程串行执行。 */
    static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    /** 自更新下载/校验。 */
    static final ExecutorService UPDATE = Executors.newSingleThreadExecutor();

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Bg() {
    }
}
