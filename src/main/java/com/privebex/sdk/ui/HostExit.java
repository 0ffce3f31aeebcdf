/*
 * Logs the reason, finishes the activity task it can reach, then kills the current process. The
 * context is used when it is an Activity, otherwise the bridge's current activity.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

/** Ends the host game: its task's activities, then its process. */
final class HostExit {

    private HostExit() {}

    static void exitNow(Context context, String reason) {
        SdkLogger.i("host exit: " + reason);
        Activity activity = context instanceof Activity
                ? (Activity) context : UiModuleBridge.currentActivity();
        // With no activity the process is still killed.
        if (activity != null) activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }
}
