/*
 * Static facade that holds at most one SDK core at a time and forwards host calls to it. init
 * parses the config JSON and wires preferences, a session store, a business gateway and a cloud
 * save route into a core. It then publishes the core and replays the listeners and UI delegate
 * that were registered before the core existed. Almost every other method reads the core once and
 * does nothing, or returns a fixed fallback such as false, null, "" or "{}", while no core is
 * published. shutdown and signOut drop the core, so init must run again before later calls take
 * effect.
 */
package com.privebex.sdk;

import android.app.Activity;
import android.content.Context;

import com.privebex.sdk.cloud.DirectCloudSaveRoute;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.PriveBexSdkCore;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * PriveBexSdk 静态单例入口。
 * <p>
 * 用法：
 * <pre>
 * PriveBexSdk.init(activity.getApplicationContext(), configJson);
 * PriveBexSdk.addListener(myListener);
 * PriveBexSdk.attachActivity(activity);
 * PriveBexSdk.setUiDelegate(myUi);        // 在需要自定义 UI 时设
 * PriveBexSdk.bootstrap();                // 启动流程
 * </pre>
 */
public final class PriveBexSdk {

    /**
     * LOCK serializes init, signOut, shutdown and the calls that fill the pending listeners and
     * delegate, so a running init either picks those up or has already published its core. Every
     * other entry point reads the volatile core once into a local without locking, so each call
     * works on either a whole core or none.
     */
    private static final Object LOCK = new Object();
    private static volatile PriveBexSdkCore core;
    /**
     * Delegate held while no core exists; init passes it into the new core and also sets it
     * explicitly, and shutdown clears it. Once a core exists, setUiDelegate skips this field.
     */
    private static volatile PriveBexSdkUiDelegate pendingUiDelegate;
    /**
     * Listeners registered before init. Copy-on-write lets removeListener change the list without
     * LOCK while init iterates over it. init replays them into the core and reports init failures
     * to them; only shutdown empties the list.
     */
    private static final CopyOnWriteArrayList<PriveBexSdkListener> pendingListeners
            = new CopyOnWriteArrayList<>();

    private PriveBexSdk() {}

    /**
     * 初始化 SDK。
     *
     * @param appContext 上下文
     * @param configJson 游戏侧约定的配置 JSON
     */
    public static void init(Context appContext, String configJson) {
        synchronized (LOCK) {
            // A repeated init keeps the existing core, ignores the new context and config, and
            // only re-emits a successful OnInitResult through that core's dispatcher.
            if (core != null) {
                // 幂等
                core.dispatcher().emit("OnInitResult", Json.object().put("ok", true).put("errorCode", ""));
                return;
            }
            try {
                DirectSdkConfig config = DirectConfigParser.parse(configJson);
                // Preferences are bound to the application context, so the stored session does not
                // depend on any Activity passed in.
                SdkPreferences prefs = new SdkPreferences(appContext.getApplicationContext());
                DirectSessionStore sessionStore = new DirectSessionStore(prefs);
                DirectBusinessGateway gateway = new DirectBusinessGateway(config, sessionStore);
                // The cloud route's signed-in check is a lambda, so it asks the session store for
                // a direct JWT each time it is used, not once here.
                PriveBexSdkCore created = PriveBexSdkCore.create(
                        appContext,
                        config,
                        gateway,
                        new DirectCloudSaveRoute(config, gateway.client(), () -> sessionStore.getDirectJwt() != null),
                        sessionStore,
                        pendingUiDelegate,
                        null,
                        "DIRECT_GAMECENTER"
                );
                if (pendingUiDelegate != null) {
                    created.setUiDelegate(pendingUiDelegate);
                }
                // Publishing here lets lock-free calls such as attachActivity reach the core
                // before listeners are replayed. addListener and setUiDelegate wait on LOCK until
                // init returns, so nothing they register is lost.
                core = created;
                UiModuleBridge.ensureConnectivityUiListener();
                for (PriveBexSdkListener listener : pendingListeners) {
                    created.addListener(listener);
                }
                // The success event is emitted only after the pending listeners have been handed
                // to the core.
                core.dispatcher().emit("OnInitResult", Json.object().put("ok", true).put("errorCode", ""));
            } catch (RuntimeException e) {
                // An SdkInitException keeps its own error code; any other runtime failure, such as
                // a NullPointerException from a null context, becomes CONFIG_INVALID.
                String code = e instanceof SdkInitException
                        ? ((SdkInitException) e).getErrorCode()
                        : "CONFIG_INVALID";
                // No core was published, so failures go straight to the pending listeners; core
                // stays null and a later init can try again.
                for (PriveBexSdkListener l : pendingListeners) {
                    notifyInitFailed(l, code, e.getMessage());
                }
                if (e instanceof SdkInitException) {
                    throw e;
                }
                // The wrapped exception carries only the cause's simple class name, for example
                // "init failed: IllegalStateException", not its message; listeners above still got
                // the message.
                throw new SdkInitException("CONFIG_INVALID",
                        "init failed: " + e.getClass().getSimpleName());
            }
        }
    }

