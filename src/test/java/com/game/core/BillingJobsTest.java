/*
 * Drives the billing manager of a launched MainActivity through connect, disconnect, inventory
 * query, purchase, owned-purchase query and consume, and checks the OnGooglePayResult messages it
 * sends to Lua. Each step ends by draining luaCalls, so every assertion sees only the messages of
 * the calls just made. connectedWithProducts leaves the manager connected with gem_1 and gem_2
 * queried, and onlyResult parses the single JSON reply that follows a call.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.game.utils.modules.BillingManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class BillingJobsTest extends GameTestBase {
    /**
     * The reply to a successful connection is code 100 with empty data; disconnecting answers code
     * 200 instead.
     */
    private static final String CONNECTED = "OnGooglePayResult#{\"code\":100,\"data\":\"\"}";

    private BillingManager billing() {
        return activity._getMainMgr()._getBillingMgr();
    }

    private BillingManager connectedWithProducts() {
        BillingManager billing = billing();
        billing._initialize();
        billing._queryInventory("[\"gem_1\",\"gem_2\"]");
        // Drains the connect and query messages so that each test sees only its own replies.
        luaCalls();
        return billing;
    }

    private JSONObject onlyResult() throws Exception {
        List<String> calls = luaCalls();
        // Fails, listing every call, unless exactly one message reached Lua.
        assertEquals(calls.toString(), 1, calls.size());
        // Strips the callback name and its separator, leaving the JSON payload.
        return new JSONObject(calls.get(0).substring("OnGooglePayResult#".length()));
    }

    @Test
    public void connectsAndDisconnects() {
        billing()._initialize();
        assertEquals(List.of(CONNECTED), luaCalls());
        billing()._initialize();
        assertEquals("already connected answers at once", List.of(CONNECTED), luaCalls());
        billing()._uninitialize();
        assertEquals(List.of("OnGooglePayResult#{\"code\":200,\"data\":\"\"}"), luaCalls());
        assertFalse(billing().isBillingReady());
    }

    @Test
    public void callWhileNotConnectedOnlyConnects() {
        billing()._queryInventory("[\"gem_1\"]");
        // A call made before connecting only connects: the query does not run, so no price is
        // known afterwards.
        assertEquals(List.of(CONNECTED), luaCalls());
        assertEquals("", billing()._getPrice("gem_1"));
    }

    @Test
    public void pricesComeFromTheQuery() {
        billing()._initialize();
        assertEquals("before any query", "", billing()._getPrice("gem_1"));
        billing()._queryInventory("[\"gem_1\",\"unknown_item\"]");
        luaCalls();
        assertEquals("$0.99", billing()._getPrice("gem_1"));
        assertEquals("", billing()._getPrice("unknown_item"));
        assertEquals("listed in the store, not queried", "", billing()._getPrice("gem_2"));
    }

    @Test
    public void payWithoutPaymentOrForUnknownItemFails() throws Exception {
        BillingManager billing = connectedWithProducts();
        billing._payByGoogle("{\"playerId\":\"p1\",\"orderId\":\"o1\",\"identifier\":\"gem_9\"}");
        assertEquals("Cant find identifier:gem_9", onlyResult().getString("data"));
        billing._payByGoogle("{\"playerId\":\"p1\",\"orderId\":\"o1\",\"identifier\":\"gem_1\"}");
        // Without payNextFlow the purchase flow answers code 1, user canceled.
        JSONObject canceled = onlyResult();
        assertEquals(1, canceled.getInt("code"));
        assertEquals("onPurchasesUpdated: User canceled the purchase", canceled.getString("data"));
    }

    @Test
    public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
        BillingManager billing = connectedWithProducts();
        // Lets the next purchase flow succeed, unlike the canceled flow in the test above.
        BillingClient.payNextFlow();
        billing._payByGoogle("{\"playerId\":\"p1\",\"orderId\":\"o1\",\"identifier\":\"gem_2\"}");
        JSONObject paid = onlyResult();
        assertEquals(0, paid.getInt("code"));
        assertEquals("p1", paid.getString("playerId"));
        assertEquals("o1", paid.getString("orderId"));
        // The token is kept to match it against the owned-purchase query and to consume the
        // purchase.
        String token = paid.getString("glPurchaseToken");
        assertTrue(paid.getString("signedData").contains("\"productId\":\"gem_2\""));

        BillingClient.payNextFlow();
        billing._payByGoogle("{\"playerId\":\"p1\",\"orderId\":\"o2\",\"identifier\":\"gem_2\"}");
        // While gem_2 is owned and not consumed, a second payment fails even though the flow was
        // set to pay.
        assertEquals("onPurchasesUpdated: The user already owns this item", onlyResult().getString("data"));

        billing._queryPurchases();
        JSONObject owned = onlyResult();
        assertEquals(0, owned.getInt("code"));
        assertEquals(token, owned.getString("glPurchaseToken"));

        billing._consumeAsync(token);
        // Discards the consume reply; only the state it leaves behind is checked.
        luaCalls();
        billing._queryPurchases();
        // With nothing owned, the query sends no message at all rather than an empty success.
        assertEquals(List.of(), luaCalls());
        assertTrue(billing.purchases.isEmpty());
    }
}
