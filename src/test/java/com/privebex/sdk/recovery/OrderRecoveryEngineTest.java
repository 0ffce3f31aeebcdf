/*
 * Tests OrderRecoveryEngine over a Rig. The cases are startup recovery of orders seeded in
 * different states, a failed purchase query repeated by background recovery, and verify retries
 * while the server is down.
 */
package com.privebex.sdk.recovery;

import static com.privebex.sdk.TestSupport.await;
import static com.privebex.sdk.billing.OrderContext.*;
import static com.privebex.sdk.core.TransactionKeys.sha256Hex;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.QueryPurchasesParams;
import com.privebex.sdk.billing.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderRecoveryEngineTest {

    @Test
    public void startupResumesStoredOrdersByState() throws Exception {
        Rig r = new Rig(true);
        // The handled order gets a real server order and grant, so finalizing it can succeed. The
        // gone order exists only locally and has no token.
        String handled = r.gateway.createOrder("gems").body.getString("orderNo");
        String grant = r.gateway.verifyOrder(handled, "gems", "tok-h", "").body.getString("grantId");
        r.put("gone", STATE_ORDER_CREATED, null, null);
        r.put(handled, STATE_HOST_HANDLED, "tok-h", grant);
        r.put("verified", STATE_VERIFIED, "tok-v", "g");
        // Waits until the host-handled order is finalized. By then the created order without a
        // purchase has been deleted, and a result flagged restored has been delivered.
        r.recovery.runStartupRecovery((ok, msg) -> { });
        await(() -> r.store.find(handled).isFinalized());
        assertNull(r.store.find("gone"));
        assertTrue(r.last().getBoolean("restored"));
    }

    @Test
    public void failedQueryIsRepeatedAndRetriesStopAtBudget() throws Exception {
        Rig r = new Rig(true);
        // A non-zero query code makes the startup purchase query fail.
        r.queryCode = 6;
        r.recovery.runStartupRecovery((ok, msg) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        r.queryCode = 0;
        // The second query returns a purchase for an order made on the server. Background recovery
        // verifies it and reports ok, and the mock has been queried twice.
        r.owned = List.of(Rig.purchase(r.gateway.createOrder("gems").body.getString("orderNo"), "tok-1"));
        r.recovery.scheduleBackgroundRecovery();
        await(() -> r.events.last("OnPurchaseResult") != null);
        assertTrue(r.last().getBoolean("ok"));
        verify(r.client, times(2)).queryPurchasesAsync(any(QueryPurchasesParams.class), any());

        // Verify keeps failing while the server is down: three delayed retries, then none.
        r.server.setAvailable(false);
        // With an empty profile id the order is stored under the SHA-256 hex of its token, as the
        // later find shows.
        r.flow.observePurchase(Rig.purchase("", "tok-2"), false);
        // Each 1100 ms idle passes the 1000 ms retry interval, so five rounds give every scheduled
        // retry time to run while the server is down.
        for (int i = 0; i < 5; i++) {
            Rig.drain();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        Rig.drain();
        r.server.setAvailable(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Rig.drain();
        OrderContext stuck = r.store.find(sha256Hex("tok-2"));
        // Bringing the server back does not move the order on: it stays in PURCHASE_OBSERVED with
        // attemptCount 3.
        assertEquals(STATE_PURCHASE_OBSERVED + 3, stuck.resultState + stuck.attemptCount);
    }
}
