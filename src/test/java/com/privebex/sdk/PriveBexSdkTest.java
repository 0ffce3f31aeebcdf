/*
 * Drives the public SDK end to end under Robolectric, against a local stub game-center server, a
 * shadow account store and a UI delegate that records its calls. Each test starts from a fresh
 * init on a built activity and ends with shutdown and a server stop. Results arrive
 * asynchronously, so events are captured by a listener and awaited. UI calls are appended to a
 * thread-safe list. The tests cover init validation, the terms-then-login bootstrap, offline and
 * server-down failures, cloud saves, redeem, telemetry, tips, resumed orders, payments without
 * billing, and sign-out.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.stubs.GameCenterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PriveBexSdkTest {

    /**
     * Must match the token type GoogleAccountLogin builds for client id c1; otherwise the seeded
     * token is not found and sign-in fails.
     */
    private static final String TOKEN_TYPE = "audience:server:client_id:c1";
    /**
     * The stub offers one product and one redeem code with a gold reward, which the tests read
     * back through the SDK.
     */
    private final GameCenterServer server = new GameCenterServer()
            .addProduct("gem", "{\"gems\":5}").addRedeemCode("WELCOME", "{\"gold\":50}");
    private final TestSupport.Events events = new TestSupport.Events();
    /**
     * A CopyOnWriteArrayList lets the test read the list while delegate calls arrive.
     */
    private final List<String> ui = new CopyOnWriteArrayList<>();
    private final Account account = new Account("ann@example.com", "com.google");
    private AccountManager accounts;
    private Activity activity;
    private String snapshot = "{\"coins\":5}";

    @Before
    public void setUp() throws Exception {
        server.start();
        accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // Seeds the cached token so getAuthToken can return it without a prompt.
        accounts.setAuthToken(account, TOKEN_TYPE, "google-token");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PriveBexSdk.addListener(events);
        // Replaces the built-in UI with recorders whose entries read "error <payload>", "hide" or
        // "tip <text>".
        PriveBexSdk.setUiDelegate(new PriveBexSdkUiDelegate() {
            @Override public void showBootstrapError(String payloadJson) { ui.add("error " + payloadJson); }
            @Override public void hideBootstrapUi() { ui.add("hide"); }
            @Override public void showTip(String tip) { ui.add("tip " + tip); }
        });
        // The 10 ms debounce lets the cloud-save test get past it quickly; coins are merged by
        // max.
        PriveBexSdk.init(activity, "{\"clientId\":\"c1\",\"apiBaseUrl\":\"" + server.baseUrl()
                + "\",\"cloudSaveDebounceMillis\":10,\"cloudSaveMergeRules\":{\"coins\":\"max\"}}");
        PriveBexSdk.attachActivity(activity);
    }

    @After
    public void tearDown() {
        PriveBexSdk.shutdown();
        server.stop();
    }

    private JSONObject awaitEvent(String name) throws Exception {
        // Returns the latest payload with that name, not the first, so a test that needs a fresh
        // event must clear older ones.
        TestSupport.await(() -> events.last(name) != null);
        return new JSONObject(events.last(name));
    }

    private void signIn() throws Exception {
        // Accepting the terms before bootstrap lets bootstrap go straight to OnLoginRequired.
        PriveBexSdk.acceptLegalDocuments();
        PriveBexSdk.bootstrap();
        awaitEvent("OnLoginRequired");
        PriveBexSdk.loginInteractive();
        awaitEvent("OnBootstrapResult");
    }

    @Test
    public void initReportsResultAndBadConfigFails() throws Exception {
        assertTrue(awaitEvent("OnInitResult").getBoolean("ok"));
        // With no locale in the config, the UI configuration reports "auto".
        assertEquals("auto", new JSONObject(PriveBexSdk.getUiConfiguration()).getString("locale"));
        PriveBexSdk.shutdown();
        PriveBexSdk.addListener(events);
        try {
            // A config without clientId is rejected twice: by a thrown SdkInitException and by an
            // OnInitResult with the same code.
            PriveBexSdk.init(activity, "{\"apiBaseUrl\":\"http://x\"}");
            fail();
        } catch (SdkInitException e) {
            assertEquals("CONFIG_INVALID", e.getErrorCode());
        }
        assertEquals("CONFIG_INVALID", awaitEvent("OnInitResult").getString("errorCode"));
        assertFalse(PriveBexSdk.isInitialized());
    }

    @Test
    public void bootstrapAsksTermsThenLoginThenFinishes() throws Exception {
        PriveBexSdk.bootstrap();
        // Terms come first; the login prompt must not appear until they are accepted.
        assertEquals("1", awaitEvent("OnLegalDocumentsRequired").getString("termsVersion"));
        assertNull(events.last("OnLoginRequired"));
        PriveBexSdk.acceptLegalDocuments();
        awaitEvent("OnLoginRequired");
        assertTrue(PriveBexSdk.hasAcceptedCurrentTerms());
        PriveBexSdk.loginInteractive();
        JSONObject result = awaitEvent("OnBootstrapResult");
        assertTrue(result.getBoolean("ok"));
        assertEquals(PriveBexSdk.getUserId(), result.getString("userId"));
        assertEquals("ann@example.com", awaitEvent("OnLoginResult").getString("displayName"));
        assertTrue(PriveBexSdk.isSignedIn());
        // A successful bootstrap asks the UI delegate to hide.
        assertTrue(ui.contains("hide"));
        assertEquals("ok", awaitEvent("ConnectivityChanged").getString("serverStatus"));
        assertEquals("online", new JSONObject(PriveBexSdk.getConnectivityStatus()).getString("networkStatus"));
    }

    @Test
    public void bootstrapFailsOfflineAndServerDownThenRetriesAndExits() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, bootstrap fails before contacting the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        PriveBexSdk.bootstrap();
        assertEquals("NETWORK_UNAVAILABLE", awaitEvent("OnBootstrapResult").getString("errorCode"));
        shadowOf(cm).setActiveNetworkInfo(online);
        server.setAvailable(false);
        // Cleared so the next awaitEvent waits for the new result instead of returning
        // NETWORK_UNAVAILABLE.
        events.names.clear();
        events.payloads.clear();
        PriveBexSdk.bootstrap();
        assertEquals("SERVER_UNAVAILABLE", awaitEvent("OnBootstrapResult").getString("errorCode"));
        // The failure payload must be the last call the UI received.
        assertTrue(ui.get(ui.size() - 1).contains("SERVER_UNAVAILABLE"));
        server.setAvailable(true);
        PriveBexSdk.retryBootstrap();
        // After a retry with the server back up, bootstrap starts again at the terms step.
        awaitEvent("OnLegalDocumentsRequired");
        PriveBexSdk.requestBootstrapExit("user_exit");
        assertEquals("user_exit", awaitEvent("OnBootstrapExit").getString("scope"));
        // Exiting ends with a hide call to the UI.
        assertEquals("hide", ui.get(ui.size() - 1));
    }

    @Test
    public void cloudSavesOnDirtyAndOnHostStop() throws Exception {
        PriveBexSdk.setSnapshotProvider(new SnapshotProvider() {
            @Override public String buildSnapshot() { return snapshot; }
            @Override public void applySnapshot(String remoteJson) { snapshot = remoteJson; }
        });
        signIn();
        PriveBexSdk.markCloudDirty("edit");
        // Advances the main looper by 20 ms, past the 10 ms debounce, so the dirty mark produces a
        // save.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        TestSupport.await(() -> PriveBexSdk.getCachedRemoteSnapshot().contains("5"));
        snapshot = "{\"coins\":7}";
        // Host stop alone must trigger a save; the test waits for coins 7 in the cached remote
        // copy.
        PriveBexSdk.onHostStop(activity);
        TestSupport.await(() -> PriveBexSdk.getCachedRemoteSnapshot().contains("7"));
        snapshot = "{\"coins\":9}";
        PriveBexSdk.saveCloudNow("manual");
        TestSupport.await(() -> PriveBexSdk.getCachedRemoteSnapshot().contains("9"));
    }

    @Test
    public void redeemTelemetryAndTipsReachTheirParts() throws Exception {
        PriveBexSdk.redeemCode("WELCOME");
        // Redeeming before sign-in fails locally.
        assertEquals("NOT_SIGNED_IN", awaitEvent("OnRedeemResult").getString("errorCode"));
        signIn();
        // Whitespace trims to empty and is reported as REDEEM_CODE_EMPTY.
        PriveBexSdk.redeemCode(" ");
        TestSupport.await(() -> events.last("OnRedeemResult").contains("REDEEM_CODE_EMPTY"));
        PriveBexSdk.redeemCode("WELCOME");
        TestSupport.await(() -> events.last("OnRedeemResult").contains("gold"));
        // The stub accepts each code only once, so the second attempt reports REDEEM_USED.
        PriveBexSdk.redeemCode("WELCOME");
        TestSupport.await(() -> events.last("OnRedeemResult").contains("REDEEM_USED"));

        // The provider's locale must appear on the uploaded event, ahead of the config and device
        // locales.
        PriveBexSdk.setLocaleProvider(() -> "de-DE");
        PriveBexSdk.trackEvent("level_up", "[{\"level\":3}]");
        PriveBexSdk.flushTelemetry();
        TestSupport.await(() -> server.telemetryEvents().stream().anyMatch(e -> "level_up".equals(e.optString("type"))
                && "de-DE".equals(e.optString("locale"))));

        PriveBexSdk.showTip("hello");
        TestSupport.await(() -> ui.contains("tip hello"));
    }

    @Test
    public void hostResumeResumesStoredOrders() {
        OrderContextStore store = new OrderContextStore(activity);
        // An order stored as handled by the host; resuming the host must move it to finalization
        // pending.
        store.upsert(new OrderContext("k1", "purchase", "gem", "inapp", "", "ord-x", null, null, null, null,
                "g1", null, OrderContext.STATE_HOST_HANDLED, 0, 0, 1, 1));
        PriveBexSdk.onHostResume(activity);
        TestSupport.await(() -> OrderContext.STATE_FINALIZATION_PENDING.equals(store.find("k1").resultState));
    }

    @Test
    public void purchasesAreUnpaidWithoutPlayStore() throws Exception {
        signIn();
        // The test environment has no billing service, so payments are off, prices are empty and a
        // purchase fails with BILLING_UNAVAILABLE.
        assertFalse(PriveBexSdk.canUsePayments());
        assertEquals("", PriveBexSdk.getLocalizedProductPrice("gem"));
        PriveBexSdk.startPurchase("gem");
        JSONObject result = awaitEvent("OnPurchaseResult");
        assertFalse(result.getBoolean("ok"));
        assertEquals("BILLING_UNAVAILABLE", result.getString("errorCode"));
    }

    @Test
    public void signOutInvalidatesTokenClearsAccountAndShutsDown() throws Exception {
        signIn();
        assertTrue(PriveBexSdk.signOut());
        assertFalse(PriveBexSdk.isInitialized());
        assertFalse(PriveBexSdk.isSignedIn());
        // signOut must have invalidated the cached Google token in the account manager.
        assertNull(accounts.peekAuthToken(account, TOKEN_TYPE));
        // Re-initialising with a minimal config shows the session was cleared from storage, not
        // just from memory.
        PriveBexSdk.init(activity, "{\"clientId\":\"c1\",\"apiBaseUrl\":\"" + server.baseUrl() + "\"}");
        assertFalse(PriveBexSdk.isSignedIn());
        assertNull(PriveBexSdk.getUserId());
    }
}
