/*
 * Builds the billing stack shared by the purchase and recovery tests. It consists of a local
 * GameCenterServer selling gems, a signed-in DirectBusinessGateway, a BillingManager over a mocked
 * or real BillingClient, and a PurchaseFlowController and OrderRecoveryEngine over one
 * OrderContextStore. The mock answers each billing call synchronously with canned results, and
 * tests steer queryPurchasesAsync through owned and queryCode. Events from the dispatcher are
 * recorded and read back with last().
 */
package com.privebex.sdk.billing;

import static org.mockito.Mockito.*;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.privebex.sdk.TestSupport;
import com.privebex.sdk.config.*;
import com.privebex.sdk.core.*;
import com.privebex.sdk.direct.*;
import com.privebex.sdk.recovery.OrderRecoveryEngine;
import com.privebex.sdk.telemetry.TelemetryManager;
import com.privebex.stubs.GameCenterServer;

import org.json.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The billing parts joined as the core joins them, over the stand-in server. */
public final class Rig {
    /**
     * The reward {"gems":100} set here is the reward the purchase test expects to find in the
     * result.
     */
    public final GameCenterServer server = new GameCenterServer().addProduct("gems", "{\"gems\":100}");
    public final BillingClient client = mock(BillingClient.class);
    public final TestSupport.Events events = new TestSupport.Events();
    /**
     * Mutable so a test can change what the next queryPurchasesAsync reports. owned starts as null
     * and queryCode as 0.
     */
    public List<Purchase> owned;
    public int queryCode;
    public final SdkPreferences prefs = new SdkPreferences(RuntimeEnvironment.getApplication());
    public final OrderContextStore store = new OrderContextStore(RuntimeEnvironment.getApplication());
    public final DirectBusinessGateway gateway;
    public final BillingManager billing;
    public final PurchaseFlowController flow;
    public final OrderRecoveryEngine recovery;

    /**
     * The server is started and the player signed in before any billing object exists, so gateway
     * calls made by the flow carry a session. mocked chooses between the mock client and null.
     */
    public Rig(boolean mocked) throws Exception {
        server.start();
        // recoveryRetryIntervalMs of 1000 is the spacing that OrderRecoveryEngineTest steps past
        // with 1100 ms looper idles.
        DirectSdkConfig config = DirectConfigParser.parse("{\"clientId\":\"c\",\"apiBaseUrl\":\"" + server.baseUrl()
                + "\",\"products\":[\"gems\"],\"recoveryRetryIntervalMs\":1000}");
        DirectSessionStore session = new DirectSessionStore(prefs);
        gateway = new DirectBusinessGateway(config, session);
        gateway.loginWithGoogle("id-token", "install-1", "Player");
        // ProductDetails offers no public constructor, so the one taking raw JSON is called by
        // reflection. Its formattedPrice becomes the cached $0.99.
        Constructor<ProductDetails> pd = ProductDetails.class.getDeclaredConstructor(String.class);
        pd.setAccessible(true);
        ProductDetails gems = pd.newInstance("{\"productId\":\"gems\",\"type\":\"inapp\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$0.99\"}}");
        // Connection, product query and consume each call their listener at once on the calling
        // thread with code 0, so no Play Store is needed.
        doAnswer(a -> { a.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(result(0)); return null; })
                .when(client).startConnection(any());
        doAnswer(a -> { a.<ProductDetailsResponseListener>getArgument(1).onProductDetailsResponse(result(0), List.of(gems)); return null; })
                .when(client).queryProductDetailsAsync(any(), any());
        // queryCode and owned are read when the call happens, not when the stub is set up, so
        // changes a test makes later still take effect.
        doAnswer(a -> { a.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(queryCode), owned); return null; })
                .when(client).queryPurchasesAsync(any(QueryPurchasesParams.class), any());
        doAnswer(a -> { a.<ConsumeResponseListener>getArgument(1).onConsumeResponse(result(0), ""); return null; })
                .when(client).consumeAsync(any(), any());
        // Launching only returns code 0. The purchase outcome arrives when a test calls
        // onPurchasesUpdated itself.
        when(client.launchBillingFlow(any(), any())).thenReturn(result(0));
        billing = new BillingManager(RuntimeEnvironment.getApplication(), mocked ? client : null, config.products);
        billing.connect();
        EventDispatcher events = new EventDispatcher();
        events.addListener(this.events);
        ActivityTracker activities = new ActivityTracker();
        activities.attach(Robolectric.buildActivity(Activity.class).get());
        TelemetryManager telemetry = new TelemetryManager(config, prefs, gateway);
        // The final argument is the backend mode that the purchase test reads back from each order
        // as paymentBackendMode.
        flow = new PurchaseFlowController(config, events, billing, store, gateway, session, prefs, telemetry,
                activities, "direct");
        recovery = new OrderRecoveryEngine(config, billing, store, flow, telemetry);
    }

    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a Purchase from the JSON that Play Billing parses: gems is the only product, the
     * token is given, and the order number goes in the profile id field. The signature is empty.
     */
    public static Purchase purchase(String orderNo, String token) throws Exception {
        return new Purchase(new JSONObject().put("productIds", new JSONArray().put("gems")).put("purchaseToken", token)
                .put("obfuscatedProfileId", orderNo).toString(), "");
    }

    /**
     * Stores an order directly in the given state. A non-null token is sealed with the
     * installation id, the same way the purchase test unseals it. A null token leaves no sealed
     * token.
     */
    public void put(String orderNo, String state, String token, String grantId) {
        store.upsert(new OrderContext(orderNo, "purchase", "gems", "inapp", "", orderNo,
                token == null ? null : TransactionKeys.seal(token, prefs.getOrCreateInstallationId()),
                null, null, "{}", grantId, null, state, 1, 0, 1, 1));
    }

    /** Waits until the io work queued so far has run and reached the main thread. */
    public static void drain() {
        // MainThreadExecutor.io runs tasks in order, so this marker runs after all io work queued
        // before it. await then idles the main looper, so callbacks posted by that work also run.
        AtomicBoolean done = new AtomicBoolean();
        MainThreadExecutor.io(() -> done.set(true));
        TestSupport.await(done::get);
    }

    public JSONObject last() throws Exception {
        return new JSONObject(events.last("OnPurchaseResult"));
    }
}
