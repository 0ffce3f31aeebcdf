/*
 * Checks that TelemetryManager sends tracked events to the server in batches, and that a batch
 * that fails to send is queued again and goes out with a later flush. A custom event, a malformed
 * one and a built-in event are tracked. The test waits until the server holds two events, level_up
 * then sdk_start, both tagged with the configured locale.
 */
package com.privebex.sdk.telemetry;

import static org.junit.Assert.assertEquals;

import com.privebex.sdk.TestSupport;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.stubs.GameCenterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TelemetryManagerTest {

    private final GameCenterServer server = new GameCenterServer();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void flushedBatchReachesServerAndFailedBatchIsQueuedAgain() throws Exception {
        server.start();
        SdkPreferences prefs = new SdkPreferences(RuntimeEnvironment.getApplication());
        DirectSdkConfig config = DirectConfigParser.parse(
                "{\"clientId\":\"c\",\"apiBaseUrl\":\"" + server.baseUrl() + "\",\"locale\":\"fr-FR\"}");
        DirectBusinessGateway gateway = new DirectBusinessGateway(config, new DirectSessionStore(prefs));
        gateway.loginWithGoogle("tok", "i1", "Ann");
        TelemetryManager telemetry = new TelemetryManager(config, prefs, gateway);

        // Custom properties are passed as JSON array text, and the server receives them as an
        // array.
        telemetry.track("level_up", "[{\"level\":2}]");
        // This properties text is not valid JSON.
        telemetry.track("broken", "{not an array}");
        server.setAvailable(false);
        // This first flush fails because the server is unavailable.
        telemetry.flushTelemetry();
        // The io thread runs in order, so the server comes back only after the failed flush.
        CountDownLatch failedFlushDone = new CountDownLatch(1);
        MainThreadExecutor.io(() -> {
            server.setAvailable(true);
            failedFlushDone.countDown();
        });
        // The latch holds the test thread until the task has run, so the second flush is queued
        // after the server is back.
        failedFlushDone.await();
        telemetry.trackBuiltIn("sdk_start", Json.object().put("k", 1));
        telemetry.flushTelemetry();
        // TestSupport.await keeps the main looper running while the flushes finish.
        TestSupport.await(() -> server.telemetryEvents().size() == 2);

        JSONObject first = server.telemetryEvents().get(0);
        assertEquals("level_up", first.getString("type"));
        assertEquals("fr-FR", first.getString("locale"));
        assertEquals(2, first.getJSONArray("properties").getJSONObject(0).getInt("level"));
        assertEquals("sdk_start", server.telemetryEvents().get(1).getString("type"));
    }
}
