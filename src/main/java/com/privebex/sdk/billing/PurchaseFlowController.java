/*
 * Runs each in-app order through a chain of stored states. startPurchase asks the server for an
 * order and saves a row keyed by the order number in ORDER_CREATED. It then opens the billing flow
 * with that number as the profile id. Billing results come back through onPurchasesUpdated into
 * observePurchase, which finds the row and stores the sealed token as PURCHASE_OBSERVED. verify
 * then has the server check the purchase; on success the row becomes VERIFIED and OnPurchaseResult
 * carries the reward. The host answers with finishPurchase, which moves to HOST_HANDLED, and
 * retryFinalization then finalizes on the server, consumes in billing and marks the row COMPLETED.
 * Retryable failures go to the RecoveryDelegate, which later calls recoverContext.
 */
package com.privebex.sdk.billing;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.ActivityTracker;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.direct.DirectHttpClient;
import com.privebex.sdk.direct.DirectSessionStore;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Carries an order through ORDER_CREATED -> PURCHASE_OBSERVED -> VERIFIED -> HOST_HANDLED ->
 * COMPLETED (or FINALIZATION_PENDING). Server calls run on io; rows, events and billing calls
 * are handled on the main thread.
 */
public final class PurchaseFlowController {

    /**
     * scheduleRecovery receives the row, a chain name such as "verify", "deliver" or "finalize"
     * (or the chain recoverContext was given) and a reason. onPurchasesRestored receives the owned
     * purchases after ITEM_ALREADY_OWNED.
     */
    public interface RecoveryDelegate {
        void scheduleRecovery(OrderContext context, String chain, String reason);

        void onPurchasesRestored(List<Purchase> purchases);
    }

    /**
     * Every outcome, good or bad, is emitted under this one name with the payload built by result.
     */
    private static final String EVENT = "OnPurchaseResult";

    private final EventDispatcher dispatcher;
    private final BillingManager billing;
    private final OrderContextStore store;
    private final DirectBusinessGateway gateway;
    private final DirectSessionStore session;
    private final SdkPreferences prefs;
    private final TelemetryManager telemetry;
    private final ActivityTracker activities;
    private final String paymentBackendMode;
    /** Rows with a verify or finalization in progress, so two paths never run one order at once. */
    private final Set<String> busy = new HashSet<>();
    /**
     * Must be set before any retryable failure, failed host delivery or ITEM_ALREADY_OWNED result
     * can occur.
     */
    private RecoveryDelegate delegate;
    /** The order whose billing flow is showing; a cancel or a billing error deletes it. */
    private OrderContext launching;

    public PurchaseFlowController(CommonSdkConfig config, EventDispatcher dispatcher, BillingManager billing,
                                  OrderContextStore store, DirectBusinessGateway gateway,
                                  DirectSessionStore session, SdkPreferences prefs, TelemetryManager telemetry,
                                  ActivityTracker activities, String paymentBackendMode) {
        this.dispatcher = dispatcher;
        this.billing = billing;
        this.store = store;
        this.gateway = gateway;
        this.session = session;
        this.prefs = prefs;
        this.telemetry = telemetry;
        this.activities = activities;
        this.paymentBackendMode = paymentBackendMode;
        // Registers itself, so BillingManager forwards purchase updates here.
        billing.setFlow(this);
    }

