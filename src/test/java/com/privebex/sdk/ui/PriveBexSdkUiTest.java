/*
 * Robolectric tests of how the built-in UI handles a failed bootstrap. Setup signs in against a
 * local stub server while it is still up, then switches it off, so the bootstrap that follows
 * fails and the failure panel is shown. The UI root is taken from the activity's content view. The
 * tests then drive Try again, a retry whose dispatch throws, Exit, and the fallbacks for strings
 * and theme. The stub server and the event recorder are shared by setup, the tests and tearDown,
 * which shuts down the SDK and then the server.
 */
package com.privebex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.TestSupport;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.unity.PriveBexSdkUnityBridge;
import com.privebex.stubs.GameCenterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Activity, Toast and Process shadows that the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class PriveBexSdkUiTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server with no users,
     * saves or orders.
     */
    private final GameCenterServer server = new GameCenterServer();
    private final TestSupport.Events events = new TestSupport.Events();
    private Activity activity;
    private PriveBexSdkUiRoot root;

    @Before public void failBootstrap() throws Exception {
        server.start();
        // baseUrl reads the port the server has bound, so start() must run before the config is
        // built.
        String config = "{\"clientId\":\"c\",\"apiBaseUrl\":\"" + server.baseUrl()
                + "\",\"uiThemeAsset\":\"ui_theme.json\",\"uiStringsOverrideAsset\":\"ui_strings.json\"}";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Terms accepted and signed in, so a later successful bootstrap asks nothing.
        SdkPreferences prefs = new SdkPreferences(activity);
        prefs.putString(SdkPreferences.KEY_CONSENT_POLICY_SET, "1");
        // This has to happen before setAvailable(false), because the stub answers every route with
        // SERVER_UNAVAILABLE while it is unavailable, and a sign-in would then be refused.
        new DirectBusinessGateway(DirectConfigParser.parse(config), new DirectSessionStore(prefs))
                .loginWithGoogle("id-token", "install-1", "Player");
        // From here every request gets status 503, so the bootstrap below fails.
        server.setAvailable(false);
        PriveBexSdkUnityBridge bridge = new PriveBexSdkUnityBridge();
        // The listener is registered before bootstrap() so that OnBootstrapResult reaches events.
        PriveBexSdk.addListener(events);
        bridge.initialize(activity, config);
        assertTrue(bridge.installBuiltinUi());
        bridge.bootstrap();
        // The bootstrap runs asynchronously, so the test waits until its failed result has been
        // reported.
        TestSupport.await(() -> events.last("OnBootstrapResult") != null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This assumes the UI root is the last view added to the content frame. Any view added
        // after it makes this cast fail.
        root = (PriveBexSdkUiRoot) content.getChildAt(content.getChildCount() - 1);
    }

    @After public void tearDown() {
        PriveBexSdk.shutdown();
        server.stop();
    }

    @Test public void failurePanelRetriesUntilSuccess() {
        assertEquals(View.VISIBLE, root.panel.getVisibility());
        // texts() ends each TextView with "|", so this matches a title followed by the start of
        // the next text.
        assertTrue(texts(root.panel).contains("Server unavailable|The game server cannot"));
        TestSupport.await(() -> texts(root.panel).contains("Server: unreachable"));
        server.setAvailable(true);
        // The overlay and panel checks come straight after the click, before the retried bootstrap
        // has finished.
        find(root.panel, "Try again").performClick();
        assertEquals(View.VISIBLE, root.loadingOverlay().getVisibility());
        assertEquals(View.GONE, root.panel.getVisibility());
        TestSupport.await(() -> events.last("OnBootstrapResult").contains("\"ok\":true"));
        assertEquals(View.GONE, root.getVisibility());
        // The root is already hidden here, yet the tip must still appear as a toast.
        PriveBexSdk.showTip("Saved");
        TestSupport.await(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void failedRetryDispatchShowsPanelAgain() {
        // The static mock lives only inside this block, so only the click sees sdkRetryBootstrap
        // throw. The assertions after the block check that the panel came back and the overlay was
        // hidden.
        try (MockedStatic<UiModuleBridge> bridge = Mockito.mockStatic(UiModuleBridge.class)) {
            bridge.when(UiModuleBridge::sdkRetryBootstrap).thenThrow(new IllegalStateException());
            find(root.panel, "Try again").performClick();
        }
        assertEquals(View.VISIBLE, root.panel.getVisibility());
        assertEquals(View.GONE, root.loadingOverlay().getVisibility());
    }

    @Test public void exitReportsAndEndsHost() {
        find(root.panel, "Exit").performClick();
        TestSupport.await(() -> events.last("OnBootstrapExit") != null);
        assertEquals("{\"scope\":\"user_exit\"}", events.last("OnBootstrapExit"));
        assertEquals(View.GONE, root.getVisibility());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void stringsAndThemeFallBack() {
        root.panel.show("{\"errorCode\":\"NETWORK_UNAVAILABLE\"}");
        assertTrue(texts(root.panel).contains("No network connection|Check your"));
        // An unknown error code with a title key that resolves to nothing must fall back to the
        // generic title.
        root.panel.show("{\"errorCode\":\"X\",\"errorTitleKey\":\"chsdk_none\"}");
        assertTrue(texts(root.panel).contains("Unable to start|Something went wrong"));
        assertEquals("Exit", StringsOverride.resolve(activity, "chsdk_exit"));
        assertNull(StringsOverride.resolve(activity, "chsdk_none"));
        Theme theme = Theme.load(activity, "ui_theme.json");
        Theme plain = new Theme();
        assertEquals(0xFF112233, theme.aurora);
        assertEquals(0.5f, theme.cardWidthPercent, 0f);
        assertEquals(plain.cardBackground, theme.cardBackground);
        // A theme file that does not exist yields the default values.
        assertEquals(plain.aurora, Theme.load(activity, "missing.json").aurora);
        PriveBexSdk.shutdown();
        // After shutdown, the test expects this key to resolve to its built-in text rather than
        // the override asset named in the config.
        assertEquals("Retry", StringsOverride.resolve(activity, "chsdk_retry"));
    }

    /**
     * Walks the tree depth first and joins every TextView's text (buttons included), each followed
     * by "|". Views that are neither yield "".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Returns the first TextView, in depth-first order, whose whole text equals the given string,
     * or null. A null result makes the caller's performClick throw and fail the test.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText()) ? v : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
