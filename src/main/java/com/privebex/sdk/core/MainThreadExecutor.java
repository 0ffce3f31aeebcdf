package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** post runs on the main looper; io runs on one shared background thread, in order. */
public final class MainThreadExecutor {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "privebex-io");
        t.setDaemon(true);
        return t;
    });

    private MainThreadExecutor() {}

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void io(Runnable runnable) {
        IO.execute(runnable);
    }
}