    private static void notifyInitFailed(PriveBexSdkListener l, String errorCode, String message) {
        // The failure event is posted to the main thread, so listeners see it after init has
        // already thrown.
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                // An exception from the listener is swallowed inside the posted task.
                try {
                    // A null code or message becomes an empty string, so the event always has all
                    // three keys.
                    l.onEvent("OnInitResult", Json.object()
                            .put("ok", false)
                            .put("errorCode", errorCode == null ? "" : errorCode)
                            .put("message", message == null ? "" : message)
                            .toString());
                } catch (RuntimeException ignored) {}
            }
        });
    }

    public static boolean isInitialized() {
        return core != null;
    }

    /** 把当前 Activity 注册给 SDK；UI 模块从本桥取 Activity。 */
    public static void attachActivity(Activity activity) {
        // The UI bridge gets the Activity even before init. The core's tracker sees it only if a
        // core is already published.
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore c = core;
        if (c != null) c.activityTracker().attach(activity);
    }

    public static void detachActivity(Activity activity) {
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore c = core;
        if (c != null) c.activityTracker().detach(activity);
    }

    /** 把 Activity 生命周期事件转交给 SDK。 */
    public static void onHostResume(Activity activity) {
        // Resume passes the Activity to the UI bridge again, as attach does.
        UiModuleBridge.onActivityAttached(activity);
        PriveBexSdkCore c = core;
        if (c != null) c.onHostResume(activity);
    }

    public static void onHostPause(Activity activity) {
        // Pause and stop reach only the core; they are not passed to the UI bridge.
        PriveBexSdkCore c = core;
        if (c != null) c.onHostPause(activity);
    }

    public static void onHostStop(Activity activity) {
        PriveBexSdkCore c = core;
        if (c != null) c.onHostStop(activity);
    }

    public static void onHostDestroy(Activity activity) {
        UiModuleBridge.onActivityDetached(activity);
        PriveBexSdkCore c = core;
        if (c != null) c.onHostDestroy(activity);
    }

    /**
     * 玩家退出当前账号：清除 Google 凭据状态与本地账号状态，然后 shutdown 当前 core。
     */
    public static boolean signOut() {
        // Runs under LOCK so no init can publish a new core between clearing state and shutdown.
        // The nested shutdown re-enters the same monitor, which Java allows.
        synchronized (LOCK) {
            PriveBexSdkCore c = core;
            try {
                if (c != null) {
                    // State is cleared while the core is still alive. With no core, only shutdown
                    // runs and sign-out still returns true.
                    c.clearGoogleCredentialState();
                    c.clearLocalAccountState();
                }
                shutdown();
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    public static void shutdown() {
        synchronized (LOCK) {
            PriveBexSdkCore c = core;
            // The field is nulled before c.shutdown, so lock-free calls that read the core
            // afterwards see none while it tears down.
            core = null;
            pendingUiDelegate = null;
            // Pending listeners and delegate are dropped, so a later init starts with none.
            pendingListeners.clear();
            if (c != null) c.shutdown();
        }
    }

    public static void addListener(PriveBexSdkListener listener) {
        // Null is ignored, and addIfAbsent keeps a listener from being queued twice before init.
        if (listener == null) return;
        synchronized (LOCK) {
            PriveBexSdkCore c = core;
            if (c != null) c.addListener(listener);
            else pendingListeners.addIfAbsent(listener);
        }
    }

    public static void removeListener(PriveBexSdkListener listener) {
        // Removing from both the pending list and the core covers a listener added either before
        // or after init.
        pendingListeners.remove(listener);
        PriveBexSdkCore c = core;
        if (c != null) c.removeListener(listener);
    }

    public static void setUiDelegate(PriveBexSdkUiDelegate delegate) {
        synchronized (LOCK) {
            PriveBexSdkCore c = core;
            if (c != null) {
                c.setUiDelegate(delegate);
                return;
            }
            // With no core, the delegate is only held; a later call replaces it and null clears
            // it.
            pendingUiDelegate = delegate;
        }
    }

    /** 启动连通性探测并推进 Bootstrap 流程。 */
    public static void bootstrap() {
        PriveBexSdkCore c = core;
        if (c == null) return;
        // The connectivity probe is started before the bootstrap flow advances.
        c.startConnectivityProbe();
        c.bootstrap().bootstrap();
    }

    public static void retryBootstrap() {
        // A retry is a full bootstrap: it starts the connectivity probe again and re-runs the
        // flow.
        bootstrap();
    }

    public static void loginInteractive() {
        PriveBexSdkCore c = core;
        if (c == null) return;
        c.bootstrap().loginInteractive();
    }

    public static void acceptLegalDocuments() {
        PriveBexSdkCore c = core;
        if (c == null) return;
        c.bootstrap().acceptLegalDocuments();
    }

    public static boolean hasAcceptedCurrentTerms() {
        PriveBexSdkCore c = core;
        return c != null && c.hasAcceptedCurrentTerms();
    }

    public static boolean isSignedIn() {
        PriveBexSdkCore c = core;
        // The session store gets the current time in whole seconds; for example, 5999 ms becomes
        // 5.
        return c != null && c.sessionStore().isSignedIn(System.currentTimeMillis() / 1000L);
    }

    public static String getUserId() {
        PriveBexSdkCore c = core;
        return c == null ? null : c.sessionStore().getUserId();
    }

    public static String getDisplayName() {
        PriveBexSdkCore c = core;
        return c == null ? null : c.sessionStore().getDisplayName();
    }

    public static void startPurchase(String productId) {
        PriveBexSdkCore c = core;
        if (c == null) return;
        c.purchaseFlow().startPurchase(productId);
    }

    public static boolean canUsePayments() {
        PriveBexSdkCore c = core;
        return c != null && c.purchaseFlow().canUsePayments();
    }

    public static String getLocalizedProductPrice(String productId) {
        PriveBexSdkCore c = core;
        // Returns only a cached price; without a core it returns an empty string.
        return c == null ? "" : c.purchaseFlow().cachedLocalizedPrice(productId);
    }

    public static void finishPurchase(String productId, boolean success) {
        PriveBexSdkCore c = core;
        if (c == null) return;
        c.purchaseFlow().finishPurchase(productId, success);
    }

    public static void requestBootstrapExit(String scope) {
        PriveBexSdkCore c = core;
        if (c == null) return;
        c.bootstrap().requestExit(scope);
    }

    public static void showTip(String tip) {
        PriveBexSdkCore c = core;
        if (c == null) return;
        c.showTip(tip);
    }

    public static String getConnectivityStatus() {
        PriveBexSdkCore c = core;
        // Without a core this is an empty JSON object rather than null, so callers can always
        // parse it.
        return c == null ? "{}" : c.connectivitySnapshotJson();
    }

    // ---------- 回调式 API ----------

    /** 注册游戏侧快照回调。 */
    public static void setSnapshotProvider(SnapshotProvider provider) {
        // Unlike listeners and the UI delegate, snapshot, merge and locale callbacks are not
        // queued. If set before init or after shutdown they are dropped and must be set again.
        PriveBexSdkCore c = core;
        if (c != null) c.setSnapshotProvider(provider);
    }

    /** 注册游戏侧合并策略回调。 */
    public static void setMergeCallback(MergeCallback callback) {
        PriveBexSdkCore c = core;
        if (c != null) c.setMergeCallback(callback);
    }

    /** 标记快照为脏。 */
    public static void markCloudDirty(String scope) {
        PriveBexSdkCore c = core;
        if (c != null) c.cloud().markCloudDirty(scope);
    }

    /** 立即上云。 */
    public static void saveCloudNow(String scope) {
        PriveBexSdkCore c = core;
        if (c != null) c.cloud().saveCloudNow(scope);
    }

    /** 返回缓存的远端快照。 */
    public static String getCachedRemoteSnapshot() {
        PriveBexSdkCore c = core;
        return c == null ? "{}" : c.cloud().getCachedRemoteSnapshot();
    }

    /** 领取兑换码。 */
    public static void redeemCode(String code) {
        PriveBexSdkCore c = core;
        if (c != null) c.redeemManager().redeemCode(code);
    }

    /** 自由事件打点。 */
    public static void trackEvent(String eventType, String extInfoJsonArr) {
        PriveBexSdkCore c = core;
        // extInfoJsonArr is passed to telemetry as given, without parsing here.
        if (c != null) c.telemetry().track(eventType, extInfoJsonArr);
    }

    /** 立即上报所有缓冲事件。 */
    public static void flushTelemetry() {
        PriveBexSdkCore c = core;
        if (c != null) c.telemetry().flushTelemetry();
    }

    // ---------- UI 定制 API ----------

    /**
     * 取当前生效的 UI 定制配置（主题 / 文案 / locale）。
     */
    public static String getUiConfiguration() {
        PriveBexSdkCore c = core;
        if (c == null) return "{}";
        CommonSdkConfig cfg = c.config();
        // Null config fields are written as empty strings and a null locale as "auto", so every
        // key is always present.
        Json.Obj json = Json.object()
                .put("themeAsset", cfg.uiThemeAsset == null ? "" : cfg.uiThemeAsset)
                .put("stringsOverrideAsset", cfg.uiStringsOverrideAsset == null ? "" : cfg.uiStringsOverrideAsset)
                .put("locale", cfg.locale == null ? "auto" : cfg.locale)
                .put("requireAgreementCheckbox", cfg.requireAgreementCheckbox);
        return json.toString();
    }

    /**
     * Locale 解析回调接口 · 由游戏侧注册，返回当前 locale。
     */
    public interface LocaleProviderBridge {
        String currentLocale();
    }

    /** 注册游戏侧 Locale 提供者；传 null 则清除。 */
    public static void setLocaleProvider(LocaleProviderBridge provider) {
        PriveBexSdkCore c = core;
        // A method reference adapts this interface to the core's own provider type. Null is passed
        // through to clear it, and without a core the call does nothing.
        if (c != null) c.setLocaleProvider(provider == null ? null : provider::currentLocale);
    }
}
