/*
 * Runs the SDK end to end under Robolectric against a local game-center server stub that offers
 * one product and one redeem code. The test first points the config at that server, then adds a
 * device account whose cached token lets sign-in finish without a screen. Building the activity
 * runs onCreate, which attaches a listener to the bridge, initializes the SDK and starts
 * bootstrap. The listener accepts the legal documents and starts login as soon as each is asked
 * for. The test pumps the main looper until any OnBootstrapResult arrives or 20 seconds pass,
 * tears everything down, and fails if no result came.
 */
package com.privebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.privebex.sdk.unity.PriveBexSdkUnityBridge;
import com.privebex.stubs.GameCenterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host: an activity plays the Unity player and drives the SDK through the Unity bridge
 * until bootstrap ends. Run with {@code mvn -B test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Static because Robolectric creates the activity itself, so the test hands the config over
     * here; it must be set before buildActivity runs.
     */
    static String configJson;
    /**
     * Set by the listener and read by the waiting loop; once true it stays true.
     */
    static volatile boolean bootstrapDone;

    public static class UnityPlayerActivity extends Activity {
        private final PriveBexSdkUnityBridge bridge = new PriveBexSdkUnityBridge();

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listener answers both prompts at once, so bootstrap reaches its end with no
            // person involved; any OnBootstrapResult sets the flag, whether ok is true or false.
            bridge.attachUnity((name, json) -> {
                System.out.println("event " + name + " " + json);
                if ("OnLegalDocumentsRequired".equals(name)) bridge.acceptLegalDocuments();
                if ("OnLoginRequired".equals(name)) bridge.loginInteractive();
                if ("OnBootstrapResult".equals(name)) bootstrapDone = true;
            });
            // Runs after attachUnity, so the listener is in place before bootstrap can emit its
            // first events.
            bridge.initialize(this, configJson);
            bridge.installBuiltinUi();
            bridge.bootstrap();
        }

        /**
         * Each lifecycle callback goes to the bridge; on the way down the bridge hears of it
         * before super runs.
         */
        @Override protected void onResume() { super.onResume(); bridge.onHostResume(); }
        @Override protected void onPause() { bridge.onHostPause(); super.onPause(); }
        @Override protected void onStop() { bridge.onHostStop(); super.onStop(); }
        @Override protected void onDestroy() { bridge.onHostDestroy(); super.onDestroy(); }
    }

    @Test
    public void run() throws Exception {
        // The product id must also appear in the products list of configJson, or billing never
        // loads its details.
        GameCenterServer server = new GameCenterServer()
                .addProduct("gem_pack", "{\"gems\":100}")
                .addRedeemCode("WELCOME", "{\"gold\":50}");
        server.start();
        configJson = "{\"clientId\":\"example-client\",\"apiBaseUrl\":\"" + server.baseUrl()
                + "\",\"products\":[\"gem_pack\"]}";
        // The token type holds the same client id as configJson; the two must change together.
        AccountManager accounts = AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
        Account account = new Account("player@example.com", "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "audience:server:client_id:example-client", "google-id-token");

        // setup() drives the activity through create, start and resume, so bootstrap begins inside
        // this call.
        ActivityController<UnityPlayerActivity> host = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // idle() runs the tasks that the io thread posts to the main looper, and the short sleep
        // gives the io thread time to work.
        long end = System.currentTimeMillis() + 20000;
        while (!bootstrapDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Teardown runs before the check, so a missing result still stops the activity and the
        // server.
        host.pause().stop().destroy();
        server.stop();
        if (!bootstrapDone) throw new AssertionError("no OnBootstrapResult");
    }
}
