/*
 * Static holder for the latest host activity, held weakly, and for an installed UiModule, which is
 * told the current activity when installed and on each attach or detach. One shared listener
 * forwards ConnectivityChanged events to the module, and bootstrap retry and exit requests pass
 * straight to the PriveBexSdk facade.
 */
package com.privebex.sdk.core;

import android.app.Activity;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkListener;

import java.lang.ref.WeakReference;

/** Joins the optional UI module to the SDK without the core importing the ui package. */
public final class UiModuleBridge {

    public interface UiModule {
        void onActivity(Activity activityOrNull);

        void onConnectivityChanged(String payloadJson);
    }

    /**
     * A weak reference keeps this static field from holding a finished activity alive.
     */
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);
    private static volatile UiModule module;
    /**
     * A single static instance lets the dispatcher's addIfAbsent recognise it on later calls.
     */
    private static final PriveBexSdkListener CONNECTIVITY_LISTENER = new PriveBexSdkListener() {
        @Override public void onEvent(String name, String json) {
            // module is read once into a local because it can be replaced at any time by install.
            UiModule m = module;
            if (m != null && "ConnectivityChanged".equals(name)) m.onConnectivityChanged(json);
        }
    };

    private UiModuleBridge() {}

    public static void install(UiModule uiModule) {
        module = uiModule;
        // The module is told the current activity right away, possibly null, so install can come
        // before or after onActivityAttached.
        uiModule.onActivity(activity.get());
    }

    public static void onActivityAttached(Activity a) {
        activity = new WeakReference<>(a);
        UiModule m = module;
        if (m != null) m.onActivity(a);
    }

    public static void onActivityDetached(Activity a) {
        // The reference comparison means detaching an activity other than the current one leaves
        // the state alone.
        if (activity.get() != a) return;
        activity = new WeakReference<>(null);
        UiModule m = module;
        if (m != null) m.onActivity(null);
    }

    public static Activity currentActivity() {
        return activity.get();
    }

    /** The dispatcher ignores a listener that is already added, so repeating this is a no-op. */
    public static void ensureConnectivityUiListener() {
        PriveBexSdk.addListener(CONNECTIVITY_LISTENER);
    }

    public static void sdkRetryBootstrap() {
        PriveBexSdk.retryBootstrap();
    }

    public static void sdkRequestBootstrapExit(String scope) {
        PriveBexSdk.requestBootstrapExit(scope);
    }
}
