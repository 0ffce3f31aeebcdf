/*
 * Resumes purchase orders left unfinished by earlier runs. At startup it queries the billing
 * client for purchases and hands purchased ones to PurchaseFlowController. It then walks the
 * unfinished OrderContexts in the store and sends each one to retryFinalization or recoverContext,
 * depending on its result state. The constructor registers the engine as the flow's
 * RecoveryDelegate. Through that role, scheduleRecovery posts delayed retries, counted per chain
 * name and capped by config.recoveryMaxRetries. Each retry re-reads the stored context before
 * dispatching it. scheduleBackgroundRecovery repeats the sweep later and queries purchases again
 * only if the startup query failed.
 */
package com.privebex.sdk.recovery;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class OrderRecoveryEngine implements PurchaseFlowController.RecoveryDelegate {

    private final CommonSdkConfig config;
    private final BillingManager billing;
    private final OrderContextStore store;
    private final PurchaseFlowController flow;
    private final TelemetryManager telemetry;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of delayed retries scheduled per chain name. It is cleared at each startup run and
     * dropped for a chain when a dispatch finds its context gone or finalized.
     */
    private final Map<String, Integer> chainAttempts = new ConcurrentHashMap<>();
    /**
     * Set before the startup purchase query and cleared in finishStartupWithUnfinished. It blocks
     * a second startup run and any background sweep in between.
     */
    private volatile boolean startupRunning;
    private volatile boolean backgroundRecoveryScheduled;
    /** Delayed recovery attempts posted and not yet run. */
    private final AtomicInteger pendingRecoveryAttempts = new AtomicInteger();
    /**
     * True after the most recent purchase query returned an error code. It tells
     * scheduleBackgroundRecovery to query purchases again.
     */
    private volatile boolean purchasesQueryPending;

    public OrderRecoveryEngine(CommonSdkConfig config, BillingManager billing,
                               OrderContextStore store, PurchaseFlowController flow,
                               TelemetryManager telemetry) {
        this.config = config;
        this.billing = billing;
        this.store = store;
        this.flow = flow;
        this.telemetry = telemetry;
        // Registering here lets the flow call scheduleRecovery and onPurchasesRestored from the
        // moment the engine exists.
        flow.setRecoveryDelegate(this);
    }

    public interface Callback {
        void onResult(boolean success, String errorMessage);
    }


    public void runStartupRecovery(final Callback callback) {
        // A call during a running startup pass gets success at once without waiting for the first
        // pass to finish.
        if (startupRunning) {
            callback.onResult(true, "");
            return;
        }
        startupRunning = true;
        // Clearing the counters gives every chain its full retry budget again.
        chainAttempts.clear();

        billing.queryPurchases(new BillingManager.PurchasesCallback() {
            @Override
            public void onResult(List<Purchase> purchases, String errorCode) {
                // The result handling is posted through MainThreadExecutor, so the flag updates,
                // store walk and flow calls run there and not on the thread that delivers the
                // billing callback.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty error code means success. On failure the restored
                        // purchases are skipped, but the stored contexts below are still
                        // processed.
                        if (errorCode != null && !errorCode.isEmpty()) {
                            purchasesQueryPending = true;
                            telemetry.trackBuiltIn("sdk_order_recovery_result",
                                    Json.object()
                                            .put("result", "query_failed")
                                            .put("error_code", errorCode));
                        } else {
                            purchasesQueryPending = false;
                            handleRestoredPurchases(purchases);
                        }
                        finishStartupWithUnfinished(callback);
                    }
                });
            }
        });
    }

    private void handleRestoredPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Only purchases in the PURCHASED state are passed on; all other purchase states are
            // ignored.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                flow.observePurchase(purchase, true);
            }
        }
    }

    private void finishStartupWithUnfinished(Callback callback) {
        List<OrderContext> unfinished = store.loadUnfinished();
        int remaining = 0;
        // The checks run in order. Finalization-pending and host-handled contexts retry
        // finalization. ORDER_CREATED without a sealed token restarts at attempt 0 under
        // "startup_query". ORDER_CREATED with a token, PURCHASE_OBSERVED and VERIFIED resume at
        // their stored attemptCount.
        for (OrderContext context : unfinished) {
            if (OrderContext.STATE_FINALIZATION_PENDING.equals(context.resultState)
                    || OrderContext.STATE_HOST_HANDLED.equals(context.resultState)) {
                flow.retryFinalization(context);
                continue;
            }
            if (!hasToken(context) && OrderContext.STATE_ORDER_CREATED.equals(context.resultState)) {
                flow.recoverContext(context, "startup_query", 0);
                continue;
            }
            if (OrderContext.STATE_PURCHASE_OBSERVED.equals(context.resultState)
                    || OrderContext.STATE_VERIFIED.equals(context.resultState)
                    || OrderContext.STATE_ORDER_CREATED.equals(context.resultState)) {
                flow.recoverContext(context, "startup_recover", context.attemptCount);
                continue;
            }
            // Only contexts in states that none of the branches above handle are counted here.
            remaining++;
        }
        // Both branches clear startupRunning and report success; only the telemetry result
        // differs, "done" or "resumed".
        if (remaining == 0) {
            startupRunning = false;
            telemetry.trackBuiltIn("sdk_order_recovery_result",
                    Json.object().put("result", "done").put("chain", "startup"));
            callback.onResult(true, "");
        } else {
            startupRunning = false;
            telemetry.trackBuiltIn("sdk_order_recovery_result",
                    Json.object().put("result", "resumed").put("chain", "startup"));
            callback.onResult(true, "");
        }
    }

    @Override
    public void scheduleRecovery(final OrderContext context, final String chain, String reason) {
        // Example: with recoveryMaxRetries 3, calls that find 0, 1 or 2 attempts post a retry. The
        // fourth call finds 3, logs the chain as exhausted and posts nothing.
        int attempts = chainAttempts.containsKey(chain) ? chainAttempts.get(chain) : 0;
        if (attempts >= config.recoveryMaxRetries) {
            SdkLogger.w("recovery exhausted for chain " + chain);
            telemetry.trackBuiltIn("sdk_order_recovery_result",
                    Json.object().put("result", "exhausted").put("chain", chain));
            return;
        }
        chainAttempts.put(chain, attempts + 1);
        // One count covers every chain. While any delayed attempt is pending,
        // scheduleBackgroundRecovery does nothing.
        pendingRecoveryAttempts.incrementAndGet();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The count drops before dispatch, so a retry that schedules another one raises it
                // again rather than leaving it one too high.
                pendingRecoveryAttempts.decrementAndGet();
                dispatchRecoveryAttempt(context, chain);
            }
        }, config.recoveryRetryIntervalMs);
    }

    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
        handleRestoredPurchases(purchases);
    }

    private void dispatchRecoveryAttempt(OrderContext context, String chain) {
        // The store is re-read because the context passed to scheduleRecovery may have changed
        // during the delay.
        OrderContext latest = store.find(context.transactionKey);
        // Dropping the counter lets a later use of the same chain name start again from 0.
        if (latest == null || latest.isFinalized()) {
            chainAttempts.remove(chain);
            return;
        }
        if (OrderContext.STATE_FINALIZATION_PENDING.equals(latest.resultState)
                || OrderContext.STATE_HOST_HANDLED.equals(latest.resultState)) {
            flow.retryFinalization(latest);
            return;
        }
        // The copy differs only by attemptCount plus one and the current time as its last
        // argument. It is saved before recoverContext, so the increment survives a restart.
        OrderContext copy = new OrderContext(
                latest.transactionKey,
                latest.source,
                latest.productId,
                latest.productKind,
                latest.paymentBackendMode,
                latest.orderNo,
                latest.purchaseTokenSealed,
                latest.purchaseTokenHash,
                latest.orderId,
                latest.rewardJson,
                latest.grantId,
                latest.projectionJson,
                latest.resultState,
                latest.purchaseState,
                latest.attemptCount + 1,
                latest.createdAt,
                System.currentTimeMillis());
        store.upsert(copy);
        // The attempt passed on is the larger of the chain count and the stored count. Example: a
        // chain count of 2 and an attemptCount of 5 gives 5. A missing chain entry defaults to 1.
        int attempts = chainAttempts.containsKey(chain) ? chainAttempts.get(chain) : 1;
        flow.recoverContext(copy, chain, Math.max(attempts, copy.attemptCount));
    }

    public void scheduleBackgroundRecovery() {
        // Skipped while startup runs, while an earlier background query is unanswered, or while
        // any delayed retry of any chain is still waiting.
        if (startupRunning || backgroundRecoveryScheduled || pendingRecoveryAttempts.get() > 0) {
            return;
        }
        // The query is repeated only after a failed query and only when billing is ready. On
        // another error, purchasesQueryPending stays true so the next call tries again.
        if (purchasesQueryPending && billing.isReady()) {
            backgroundRecoveryScheduled = true;
            billing.queryPurchases(new BillingManager.PurchasesCallback() {
                @Override
                public void onResult(List<Purchase> purchases, String errorCode) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            backgroundRecoveryScheduled = false;
                            if (errorCode == null || errorCode.isEmpty()) {
                                purchasesQueryPending = false;
                                handleRestoredPurchases(purchases);
                            }
                        }
                    });
                }
            });
        }
        // This sweep runs immediately rather than after the query above. Unlike startup,
        // ORDER_CREATED without a token also resumes here at its stored attemptCount. States not
        // listed are skipped.
        for (OrderContext context : store.loadUnfinished()) {
            if (OrderContext.STATE_FINALIZATION_PENDING.equals(context.resultState)
                    || OrderContext.STATE_HOST_HANDLED.equals(context.resultState)) {
                flow.retryFinalization(context);
                continue;
            }
            if (OrderContext.STATE_PURCHASE_OBSERVED.equals(context.resultState)
                    || OrderContext.STATE_VERIFIED.equals(context.resultState)
                    || OrderContext.STATE_ORDER_CREATED.equals(context.resultState)) {
                flow.recoverContext(context, "background_recover", context.attemptCount);
            }
        }
    }

    /**
     * A context has a token only when its sealed token is a non-empty string.
     */
    private static boolean hasToken(OrderContext context) {
        return context.purchaseTokenSealed != null && !context.purchaseTokenSealed.isEmpty();
    }
}
