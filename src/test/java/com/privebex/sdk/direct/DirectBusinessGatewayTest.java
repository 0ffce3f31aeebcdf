/*
 * Runs DirectBusinessGateway against a local GameCenterServer that sells gem. Google login must
 * store a session that expires. Failed calls must come back as Response objects carrying the
 * status, the error code and a retryable flag, whether the server rejects the call or cannot be
 * reached.
 */
package com.privebex.sdk.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.stubs.GameCenterServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectBusinessGatewayTest {

    private final GameCenterServer server = new GameCenterServer().addProduct("gem", "{\"gems\":5}");

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Builds a gateway from a config with only clientId and the base URL.
     */
    private DirectBusinessGateway gateway(String baseUrl, DirectSessionStore session) {
        return new DirectBusinessGateway(DirectConfigParser.parse(
                "{\"clientId\":\"c\",\"apiBaseUrl\":\"" + baseUrl + "\"}"), session);
    }

    @Test
    public void loginSavesSessionThatExpires() throws Exception {
        server.start();
        DirectSessionStore session = new DirectSessionStore(new SdkPreferences(RuntimeEnvironment.getApplication()));
        DirectHttpClient.Response r = gateway(server.baseUrl(), session).loginWithGoogle("tok", "i1", "Ann");
        assertTrue(r.ok());
        // isSignedIn takes seconds. The session counts as signed in now but not two hours later.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(session.isSignedIn(now));
        assertFalse(session.isSignedIn(now + 7200));
        assertEquals("Ann", session.getDisplayName());
        assertTrue(session.getUserId().startsWith("u-"));
    }

    @Test
    public void errorsMapToServerCodeOrNetworkError() throws Exception {
        server.start();
        DirectSessionStore session = new DirectSessionStore(new SdkPreferences(RuntimeEnvironment.getApplication()));
        DirectBusinessGateway gateway = gateway(server.baseUrl(), session);
        // Before login, createOrder gets HTTP 401, which maps to UNAUTHORIZED and is not
        // retryable.
        DirectHttpClient.Response unauthorized = gateway.createOrder("gem");
        assertEquals(401, unauthorized.status);
        assertEquals("UNAUTHORIZED", unauthorized.errorCode);
        assertFalse(unauthorized.retryable);
        gateway.loginWithGoogle("tok", "i1", "Ann");
        // After login, an unknown product yields the server's own error code.
        assertEquals("PRODUCT_UNKNOWN", gateway.createOrder("nope").errorCode);
        // The URL is kept before stopping the server, so the new gateway targets a closed port.
        // The refused connection becomes NETWORK_ERROR and is retryable.
        String baseUrl = server.baseUrl();
        server.stop();
        DirectHttpClient.Response refused = gateway(baseUrl, session).ping();
        assertEquals("NETWORK_ERROR", refused.errorCode);
        assertTrue(refused.retryable);
    }
}
