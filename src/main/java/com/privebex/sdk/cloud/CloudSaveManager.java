/*
 * Keeps one game-data snapshot in step between the host's local store and a cloud route, and
 * publishes every state change as a CloudSyncStateChanged event. initialSync loads the remote
 * copy, merges it with the locally built snapshot under the supplied rules, applies the result
 * through the provider and stores the remote copy in preferences as the merge base. Edits call
 * markCloudDirty, which persists a dirty flag, bumps a generation counter and arms a main-looper
 * debounce; saveCloudNow, onHostStop and onNetworkRestored skip that wait. A save builds the local
 * snapshot in an io task, merges it over the cached base, checks its size and uploads it, then,
 * back on a posted runnable, clears the dirty flag only if no edit arrived meanwhile. The syncing
 * and saving flags allow one load and one save at a time, and a save asked for during another is
 * replayed once that one ends.
 */
package com.privebex.sdk.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Cloud-save state machine. Owns the merge-on-first-sync, debounced save,
 * forced background flush, and LOAD_UNCERTAIN handling. Snapshots come in
 * via {@link SnapshotProvider}.
 */
public final class CloudSaveManager {

    /**
     * The states are plain strings, kept in state and sent unchanged as the "state" field of each
     * CloudSyncStateChanged event.
     */
    public static final String STATE_IDLE = "IDLE";
    public static final String STATE_LOADING = "LOADING";
    public static final String STATE_MERGING = "MERGING";
    public static final String STATE_DIRTY = "DIRTY";
    public static final String STATE_SAVING = "SAVING";
    public static final String STATE_ERROR = "ERROR";
    public static final String STATE_LOAD_UNCERTAIN = "LOAD_UNCERTAIN";

    /**
     * Ends initialSync: success false carries the failing error code, while uncertain is true only
     * for a LOAD_UNCERTAIN load, which still reports success with code CLOUD_LOAD_UNCERTAIN.
     */
    public interface Callback {
        void onResult(boolean success, String errorCode, boolean uncertain);
    }

    /**
     * Asked again at every sync and save; a null answer makes a sync report success without
     * loading and makes a save end without changing state.
     */
    public interface SnapshotProviderProvider {
        SnapshotProvider get();
    }

    /**
     * Called once for each MergeEngine created, so each merge gets whatever callback is current at
     * that moment.
     */
    public interface MergeCallbackProvider {
        MergeCallback get();
    }

    public interface RulesProvider {
        MergeRulesParser.ParsedRules getRules();
    }

    /**
     * Cap passed to MergeRuleException.unmatchedFields when it builds the field list for error
     * events, logs and telemetry.
     */
    private static final int DIAG_MAX_UNMATCHED_FIELDS = 20;

    private final Context applicationContext;
    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    /**
     * Loads and saves the remote snapshot under fullKey.
     */
    private final CloudSaveRoute route;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;
    private final SnapshotProviderProvider snapshotProvider;
    private final MergeCallbackProvider mergeCallbackProvider;

    /**
     * Current state returned by getState; written only through setState, so each change is also
     * emitted as an event.
     */
    private final AtomicReference<String> state = new AtomicReference<>(STATE_IDLE);
    /**
     * Held from the start of initialSync until a result is sent; each handled exit path clears it
     * before calling the callback.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Held from the start of a save until its result is posted back, so only one upload is in
     * progress at a time.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Last remote (server) snapshot used for merge — MergeEngine base, survives process death.
    private final AtomicReference<String> lastRemoteSnapshot = new AtomicReference<>("{}");
    // Bumped by every markCloudDirty; a save may clear dirty only if the generation it
    // snapshotted from is still current (guards against a race with a fresh event).
    private final AtomicLong dirtyGeneration = new AtomicLong();
    // A save request that arrived while a save was in flight; replayed when that save
    // finishes so edits made mid-save are never stranded as dirty-but-unsaved.
    private final AtomicBoolean saveRequestedDuringSave = new AtomicBoolean(false);
    /**
     * Debounce runnable armed by markCloudDirty; it is a plain field, cleared by saveCloudNow or
     * by the runnable itself when it fires on the main looper.
     */
    private Runnable pendingDebounce;
    /**
     * Remote key for load and save, fixed in the constructor.
     */
    private String fullKey;
    private RulesProvider rulesProvider;

