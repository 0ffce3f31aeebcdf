/*
 * Lets Unity script code drive PriveBexSdk through one bridge object. Unity registers an event
 * listener, then initialize stores the activity, adds an SDK listener that relays each named event
 * with its JSON payload, starts the SDK with the application context and config JSON, and attaches
 * the activity. Most other methods pass straight through to static SDK calls. The activity kept by
 * initialize is re-attached after the optional UI install and on each resume.
 */
package com.privebex.sdk.unity;

import android.app.Activity;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.SnapshotProvider;

/**
 * Forwards Unity calls to PriveBexSdk. The lifecycle hooks do nothing until initialize has stored an
 * activity.
 */
public final class PriveBexSdkUnityBridge {
  /**
   * Set only by initialize and null before it, which is why installBuiltinUi and the lifecycle
   * hooks check it.
   */
  private Activity activity;
  /**
   * Read when each SDK event arrives, so Unity may attach or replace it before or after
   * initialize; events arriving while it is null are dropped.
   */
  private UnityEventListener eventListener;
  private UnitySnapshotProvider snapshotProvider;

  public interface UnityEventListener {
    void onUnityEvent(String name, String json);
  }

  public interface UnitySnapshotProvider {
    String buildSnapshot();
    void applySnapshot(String json);
  }

  public void attachUnity(UnityEventListener eventListener) {
    this.eventListener = eventListener;
  }

  public void initialize(Activity activity, String configJson) {
    if (activity == null) {
      throw new IllegalArgumentException("Unity currentActivity is unavailable");
    }
    this.activity = activity;
    // The listener reads the eventListener field at event time instead of capturing a value, so a
    // later attachUnity call still takes effect.
    PriveBexSdk.addListener(new PriveBexSdkListener() {
      @Override public void onEvent(String name, String json) {
        if (eventListener != null) eventListener.onUnityEvent(name, json);
      }
    });
    PriveBexSdk.init(activity.getApplicationContext(), configJson);
    PriveBexSdk.attachActivity(activity);
  }

  public boolean installBuiltinUi() {
    try {
      // The UI module is optional; load it reflectively so the bridge works without it.
      Class<?> uiModule = Class.forName("com.privebex.sdk.ui.PriveBexSdkUi");
      // install is called as a static no-argument method, so invoke gets a null target; a missing
      // class or method, or any failure inside install, makes this return false.
      uiModule.getMethod("install").invoke(null);
      // Attach again so the newly installed UI sees the current activity.
      if (activity != null) PriveBexSdk.attachActivity(activity);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  public void bootstrap() { PriveBexSdk.bootstrap(); }
  public void loginInteractive() { PriveBexSdk.loginInteractive(); }
  public void acceptLegalDocuments() { PriveBexSdk.acceptLegalDocuments(); }
  public boolean isSignedIn() { return PriveBexSdk.isSignedIn(); }
  public String getUserId() { return PriveBexSdk.getUserId(); }
  public String getDisplayName() { return PriveBexSdk.getDisplayName(); }
  public void startPurchase(String productId) { PriveBexSdk.startPurchase(productId); }
  public boolean canUsePayments() { return PriveBexSdk.canUsePayments(); }
  public String getLocalizedProductPrice(String productId) { return PriveBexSdk.getLocalizedProductPrice(productId); }
  public void finishPurchase(String productId, boolean success) { PriveBexSdk.finishPurchase(productId, success); }

  public void setSnapshotProvider(final UnitySnapshotProvider provider) {
    this.snapshotProvider = provider;
    // Wraps the Unity provider in the SDK's interface, so the SDK calls back into Unity to build
    // or apply a JSON snapshot.
    PriveBexSdk.setSnapshotProvider(new SnapshotProvider() {
      @Override public String buildSnapshot() { return provider.buildSnapshot(); }
      @Override public void applySnapshot(String json) { provider.applySnapshot(json); }
    });
  }

  public void markCloudDirty(String reason) { PriveBexSdk.markCloudDirty(reason); }
  public void saveCloudNow(String reason) { PriveBexSdk.saveCloudNow(reason); }
  public String getCachedRemoteSnapshot() { return PriveBexSdk.getCachedRemoteSnapshot(); }
  public void redeemCode(String code) { PriveBexSdk.redeemCode(code); }
  public void trackEvent(String eventName, String propertiesJson) { PriveBexSdk.trackEvent(eventName, propertiesJson); }
  public void flushTelemetry() { PriveBexSdk.flushTelemetry(); }
  public boolean signOut() { return PriveBexSdk.signOut(); }
  public void requestBootstrapExit(String reason) { PriveBexSdk.requestBootstrapExit(reason); }

  public void onHostResume() {
    if (activity != null) {
      PriveBexSdk.onHostResume(activity);
      // Attaching after onHostResume hands the SDK this activity again each time the host comes
      // back to the foreground.
      PriveBexSdk.attachActivity(activity);
    }
  }

  public void onHostPause() {
    if (activity != null) PriveBexSdk.onHostPause(activity);
  }

  public void onHostStop() {
    if (activity != null) PriveBexSdk.onHostStop(activity);
  }

  public void onHostDestroy() {
    if (activity != null) PriveBexSdk.onHostDestroy(activity);
  }
}
