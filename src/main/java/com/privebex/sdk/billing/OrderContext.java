/*
 * Immutable record of one purchase as stored in the local order table; its stage is kept in
 * resultState as one of the STATE_ values below.
 */
package com.privebex.sdk.billing;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单笔订单上下文。
 */
public final class OrderContext {
    public final String transactionKey;
    public final String source;
    public final String productId;
    public final String productKind;
    public final String paymentBackendMode;      // 为 null 时存为空串
    public final String orderNo;
    public final String purchaseTokenSealed;     // 本地 seal 密文
    public final String purchaseTokenHash;
    public final String orderId;
    public final String rewardJson;
    public final String grantId;
    public final String projectionJson;
    public final String resultState;             // ORDER_CREATED / PURCHASE_OBSERVED / VERIFIED / ...
    public final int purchaseState;              // Purchase.PurchaseState
    public final int attemptCount;
    public final long createdAt;
    public final long updatedAt;

    public OrderContext(String transactionKey, String source, String productId,
            String productKind, String paymentBackendMode, String orderNo, String purchaseTokenSealed,
            String purchaseTokenHash, String orderId, String rewardJson, String grantId,
            String projectionJson, String resultState, int purchaseState, int attemptCount,
            long createdAt, long updatedAt) {
        this.transactionKey = transactionKey;
        this.source = source;
        this.productId = productId;
        this.productKind = productKind;
        // A null backend mode becomes an empty string, matching the column's NOT NULL DEFAULT ''
        // rule.
        this.paymentBackendMode = paymentBackendMode == null ? "" : paymentBackendMode;
        this.orderNo = orderNo;
        this.purchaseTokenSealed = purchaseTokenSealed;
        this.purchaseTokenHash = purchaseTokenHash;
        this.orderId = orderId;
        this.rewardJson = rewardJson;
        this.grantId = grantId;
        this.projectionJson = projectionJson;
        this.resultState = resultState;
        this.purchaseState = purchaseState;
        this.attemptCount = attemptCount;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public boolean isFinalized() {
        // Only COMPLETED counts as finalized; HOST_HANDLED, every other state and a null
        // resultState give false.
        return STATE_COMPLETED.equals(resultState);
    }

    public boolean isPendingPurchase() {
        // Compares the stored state with the Play Billing PENDING constant, so it reflects the
        // state saved here, not the live purchase.
        return purchaseState == Purchase.PurchaseState.PENDING;
    }

    /** 日志输出脱敏视图：只含去重键和关键状态，不含密文 / 奖励明细。 */
    public String auditSummary() {
        // org.json drops keys whose value is null, so a null productId or resultState is simply
        // absent. The JSONException branch returns an empty object.
        try {
            return new JSONObject()
                    .put("transactionKey", transactionKey)
                    .put("productId", productId)
                    .put("resultState", resultState)
                    .put("attemptCount", attemptCount)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    // result_state 取值
    public static final String STATE_ORDER_CREATED        = "ORDER_CREATED";
    public static final String STATE_PURCHASE_OBSERVED    = "PURCHASE_OBSERVED";
    public static final String STATE_VERIFIED             = "VERIFIED";
    public static final String STATE_FINALIZATION_PENDING = "FINALIZATION_PENDING";
    public static final String STATE_HOST_HANDLED         = "HOST_HANDLED";
    /**
     * These strings are stored verbatim in result_state, so changing one leaves existing rows with
     * a value no constant matches. COMPLETED is the only state this package tests for.
     */
    public static final String STATE_COMPLETED            = "COMPLETED";
}