    /**
     * Field initialisation creates a Handler on the main looper, and the body reads preferences to
     * restore the merge base and possibly post a save.
     */
    public CloudSaveManager(Context applicationContext,
                            CommonSdkConfig config,
                            EventDispatcher dispatcher,
                            CloudSaveRoute route,
                            SdkPreferences prefs,
                            TelemetryManager telemetry,
                            SnapshotProviderProvider snapshotProvider,
                            MergeCallbackProvider mergeCallbackProvider) {
        this.applicationContext = applicationContext;
        this.config = config;
        this.dispatcher = dispatcher;
        this.route = route;
        this.prefs = prefs;
        this.telemetry = telemetry;
        this.snapshotProvider = snapshotProvider;
        this.mergeCallbackProvider = mergeCallbackProvider;
        // fullKey = packageName + "." + key.
        this.fullKey = applicationContext.getPackageName() + "." + config.cloudSaveDataKey;
        // Restore the last known server snapshot so the merge base (and the first-sync
        // dirty short-circuit) survive a process death instead of resetting to "{}".
        String cachedRemote = prefs.getString(SdkPreferences.KEY_LAST_REMOTE_SNAPSHOT, "{}");
        // The preference default is "{}" when nothing is stored; an empty stored string is skipped
        // so the base stays "{}".
        if (!cachedRemote.isEmpty()) {
            lastRemoteSnapshot.set(cachedRemote);
        }

        // A process death can leave cloud_dirty persisted without its debounced save
        // ever firing (pendingDebounce lives only in memory). Re-arm the debounce; the
        // save re-checks the flag, so a no-op timer is safe.
        if (prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false) && config.cloudSaveDebounceMillis() > 0) {
            // This timer is not kept in pendingDebounce, so later debounces and flushes do not
            // cancel it; its own dirty check turns a late fire into a no-op once a save has
            // cleared the flag.
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false)) {
                        // The non-forced path still waits on the saving flag and re-checks the
                        // dirty flag before uploading.
                        saveCloudNowInternal("debounce");
                    }
                }
            }, config.cloudSaveDebounceMillis());
        }
    }

    public String getState() {
        return state.get();
    }

    public String getFullKey() {
        return fullKey;
    }

    /**
     * Returns the current merge base, which is "{}" when no server snapshot is known.
     */
    public String getCachedRemoteSnapshot() {
        return lastRemoteSnapshot.get();
    }

    /** First cloud sync: read remote, merge, callback, maybe re-save. */
    public void initialSync(final Callback callback) {
        // A call made while a sync runs returns success at once and does not wait for the running
        // sync.
        if (!syncing.compareAndSet(false, true)) {
            callback.onResult(true, "", false);
            return;
        }
        setState(STATE_LOADING, "");
        final SnapshotProvider provider = snapshotProvider.get();
        if (provider == null) {
            syncing.set(false);
            SdkLogger.w("cloud initial sync skipped: no snapshot provider");
            callback.onResult(true, "", false);
            return;
        }

        // A snapshot that throws while being built or is not a JSON object is merged here as an
        // empty object.
        String built = buildLocal(provider);
        final String local = built == null ? "{}" : built;
        route.load(fullKey, new CloudSaveRoute.LoadCallback() {
            @Override
            public void onResult(String status,
                                 String remoteSnapshot,
                                 String remoteDataChecksum,
                                 String errorCode,
                                 boolean retryable) {
                // OK moves on to merge; the follow-up save is requested only if the dirty flag is
                // still set once the merged snapshot has been applied.
                if ("OK".equals(status)) {
                    mergeAndApply(provider, local, remoteSnapshot, true, callback);
                    return;
                }
                if ("NOT_FOUND".equals(status)) {
                    syncing.set(false);
                    // If the dirty flag survived, save right away — the server has no
                    // row yet, so overwriting cannot clobber remote data.
                    boolean keepDirty = prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false);
                    setState(keepDirty ? STATE_DIRTY : STATE_IDLE, "");
                    if (keepDirty) {
                        // Forced, so it skips the dirty re-check; the upload is merged against the
                        // cached base only when that base is not "{}".
                        saveCloudNowInternal("first_sync_not_found", true);
                    }
                    callback.onResult(true, "", false);
                    return;
                }
                if ("LOAD_UNCERTAIN".equals(status)) {
                    // The remote state is unknown, so no merge or save starts; the local data
                    // stays flagged dirty, and onNetworkRestored will find the flag set and flush
                    // it.
                    prefs.putBoolean(SdkPreferences.KEY_CLOUD_DIRTY, true);
                    prefs.putString(SdkPreferences.KEY_CLOUD_DIRTY_REASON, "CLOUD_LOAD_UNCERTAIN");
                    syncing.set(false);
                    setState(STATE_LOAD_UNCERTAIN, "CLOUD_LOAD_UNCERTAIN");
                    telemetry.trackBuiltIn("sdk_cloud_sync_result",
                            Json.object().put("result", "load_uncertain"));
                    callback.onResult(true, "CLOUD_LOAD_UNCERTAIN", true);
                    return;
                }
                // Any other status, including an unrecognised one, counts as a load failure and
                // the callback gets false with the route's error code.
                syncing.set(false);
                setState(STATE_ERROR, errorCode);
                telemetry.trackBuiltIn("sdk_cloud_sync_result",
                        Json.object().put("result", "load_failed").put("error_code", errorCode));
                telemetry.trackTransportError("gamedata/load", errorCode, -1);
                callback.onResult(false, errorCode, false);
            }
        });
    }

    /** Data changed: mark dirty and schedule a debounced save. */
    public void markCloudDirty(String reason) {
        // The flag is persisted first, so the edit stays marked even if the debounced save never
        // runs.
        prefs.putBoolean(SdkPreferences.KEY_CLOUD_DIRTY, true);
        prefs.putString(SdkPreferences.KEY_CLOUD_DIRTY_REASON, reason == null ? "" : reason);
        // Example: a save that began at generation 4 and succeeds after this bump to 5 leaves the
        // dirty flag set and reports DIRTY.
        dirtyGeneration.incrementAndGet();
        String current = state.get();
        // Do not let a later dirty event overwrite an in-flight load/save state.
        if (!STATE_LOADING.equals(current) && !STATE_MERGING.equals(current) && !STATE_SAVING.equals(current)) {
            setState(STATE_DIRTY, "");
        }

        // Each call cancels the previous timer, so a burst of edits leads to one save, one
        // debounce interval after the last edit.
        if (pendingDebounce != null) {
            mainHandler.removeCallbacks(pendingDebounce);
        }
        pendingDebounce = new Runnable() {
            @Override public void run() {
                // Cleared before the save so a later saveCloudNow does not try to remove a timer
                // that has already run.
                pendingDebounce = null;
                saveCloudNowInternal("debounce");
            }
        };
        mainHandler.postDelayed(pendingDebounce, config.cloudSaveDebounceMillis());
    }

    /** Flush now — bypasses debounce, runs IO off Main. */
    public void saveCloudNow(String reason) {
        // Forced, so it uploads even when the dirty flag is clear, which is what lets onHostStop
        // flush unconditionally.
        if (pendingDebounce != null) {
            mainHandler.removeCallbacks(pendingDebounce);
            pendingDebounce = null;
        }
        saveCloudNowInternal(reason, true);
    }

    /**
     * Non-forced entry used by debounce timers and the first-sync path; it uploads only while the
     * dirty flag is set.
     */
    private void saveCloudNowInternal(String reason) {
        saveCloudNowInternal(reason, false);
    }

    private void saveCloudNowInternal(final String reason, final boolean force) {
        // A second request during a save is only recorded; several such requests collapse into one
        // replay, and their reason and force are replaced by a forced "compensated" save.
        if (!saving.compareAndSet(false, true)) {
            saveRequestedDuringSave.set(true);
            return;
        }
        // Without a provider nothing can be built; the request ends leaving state and the dirty
        // flag as they were.
        final SnapshotProvider provider = snapshotProvider.get();
        if (provider == null) {
            saving.set(false);
            return;
        }
        // Only proceed if there is something to save: either explicitly forced (bg /
        // manual flush) or the debounce fired on a still-dirty flag. Otherwise a stale
        // debounce (the flag was cleared by an in-flight save) would upload for nothing.
        // Forced flushes capture the generation too, so their uploads can clear the
        // dirty flag.
        final long generationAtStart = dirtyGeneration.get();
        // The generation is read before this check, so an edit that lands after this point makes
        // it stale and stops a successful upload from clearing the flag.
        if (!force && !prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false)) {
            saving.set(false);
            return;
        }
        setState(STATE_SAVING, "");

        // Building, merging and the size check run in the io task; each handled outcome is posted
        // back, where saving is released and a queued request replayed.
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                String engineOutput = buildLocal(provider);
                // The base is read once, so a sync that replaces it while this save runs does not
                // change what this upload merges against.
                String remote = lastRemoteSnapshot.get();
                MergeEngine engine = null;
                // Merge warnings are logged once, whatever the outcome.
                try {
                    // A snapshot that could not be built is not uploaded; the flag stays dirty.
                    if (engineOutput == null) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override public void run() {
                                saving.set(false);
                                // Set even for a forced save that began with the flag clear, so
                                // the unsent data stays marked dirty.
                                prefs.putBoolean(SdkPreferences.KEY_CLOUD_DIRTY, true);
                                setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                                replayRequestedSave();
                            }
                        });
                        return;
                    }
                    if (rulesProvider == null || rulesProvider.getRules() == null) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override public void run() {
                                saving.set(false);
                                prefs.putBoolean(SdkPreferences.KEY_CLOUD_DIRTY, true);
                                setState(STATE_ERROR, "MERGE_RULE_INVALID");
                                replayRequestedSave();
                            }
                        });
                        return;
                    }
                    MergeRulesParser.ParsedRules rules = rulesProvider.getRules();
                    // A null, empty or "{}" base means no server copy is known, so the local
                    // snapshot goes up unmerged and no engine is made.
                    if (remote != null && !remote.isEmpty() && !"{}".equals(remote)) {
                        engine = new MergeEngine(mergeCallbackProvider.get());
                        engineOutput = engine.merge(engineOutput, remote, rules);
                    }
                } catch (MergeRuleException e) {
                    // CLOUD_UNMATCHED_FIELD is chosen when the exception reports unmatched fields,
                    // otherwise MERGE_RULE_INVALID; the capped field list rides on the state
                    // event.
                    final String unmatchedFields = e.unmatchedFields(DIAG_MAX_UNMATCHED_FIELDS);
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() {
                            saving.set(false);
                            setState(STATE_ERROR,
                                    e.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID",
                                    unmatchedFields);
                            if (!unmatchedFields.isEmpty()) {
                                SdkLogger.w("cloud save blocked by unmatched snapshot fields: " + unmatchedFields);
                            }
                            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                    Json.object().put("result", "merge_failed").put("unmatched_fields", unmatchedFields));
                            replayRequestedSave();
                        }
                    });
                    return;
                } finally {
                    // Runs on every exit from the try, early returns included, so warnings from a
                    // merge that did run are logged once.
                    logMergeWarnings(engine);
                }
                final String payload = engineOutput;

                // The limit counts UTF-8 bytes, not characters: 1000 characters that each take two
                // UTF-8 bytes count as 2000 against cloudSaveMaxBytes.
                final int payloadBytes = payload.getBytes(StandardCharsets.UTF_8).length;
                if (payloadBytes > config.cloudSaveMaxBytes) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() {
                            saving.set(false);
                            setState(STATE_ERROR, "CLOUD_TOO_LARGE");
                            SdkLogger.w("cloud save rejected: snapshot " + payloadBytes
                                    + " bytes exceeds limit " + config.cloudSaveMaxBytes);
                            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                    Json.object().put("result", "too_large"));
                            replayRequestedSave();
                        }
                    });
                    return;
                }

                // The merged payload is uploaded, so the server receives local edits merged onto
                // the last known server copy.
                route.save(fullKey, payload, new CloudSaveRoute.SaveCallback() {
                    @Override
                    public void onResult(final boolean ok, final String errorCode, boolean retryable) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override public void run() {
                                saving.set(false);
                                if (ok) {
                                    // Only clear dirty if no newer edit happened mid-save.
                                    if (dirtyGeneration.get() == generationAtStart) {
                                        prefs.putBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false);
                                        prefs.putString(SdkPreferences.KEY_CLOUD_DIRTY_REASON, "");
                                    }
                                    // The uploaded payload becomes the new merge base in memory
                                    // and in preferences, so the next save merges against what the
                                    // server now holds.
                                    lastRemoteSnapshot.set(payload);
                                    prefs.putString(SdkPreferences.KEY_LAST_REMOTE_SNAPSHOT, payload);
                                    // Only the first 8 hex digits of the SHA-256 are logged,
                                    // enough to tell uploads apart.
                                    SdkLogger.i("cloud saved: " + payloadBytes + " bytes, hash "
                                            + TransactionKeys.sha256Hex(payload).substring(0, 8));
                                    // Inspect the latest dirty state after save completes; if an edit occurred during save, continue showing DIRTY.
                                    if (dirtyGeneration.get() != generationAtStart
                                            || prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false)) {
                                        // Example: generationAtStart 7 and an edit during upload
                                        // makes it 8, so the flag was not cleared above and DIRTY
                                        // shows until that edit's debounce or the replay uploads
                                        // it.
                                        setState(STATE_DIRTY, "");
                                    } else {
                                        setState(STATE_IDLE, "");
                                    }
                                    telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                            Json.object().put("result", "saved"));
                                } else {
                                    // No retry is scheduled here; the next edit, flush, network
                                    // restore or replayed request starts the next attempt.
                                    prefs.putBoolean(SdkPreferences.KEY_CLOUD_DIRTY, true);
                                    setState(STATE_ERROR, errorCode);
                                    telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                            Json.object().put("result", "save_failed").put("error_code", errorCode));
                                    telemetry.trackTransportError("gamedata/save", errorCode, -1);
                                }
                                replayRequestedSave();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Replays a save that was requested while the finished one ran, whatever its outcome, so a
     * mid-save edit is never stranded as dirty-but-unsaved.
     */
    private void replayRequestedSave() {
        // The flag is reset before the replay starts, so a request arriving during the replayed
        // save queues one more replay.
        if (saveRequestedDuringSave.compareAndSet(true, false)) {
            // This replay is forced because the mid-save request may have come from a debounce
            // whose dirty flag was just cleared.
            saveCloudNowInternal("compensated", true);
        }
    }

    /**
     * A null engine means no merge ran, so there is nothing to log.
     */
    private void logMergeWarnings(MergeEngine engine) {
        if (engine == null) {
            return;
        }
        for (String warning : engine.getWarnings()) {
            SdkLogger.w("merge warning: " + warning);
        }
    }

    /**
     * Merges in an io task, then applies the result and records the base in a posted runnable;
     * each handled path clears syncing and calls the callback once. The only caller passes true
     * for scheduleSaveIfDirty.
     */
    private void mergeAndApply(SnapshotProvider provider,
                               String local,
                               final String remote,
                               final boolean scheduleSaveIfDirty,
                               final Callback callback) {
        setState(STATE_MERGING, "");
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                // Created before the try so the finally block can log its warnings even when merge
                // throws.
                final MergeEngine engine = new MergeEngine(mergeCallbackProvider.get());
                final String merged;
                try {
                    if (rulesProvider == null || rulesProvider.getRules() == null) {
                        throw new MergeRuleException("merge rules unavailable");
                    }
                    merged = engine.merge(local, remote, rulesProvider.getRules());
                } catch (MergeRuleException e) {
                    final String unmatchedFields = e.unmatchedFields(DIAG_MAX_UNMATCHED_FIELDS);
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() {
                            syncing.set(false);
                            setState(STATE_ERROR,
                                    e.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID",
                                    unmatchedFields);
                            if (!unmatchedFields.isEmpty()) {
                                SdkLogger.w("cloud initial sync blocked by unmatched snapshot fields: " + unmatchedFields);
                            }
                            telemetry.trackBuiltIn("sdk_cloud_sync_result",
                                    Json.object().put("result", "merge_failed").put("unmatched_fields", unmatchedFields));
                            callback.onResult(false, e.unmatched ? "CLOUD_UNMATCHED_FIELD" : "MERGE_RULE_INVALID", false);
                        }
                    });
                    return;
                } finally {
                    logMergeWarnings(engine);
                }
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        try {
                            // Applied before the base is updated; if applying throws, the old base
                            // and dirty flag stay, so the next sync merges from the old base
                            // again.
                            provider.applySnapshot(merged);
                        } catch (RuntimeException applyError) {
                            SdkLogger.e("applySnapshot failed", applyError);
                            syncing.set(false);
                            setState(STATE_ERROR, "LOCAL_STORE_ERROR");
                            callback.onResult(false, "LOCAL_STORE_ERROR", false);
                            return;
                        }
                        // Persist the server snapshot (pre-merge remote) as the new merge base.
                        lastRemoteSnapshot.set(remote);
                        prefs.putString(SdkPreferences.KEY_LAST_REMOTE_SNAPSHOT, remote);
                        // Read after applying, so an edit flagged during the merge still leads to
                        // a save; the merged data itself is not marked dirty.
                        boolean dirty = prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false);
                        syncing.set(false);
                        setState(dirty ? STATE_DIRTY : STATE_IDLE, "");
                        if (scheduleSaveIfDirty && dirty) {
                            // Non-forced, so it uploads only if the flag is still set when the
                            // save begins.
                            saveCloudNowInternal("first_sync_dirty");
                        }
                        callback.onResult(true, "", false);
                    }
                });
            }
        });
    }

    /**
     * Returns the provider's text unchanged when it parses as a JSON object, "{}" for null or
     * blank output, and null when building throws; a blank snapshot is therefore uploaded as an
     * empty object.
     */
    private String buildLocal(SnapshotProvider provider) {
        String snapshot;
        try {
            snapshot = provider.buildSnapshot();
        } catch (RuntimeException e) {
            SdkLogger.e("buildSnapshot failed", e);
            return null;
        }
        if (snapshot == null || snapshot.trim().isEmpty()) {
            return "{}";
        }
        // Must be a valid JSON object; anything else (e.g. "not-json" or an array) gives null,
        // which the initial sync reads as "{}" and a save refuses to upload.
        try {
            // Parsed only to validate; a JSON array or plain text throws.
            new JSONObject(snapshot);
        } catch (Exception e) {
            SdkLogger.w("buildSnapshot returned invalid JSON");
            return null;
        }
        return snapshot;
    }

    private void setState(String newState, String errorCode) {
        setState(newState, errorCode, "");
    }

    /**
     * Emits an event on every call, even when the state is unchanged; a null error code is sent as
     * "", and unmatchedFields is added only when non-empty.
     */
    private void setState(String newState, String errorCode, String unmatchedFields) {
        state.set(newState);
        Json.Obj payload = Json.object()
                .put("state", newState)
                .put("errorCode", errorCode == null ? "" : errorCode);
        if (unmatchedFields != null && !unmatchedFields.isEmpty()) {
            payload.put("unmatchedFields", unmatchedFields);
        }
        dispatcher.emit("CloudSyncStateChanged", payload);
    }

    /**
     * Read by every merge in the io tasks; until it is set, a save ends in ERROR with
     * MERGE_RULE_INVALID and initialSync fails with a merge-rule error.
     */
    public void setRulesProvider(RulesProvider rulesProvider) {
        this.rulesProvider = rulesProvider;
    }

    /** Host stopped → flush immediately regardless of dirty. */
    public void onHostStop() {
        // The forced save still builds, merges and size-checks as usual; only the pending debounce
        // and the dirty check are skipped.
        saveCloudNow("background");
    }

    /** Network restored → flush if dirty. */
    public void onNetworkRestored() {
        // With the flag clear nothing is sent, unlike onHostStop.
        if (prefs.getBoolean(SdkPreferences.KEY_CLOUD_DIRTY, false)) {
            saveCloudNow("network_restored");
        }
    }
}