    public void setRecoveryDelegate(RecoveryDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean canUsePayments() {
        return billing.isReady() && session.isSignedIn(System.currentTimeMillis() / 1000);
    }

    public String cachedLocalizedPrice(String productId) {
        return billing.cachedPrice(productId);
    }

    public void startPurchase(final String productId) {
        if (!canUsePayments()) {
            // Billing is checked first: with billing down the code is BILLING_UNAVAILABLE even
            // when not signed in.
            report(false, billing.isReady() ? "NOT_SIGNED_IN" : "BILLING_UNAVAILABLE", productId, "", "", false);
            return;
        }
        MainThreadExecutor.io(() -> {
            DirectHttpClient.Response r = gateway.createOrder(productId);
            MainThreadExecutor.post(() -> {
                if (!r.ok()) {
                    telemetry.trackTransportError("/order/create", r.errorCode, r.status);
                    report(false, r.errorCode, productId, "", "", false);
                    return;
                }
                // The order number serves as the row key and as the billing profile id, so
                // observePurchase can match the purchase back to this row.
                String orderNo = r.body.optString("orderNo");
                long now = System.currentTimeMillis();
                // The row is saved before the sheet opens, so an order whose flow never finished
                // can be found by startup recovery and deleted there.
                OrderContext row = save(new OrderContext(orderNo, "purchase", productId, "inapp",
                        paymentBackendMode, orderNo, null, null, null, null, null, null,
                        OrderContext.STATE_ORDER_CREATED, 0, 0, now, now));
                // With no current activity, BillingManager returns BILLING_ERROR and the row is
                // abandoned at once.
                String error = billing.launchPurchase(activities.current(), productId, orderNo);
                if (error.isEmpty()) {
                    launching = row;
                } else {
                    abandon(row, error);
                }
            });
        });
    }

    /** Forwarded by BillingManager from the Play client. */
    void onPurchasesUpdated(String errorCode, List<Purchase> purchases) {
        // launching is cleared on every update, so a later error cannot delete an order that has
        // already been answered.
        OrderContext row = launching;
        launching = null;
        if (errorCode.isEmpty()) {
            if (purchases != null) {
                for (Purchase p : purchases) observePurchase(p, false);
            }
            return;
        }
        // For example USER_CANCELED deletes the row and emits ok false with errorCode
        // USER_CANCELED.
        if (row != null) abandon(row, errorCode);
        // An unconsumed earlier purchase blocks this one; hand the owned purchases to recovery.
        if ("ITEM_ALREADY_OWNED".equals(errorCode)) {
            // If the query for owned purchases fails, nothing more happens.
            billing.queryPurchases((list, error) -> MainThreadExecutor.post(() -> {
                if (error.isEmpty()) delegate.onPurchasesRestored(list);
            }));
        }
    }

    private void abandon(OrderContext row, String errorCode) {
        store.delete(row.transactionKey);
        report(false, errorCode, row.productId, row.orderNo, "", false);
    }

    public void observePurchase(Purchase purchase, boolean restored) {
        String token = purchase.getPurchaseToken();
        // The token is matched by its hash and stored only sealed.
        String hash = TransactionKeys.sha256Hex(token);
        AccountIdentifiers ids = purchase.getAccountIdentifiers();
        // The order number comes back from the profile id set in launchPurchase; it is null when
        // billing returns no identifiers.
        String orderNo = ids == null ? null : ids.getObfuscatedProfileId();
        OrderContext row = store.findByTokenHash(hash);
        // Lookup goes by token hash first, then by order number.
        if (row == null && orderNo != null) row = store.findByOrderNo(orderNo);
        if (row == null) {
            long now = System.currentTimeMillis();
            // An unmatched purchase gets a new "restore" row keyed by its token hash, with the
            // first product id or "".
            String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
            row = new OrderContext(hash, "restore", productId, "inapp", paymentBackendMode, orderNo,
                    null, null, null, null, null, null, OrderContext.STATE_ORDER_CREATED, 0, 0, now, now);
        } else if (!OrderContext.STATE_ORDER_CREATED.equals(row.resultState)
                && !OrderContext.STATE_PURCHASE_OBSERVED.equals(row.resultState)) {
            // Verified or finished rows go on by their state in recoverContext, never verify again.
            return;
        }
        int state = purchase.getPurchaseState();
        OrderContext observed = save(copy(row, OrderContext.STATE_PURCHASE_OBSERVED,
                TransactionKeys.seal(token, sealKey()), hash, purchase.getOrderId(),
                row.rewardJson, row.grantId, row.projectionJson, state));
        // A PENDING purchase stays PURCHASE_OBSERVED and is not verified until it is observed
        // again in another state.
        if (state != Purchase.PurchaseState.PENDING) verify(observed, "verify", restored);
    }

    private void verify(final OrderContext ctx, final String chain, final boolean restored) {
        // add returns false while this row is already being verified or finalized, so a second
        // call returns without doing anything.
        if (!busy.add(ctx.transactionKey)) return;
        // The token is unsealed on the main thread before the io hop.
        final String token = TransactionKeys.unseal(ctx.purchaseTokenSealed, sealKey());
        MainThreadExecutor.io(() -> {
            DirectHttpClient.Response r = gateway.verifyOrder(ctx.orderNo, ctx.productId, token, ctx.orderId);
            MainThreadExecutor.post(() -> {
                // busy is cleared first, so a later retry of this row can start.
                busy.remove(ctx.transactionKey);
                // latest reloads the row in case it changed while the call ran; if the row is
                // gone, ctx is used.
                OrderContext cur = latest(ctx);
                if (r.ok()) {
                    // The reward is the JSON text of the field; a missing field gives the text
                    // "null".
                    String reward = String.valueOf(r.body.opt("reward"));
                    Json.Obj payload = result(true, "", cur.productId, cur.orderNo, reward, restored);
                    // The row is saved as VERIFIED before the event goes out, so a finishPurchase
                    // sent in reply to the event finds it.
                    save(copy(cur, OrderContext.STATE_VERIFIED, cur.purchaseTokenSealed, cur.purchaseTokenHash,
                            cur.orderId, reward, r.body.optString("grantId"), payload.toString(), cur.purchaseState));
                    dispatcher.emit(EVENT, payload);
                    return;
                }
                telemetry.trackTransportError("/order/verify", r.errorCode, r.status);
                // On a retryable error the row keeps its state and recovery tries again under the
                // same chain.
                if (r.retryable) {
                    delegate.scheduleRecovery(cur, chain, r.errorCode);
                } else {
                    // The server rejected the purchase: report it and close the row.
                    report(false, r.errorCode, cur.productId, cur.orderNo, "", restored);
                    save(copy(cur, OrderContext.STATE_COMPLETED));
                    store.reduceToAudit(cur.transactionKey);
                }
            });
        });
    }

    /** The host's answer for the oldest VERIFIED order of the product. */
    public void finishPurchase(String productId, boolean success) {
        // Only the first matching row the store returns is handled in each call; with no VERIFIED
        // row for the product, nothing happens.
        for (OrderContext row : store.loadByStates(Collections.singletonList(OrderContext.STATE_VERIFIED))) {
            if (!row.productId.equals(productId)) continue;
            if (success) {
                // HOST_HANDLED is stored before finalizing, so if this stops partway,
                // recoverContext picks the row up at finalization.
                retryFinalization(save(copy(row, OrderContext.STATE_HOST_HANDLED)));
            } else {
                // The row stays VERIFIED, and recovery will emit its result again later.
                delegate.scheduleRecovery(row, "deliver", "host_not_handled");
            }
            return;
        }
    }

    public void retryFinalization(final OrderContext ctx) {
        // The row stays in busy across both finalize and consume; it is released on completion or
        // in finalizationPending.
        if (!busy.add(ctx.transactionKey)) return;
        MainThreadExecutor.io(() -> {
            DirectHttpClient.Response r = gateway.finalizeOrder(ctx.orderNo, ctx.grantId);
            MainThreadExecutor.post(() -> {
                if (!r.ok()) {
                    telemetry.trackTransportError("/order/finalize", r.errorCode, r.status);
                    finalizationPending(ctx, r.errorCode);
                    return;
                }
                // The purchase is consumed only after the server has finalized the order;
                // consuming lets the product be bought again.
                billing.consume(TransactionKeys.unseal(ctx.purchaseTokenSealed, sealKey()),
                        error -> MainThreadExecutor.post(() -> {
                            if (!error.isEmpty()) {
                                finalizationPending(ctx, error);
                                return;
                            }
                            busy.remove(ctx.transactionKey);
                            save(copy(latest(ctx), OrderContext.STATE_COMPLETED));
                            // Once COMPLETED, the row is reduced to its audit form.
                            store.reduceToAudit(ctx.transactionKey);
                        }));
            });
        });
    }

    /**
     * Clears busy first, so the scheduled recovery can enter retryFinalization again.
     */
    private void finalizationPending(OrderContext ctx, String reason) {
        busy.remove(ctx.transactionKey);
        OrderContext cur = save(copy(latest(ctx), OrderContext.STATE_FINALIZATION_PENDING));
        delegate.scheduleRecovery(cur, "finalize", reason);
    }

    /** Resumes a stored row by its state; called by the recovery engine. */
    public void recoverContext(OrderContext ctx, String chain, int attempts) {
        telemetry.trackBuiltIn("sdk_order_recover", Json.object()
                .put("chain", chain).put("state", ctx.resultState).put("attempts", attempts));
        // A null or empty sealed token counts as no purchase yet.
        boolean hasToken = ctx.purchaseTokenSealed != null && !ctx.purchaseTokenSealed.isEmpty();
        switch (ctx.resultState) {
            case OrderContext.STATE_ORDER_CREATED:
            case OrderContext.STATE_PURCHASE_OBSERVED:
                // A row with a token that is not pending is verified again, with restored set to
                // true.
                if (hasToken && !ctx.isPendingPurchase()) {
                    verify(ctx, chain, true);
                } else if (!hasToken && OrderContext.STATE_ORDER_CREATED.equals(ctx.resultState)
                        && "startup_query".equals(chain)) {
                    // No purchase came back for this order at startup: the flow never completed.
                    store.delete(ctx.transactionKey);
                }
                break;
            case OrderContext.STATE_VERIFIED:
                // Re-emits the stored result without changing the state; the host is expected to
                // answer with finishPurchase.
                dispatcher.emit(EVENT, result(true, "", ctx.productId, ctx.orderNo, ctx.rewardJson, true));
                break;
            case OrderContext.STATE_HOST_HANDLED:
            case OrderContext.STATE_FINALIZATION_PENDING:
                retryFinalization(ctx);
                break;
            // COMPLETED and unknown states are left alone.
            default:
                break;
        }
    }

    /**
     * Sealing and unsealing both use the installation id, so stored tokens are read back with the
     * same value.
     */
    private String sealKey() {
        return prefs.getOrCreateInstallationId();
    }

    private OrderContext latest(OrderContext ctx) {
        OrderContext cur = store.find(ctx.transactionKey);
        return cur != null ? cur : ctx;
    }

    private OrderContext save(OrderContext ctx) {
        store.upsert(ctx);
        return ctx;
    }

    private void report(boolean ok, String errorCode, String productId, String orderNo, String reward,
                        boolean restored) {
        dispatcher.emit(EVENT, result(ok, errorCode, productId, orderNo, reward, restored));
    }

    private static Json.Obj result(boolean ok, String errorCode, String productId, String orderNo,
                                   String reward, boolean restored) {
        // A null order number is sent as "".
        return Json.object().put("ok", ok).put("errorCode", errorCode).put("productId", productId)
                .put("orderNo", orderNo == null ? "" : orderNo).put("reward", reward).put("restored", restored);
    }

    private static OrderContext copy(OrderContext c, String state) {
        return copy(c, state, c.purchaseTokenSealed, c.purchaseTokenHash, c.orderId, c.rewardJson,
                c.grantId, c.projectionJson, c.purchaseState);
    }

    private static OrderContext copy(OrderContext c, String state, String sealed, String hash, String orderId,
                                     String reward, String grantId, String projection, int purchaseState) {
        // Keeps the key, source, product, mode, order number, attempt count and creation time, and
        // stamps updatedAt with now.
        return new OrderContext(c.transactionKey, c.source, c.productId, c.productKind, c.paymentBackendMode,
                c.orderNo, sealed, hash, orderId, reward, grantId, projection, state, purchaseState,
                c.attemptCount, c.createdAt, System.currentTimeMillis());
    }
}
