/*
 * A single instance mounts one PriveBexSdkUiRoot on the current activity and forwards delegate
 * calls to it; install must run first to register it with the bridge and the SDK. Error and hide
 * calls that arrive while no root exists are dropped. Connectivity payloads are still kept in a
 * static field.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Toast;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.UiModuleBridge;

/** The built-in UI: the bootstrap error panel and retry overlay over the attached activity. */
public final class PriveBexSdkUi implements PriveBexSdkUiDelegate, UiModuleBridge.UiModule {

    private static final PriveBexSdkUi INSTANCE = new PriveBexSdkUi();
    /**
     * Starts as "{}", persists across remounts and stays readable through latestConnectivityStatus
     * even while no root exists.
     */
    private static volatile String latestConnectivity = "{}";
    private PriveBexSdkUiRoot root;

    private PriveBexSdkUi() {}

    /** Called reflectively by the Unity bridge's installBuiltinUi. */
    public static void install() {
        UiModuleBridge.install(INSTANCE);
        PriveBexSdk.setUiDelegate(INSTANCE);
    }

    static String latestConnectivityStatus() {
        return latestConnectivity;
    }

    @Override public void onActivity(Activity activityOrNull) {
        // The bridge's current activity is read when this runs, so a late posted call
        // cannot mount the root on an activity that has since been replaced.
        Runnable mount = () -> mount(UiModuleBridge.currentActivity());
        // On the main thread the mount runs at once; from other threads it is posted, since
        // Android views must be changed on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) mount.run();
        else MainThreadExecutor.post(mount);
    }

    private void mount(Activity activity) {
        // Already mounted on this activity: nothing changes, so the current panel state is kept.
        if (root != null && root.getContext() == activity && root.getParent() != null) return;
        // A root left on an old activity is detached before a new one is built.
        if (root != null && root.getParent() != null) ((ViewGroup) root.getParent()).removeView(root);
        root = null;
        // A null activity only unmounts.
        if (activity == null) return;
        root = new PriveBexSdkUiRoot(activity);
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override public void onConnectivityChanged(String payloadJson) {
        latestConnectivity = payloadJson;
        // With no root the payload is only stored.
        if (root != null) root.panel.onConnectivityChanged(payloadJson);
    }

    @Override public void showBootstrapError(String payloadJson) {
        if (root == null) return;
        // The overlay is hidden first so the error panel replaces the spinner. The root's
        // visibility is then recomputed; without that step the root could stay GONE and hide the
        // panel.
        root.loadingOverlay().hide();
        root.panel.show(payloadJson);
        root.updateAuroraVisibility();
    }

    @Override public void hideBootstrapUi() {
        if (root == null) return;
        root.loadingOverlay().hide();
        root.panel.hide();
        root.updateAuroraVisibility();
    }

    @Override public void showTip(String tip) {
        Activity activity = UiModuleBridge.currentActivity();
        // With no current activity the tip is dropped without notice.
        if (activity != null) Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
    }
}
