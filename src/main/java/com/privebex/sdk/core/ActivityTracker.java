package com.privebex.sdk.core;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The host's current activity, held weakly so the SDK never keeps it alive. */
public final class ActivityTracker {

    private volatile WeakReference<Activity> current = new WeakReference<>(null);

    public void attach(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /** Detaching another activity than the current one changes nothing. */
    public void detach(Activity activity) {
        if (current.get() == activity) current = new WeakReference<>(null);
    }

    public Activity current() {
        return current.get();
    }
}
