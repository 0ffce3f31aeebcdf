/*
 * Tests CloudSaveManager against a local GameCenterServer. The snapshot provider hands out the
 * local field and records whatever gets applied, and tests read the sequence of sync states from
 * the recorded events. The tests cover initial sync, debounced saves after markCloudDirty, merging
 * on a second device, load failures and the checks that block a save. MergeEngine and
 * MergeRulesParser are also tested directly. Progress is kept in SdkPreferences under keys such as
 * cloud_dirty and last_remote_snapshot.
 */
package com.privebex.sdk.cloud;

import static com.privebex.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.TestSupport;
import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.stubs.GameCenterServer;
import com.privebex.sdk.telemetry.TelemetryManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveManagerTest {

    private final GameCenterServer server = new GameCenterServer();
    private final TestSupport.Events events = new TestSupport.Events();
    private DirectSdkConfig config;
    private SdkPreferences prefs;
    private DirectSessionStore session;
    private DirectBusinessGateway gateway;
    private MergeRulesParser.ParsedRules rules;
    private String local;
    private String applied;
    /**
     * result[0] holds the ok flag and result[1] the error code from the latest initialSync
     * callback. A null in result[0] means the callback has not arrived yet.
     */
    private final Object[] result = new Object[2];

    @Before
    public void setUp() throws Exception {
        server.start();
        // The debounce is 500 ms. The 60-byte limit is small enough for a 60-character name to
        // exceed. Under the rules, coins takes the max and name keeps the local value.
        config = DirectConfigParser.parse("{\"clientId\":\"c\",\"apiBaseUrl\":\"" + server.baseUrl()
                + "\",\"cloudSaveDataKey\":\"s+1\",\"cloudSaveDebounceMillis\":500,\"cloudSaveMaxBytes\":60,"
                + "\"cloudSaveMergeRules\":{\"coins\":\"max\",\"name\":\"local\"}}");
        prefs = new SdkPreferences(RuntimeEnvironment.getApplication());
        session = new DirectSessionStore(prefs);
        gateway = new DirectBusinessGateway(config, session);
        gateway.loginWithGoogle("id-token", "install-1", "Player");
        rules = MergeRulesParser.parse(config.cloudSaveMergeRules);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses the direct server route when route is null, and that route counts a stored JWT as
     * signed in. Rules come through a provider that reads the rules field on each call, so a test
     * can replace them.
     */
    private CloudSaveManager manager(CloudSaveRoute route) {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.addListener(events);
        SnapshotProvider provider = new SnapshotProvider() {
            @Override public String buildSnapshot() {
                return local;
            }

            @Override public void applySnapshot(String remoteJson) {
                applied = remoteJson;
            }
        };
        CloudSaveManager m = new CloudSaveManager(RuntimeEnvironment.getApplication(), config, dispatcher,
                route != null ? route : new DirectCloudSaveRoute(config, gateway.client(), () -> session.getDirectJwt() != null),
                prefs, new TelemetryManager(config, prefs, gateway), () -> provider, () -> null);
        m.setRulesProvider(() -> rules);
        return m;
    }

    /**
     * Clears result[0], starts initialSync and waits for its callback. The callback's third flag
     * is ignored.
     */
    private void sync(CloudSaveManager m) {
        result[0] = null;
        m.initialSync((ok, code, uncertain) -> {
            result[0] = ok;
            result[1] = code;
        });
        await(() -> result[0] != null);
    }

    /**
     * Reads the state field of every recorded payload in order, then clears both lists, so the
     * next call sees only later changes.
     */
    private List<String> states() throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < events.names.size(); i++) {
            out.add(new JSONObject(events.payloads.get(i)).getString("state"));
        }
        events.names.clear();
        events.payloads.clear();
        return out;
    }

    @Test
    public void syncsAndSavesThroughServer() throws Exception {
        // Unsaved local data and no row on the server: saved at once.
        local = "{\"coins\":5,\"name\":\"a\"}";
        CloudSaveManager a = manager(null);
        // Marking the data dirty before the first sync, with nothing yet on the server, makes the
        // sync go straight on to saving.
        prefs.putBoolean("cloud_dirty", true);
        sync(a);
        await(() -> "IDLE".equals(a.getState()));
        assertEquals(Arrays.asList("LOADING", "DIRTY", "SAVING", "IDLE"), states());
        // An edit is saved after the debounce, merged over the stored base (max keeps 5).
        local = "{\"coins\":2,\"name\":\"b\"}";
        a.markCloudDirty("edit");
        // The save waits for the 500 ms debounce on the looper. The stored base from the first
        // save has coins 5, and max picks 5 over the local 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> "IDLE".equals(a.getState()));
        assertEquals(Arrays.asList("DIRTY", "SAVING", "IDLE"), states());
        // Another device loads it, merges and applies.
        prefs.putString("last_remote_snapshot", "{}");
        local = "{\"coins\":1,\"name\":\"c\"}";
        CloudSaveManager b = manager(null);
        sync(b);
        assertEquals(true, result[0]);
        assertEquals("{\"coins\":5,\"name\":\"c\"}", applied);
        assertEquals("{\"coins\":5,\"name\":\"b\"}", b.getCachedRemoteSnapshot());
        assertEquals(Arrays.asList("LOADING", "MERGING", "IDLE"), states());
    }

    @Test
    public void loadFailuresAreReported() {
        // With the server down, the callback reports false with SERVER_UNAVAILABLE. After
        // session.clear the route finds no JWT, which gives NOT_SIGNED_IN.
        server.setAvailable(false);
        CloudSaveManager m = manager(null);
        sync(m);
        assertEquals(Arrays.asList(false, "SERVER_UNAVAILABLE"), Arrays.asList(result));
        session.clear();
        sync(m);
        assertEquals("NOT_SIGNED_IN", result[1]);
        // An uncertain load keeps local data dirty.
        sync(manager(new CloudSaveRoute() {
            @Override public void load(String key, LoadCallback callback) {
                // A load reported as uncertain still gives ok true, with the code
                // CLOUD_LOAD_UNCERTAIN. This route's save does nothing.
                callback.onResult("LOAD_UNCERTAIN", null, null, "NETWORK_TIMEOUT", true);
            }

            @Override public void save(String key, String payload, SaveCallback callback) {
            }
        }));
        assertEquals(Arrays.asList(true, "CLOUD_LOAD_UNCERTAIN"), Arrays.asList(result));
        assertTrue(prefs.getBoolean("cloud_dirty", false));
    }

    @Test
    public void saveIsBlockedByRulesAndSize() throws Exception {
        // The remote base holds only coins. Each case is saved with saveCloudNow and must end in
        // the ERROR state with the listed code.
        prefs.putString("last_remote_snapshot", "{\"coins\":1}");
        CloudSaveManager m = manager(null);
        // The cases are: y and x have no rule, local text that is not JSON, a 60-character name
        // over the 60-byte limit, and no rules at all.
        String[][] cases = {
                {"{\"coins\":1,\"y\":2,\"x\":1}", "CLOUD_UNMATCHED_FIELD"},
                {"not-json", "LOCAL_STORE_ERROR"},
                {"{\"name\":\"" + "n".repeat(60) + "\"}", "CLOUD_TOO_LARGE"},
                {"{\"coins\":1}", "MERGE_RULE_INVALID"}};
        for (String[] c : cases) {
            local = c[0];
            if (c[1].equals("MERGE_RULE_INVALID")) rules = null;
            m.saveCloudNow("test");
            await(() -> "ERROR".equals(m.getState()));
            JSONObject state = new JSONObject(events.last("CloudSyncStateChanged"));
            assertEquals(c[1], state.getString("errorCode"));
            m.setRulesProvider(() -> rules);
        }
        // Unmatched fields are listed sorted, as x,y, even though local gives y first.
        assertEquals("x,y", new JSONObject(events.payloads.get(1)).getString("unmatchedFields"));
        // Blocked saves leave local data marked dirty.
        assertTrue(prefs.getBoolean("cloud_dirty", false));
    }

    @Test
    public void rulesMergeEachField() throws Exception {
        MergeRulesParser.ParsedRules r = MergeRulesParser.parse(new JSONObject(
                "{\"a\":\"local\",\"b\":\"remote\",\"c\":\"max\",\"d\":\"custom\",\"e\":\"max\"}"));
        // The custom resolver returns a JSON array text of the local and remote values. A missing
        // remote value shows up as null, as d shows.
        MergeEngine engine = new MergeEngine((field, l, rm) -> "[" + l + "," + rm + "]");
        // Field by field: a keeps local 1, b takes remote 2, c takes max(1,3)=3, d goes through
        // the resolver, and e, with strings under max, keeps local t. One warning is recorded.
        assertEquals("{\"a\":1,\"b\":2,\"c\":3,\"d\":[\"x\",null],\"e\":\"t\"}", engine.merge(
                "{\"a\":1,\"b\":1,\"c\":1,\"d\":\"x\",\"e\":\"t\"}", "{\"a\":2,\"b\":2,\"c\":3,\"e\":\"u\"}", r));
        assertEquals(1, engine.getWarnings().size());
        try {
            // z and y have no rule on the local side, and w has none on the remote side.
            // unmatchedFields(2) prints the first two sorted names and counts the rest, giving
            // w,y,+1.
            engine.merge("{\"z\":1,\"y\":1,\"c\":1}", "{\"w\":1}", r);
            fail();
        } catch (MergeRuleException e) {
            assertEquals("w,y,+1", e.unmatchedFields(2));
        }
        try {
            // A custom rule with no resolver throws a MergeRuleException whose unmatched flag is
            // false.
            new MergeEngine(null).merge("{\"d\":1}", "{}", r);
            fail();
        } catch (MergeRuleException e) {
            assertFalse(e.unmatched);
        }
        try {
            // A strategy name that the parser does not know is rejected at parse time.
            MergeRulesParser.parse(new JSONObject("{\"a\":\"newest\"}"));
            fail();
        } catch (MergeRuleException expected) {
        }
    }
}
