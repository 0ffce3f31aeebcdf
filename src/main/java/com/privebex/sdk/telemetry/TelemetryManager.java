/*
 * Collects events in a memory buffer, each stamped with type, time in ms, locale and properties,
 * and sends the whole buffer in one gateway call per flushTelemetry. The buffer is shared between
 * callers and the flush task and is guarded by locking on the list itself. A flush takes and
 * clears the buffer under the lock, sends outside the lock, and on failure puts the batch back in
 * front so events keep their order. The locale comes from the locale provider, then the config,
 * then the device default.
 */
package com.privebex.sdk.telemetry;

import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/** Buffers events and sends them in one batch per flush; a failed batch is queued again. */
public final class TelemetryManager {

    private final CommonSdkConfig config;
    private final SdkPreferences prefs;
    private final DirectBusinessGateway gateway;
    /**
     * Every access is inside synchronized(buffer).
     */
    private final List<JSONObject> buffer = new ArrayList<>();
    /**
     * Volatile so that a provider set on one thread is seen by track calls on another.
     */
    private volatile Supplier<String> localeProvider;

    public TelemetryManager(CommonSdkConfig config, SdkPreferences prefs, DirectBusinessGateway gateway) {
        this.config = config;
        this.prefs = prefs;
        this.gateway = gateway;
    }

    public void setLocaleProvider(Supplier<String> provider) {
        this.localeProvider = provider;
    }

    /** extInfoJsonArr must be JSON array text; anything else drops the event. */
    public void track(String eventType, String extInfoJsonArr) {
        JSONArray ext;
        try {
            // A null extInfo is treated as an empty array, so the event is still recorded.
            ext = new JSONArray(extInfoJsonArr == null ? "[]" : extInfoJsonArr);
        } catch (JSONException e) {
            SdkLogger.w("telemetry event dropped, extInfo is not a JSON array: " + eventType);
            return;
        }
        add(eventType, ext);
    }

    public void trackBuiltIn(String name, Json.Obj properties) {
        try {
            // The Json.Obj is converted to a JSONObject by reparsing its string form.
            add(name, new JSONObject(properties.toString()));
        } catch (JSONException e) {
            SdkLogger.w("telemetry event dropped: " + name);
        }
    }

    /**
     * When the status comes from a DirectHttpClient.Response, network failures arrive as -1.
     */
    public void trackTransportError(String path, String errorCode, int httpStatus) {
        trackBuiltIn("sdk_transport_error", Json.object()
                .put("path", path).put("error_code", errorCode).put("http_status", httpStatus));
    }

    public void flushTelemetry() {
        final List<JSONObject> batch;
        synchronized (buffer) {
            // An empty buffer sends no request.
            if (buffer.isEmpty()) return;
            // The buffer is copied before it is cleared, so events tracked during the upload land
            // in the fresh buffer and not in this batch.
            batch = new ArrayList<>(buffer);
            buffer.clear();
        }
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                DirectHttpClient.Response r = gateway.sendTelemetry(
                        prefs.getOrCreateInstallationId(), new JSONArray(batch));
                if (!r.ok()) {
                    SdkLogger.w("telemetry flush failed: " + r.errorCode);
                    synchronized (buffer) {
                        // Index 0 keeps the failed batch ahead of newer events: if batch [a, b]
                        // fails while c was tracked, the buffer becomes [a, b, c] for the next
                        // flush.
                        buffer.addAll(0, batch);
                    }
                }
            }
        });
    }

    private void add(String type, Object properties) {
        try {
            JSONObject event = new JSONObject()
                    .put("type", type)
                    .put("time", System.currentTimeMillis())
                    .put("locale", currentLocale())
                    .put("properties", properties);
            // Only the append needs the lock; the event is built outside it.
            synchronized (buffer) {
                buffer.add(event);
            }
        } catch (JSONException e) {
            SdkLogger.w("telemetry event dropped: " + type);
        }
    }

    private String currentLocale() {
        Supplier<String> provider = localeProvider;
        String locale = provider == null ? null : provider.get();
        // An empty string counts as unset at each step, e.g. provider "" with config locale "fr"
        // gives "fr".
        if (locale == null || locale.isEmpty()) locale = config.locale;
        return locale == null || locale.isEmpty() ? Locale.getDefault().toLanguageTag() : locale;
    }
}
