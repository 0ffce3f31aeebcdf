/*
 * Drives PurchaseFlowController through a Rig. Each test starts a purchase, feeds the Play Billing
 * purchase callback by hand, and checks the OnPurchaseResult event and the stored OrderContext
 * before and after finishPurchase. Rig.drain follows each step, so io work and its main-thread
 * callbacks finish before the assertions run.
 */
package com.privebex.sdk.billing;

import static com.privebex.sdk.core.TransactionKeys.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowControllerTest {

    /**
     * Starts a purchase of gems and returns the order number of the first unfinished order in the
     * store. Any earlier order must therefore already be finished or removed.
     */
    private static String buy(Rig r) {
        r.flow.startPurchase("gems");
        Rig.drain();
        return r.store.loadUnfinished().get(0).orderNo;
    }

    @Test
    public void purchaseIsVerifiedDeliveredFinalizedAndReducedToAudit() throws Exception {
        Rig r = new Rig(true);
        // The price comes from the product details that the mocked client returns. A product with
        // no details gives an empty string, not null.
        assertEquals("$0.99", r.flow.cachedLocalizedPrice("gems"));
        assertEquals("", r.flow.cachedLocalizedPrice("other"));
        String orderNo = buy(r);
        // zzc() is 5.1.0's only getter of the obfuscated profile id.
        verify(r.client).launchBillingFlow(any(), argThat(p -> orderNo.equals(p.zzc())));
        // The purchase's profile id is the order number, which lets the flow match the purchase to
        // the order it created.
        r.billing.onPurchasesUpdated(Rig.result(0), List.of(Rig.purchase(orderNo, "tok-1")));
        Rig.drain();
        String result = r.last().toString();
        // Comparing the whole string fixes the field order and shows that the reward is carried as
        // an escaped JSON string.
        assertEquals("{\"ok\":true,\"errorCode\":\"\",\"productId\":\"gems\",\"orderNo\":\"" + orderNo
                + "\",\"reward\":\"{\\\"gems\\\":100}\",\"restored\":false}", result);
        OrderContext v = r.store.find(orderNo);
        // The stored order keeps the SHA-256 hex of the token plus a copy sealed with the
        // installation id, and its projectionJson equals the delivered result.
        assertEquals(sha256Hex("tok-1"), v.purchaseTokenHash);
        assertEquals("tok-1", unseal(v.purchaseTokenSealed, r.prefs.getOrCreateInstallationId()));
        assertEquals(result, v.projectionJson);

        // Accepting the result consumes the purchase and reduces the order to an audit record: the
        // sealed token and the reward are dropped.
        r.flow.finishPurchase("gems", true);
        Rig.drain();
        verify(r.client).consumeAsync(any(), any());
        OrderContext done = r.store.find(orderNo);
        assertNull(done.purchaseTokenSealed);
        assertNull(done.rewardJson);
        // Concatenation checks four fields at once: state completed, with grant id, creation time
        // and backend mode unchanged.
        assertEquals(OrderContext.STATE_COMPLETED + v.grantId + v.createdAt + "direct",
                done.resultState + done.grantId + done.createdAt + done.paymentBackendMode);
    }

    @Test
    public void cancelDeclineAndNoPlayStore() throws Exception {
        Rig r = new Rig(true);
        String cancelled = buy(r);
        // Code 1 with no purchases ends as USER_CANCELED, and the order is removed from the store.
        r.billing.onPurchasesUpdated(Rig.result(1), null);
        Rig.drain();
        assertEquals("USER_CANCELED", r.last().getString("errorCode"));
        assertNull(r.store.find(cancelled));

        // The host declines: the result is delivered again later, marked restored.
        String paid = buy(r);
        r.billing.onPurchasesUpdated(Rig.result(0), List.of(Rig.purchase(paid, "tok-p")));
        Rig.drain();
        int delivered = r.events.names.size();
        // Declining leaves the order unfinished. Two seconds of looper time then bring exactly one
        // more event, which is flagged restored.
        r.flow.finishPurchase("gems", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(delivered + 1, r.events.names.size());
        assertTrue(r.last().getBoolean("restored"));

        // The real client finds no Play Store under Robolectric.
        Rig real = new Rig(false);
        Rig.drain();
        assertFalse(real.flow.canUsePayments());
        real.flow.startPurchase("gems");
        Rig.drain();
        assertEquals("BILLING_UNAVAILABLE", real.last().getString("errorCode"));
    }
}
