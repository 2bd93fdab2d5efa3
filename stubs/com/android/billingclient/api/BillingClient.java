// Stand-in for Google Play Billing's client: no Play Store is here, so it plays a small store of its
// own. Its products are products.properties beside it (product id = formatted price). Every answer
// is posted to the main looper, never given inside the call. A purchase flow answers unpaid (user
// canceled) unless a test has called payNextFlow(); a paid product stays owned until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static boolean payNextFlow;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private final Properties products = new Properties();
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
        try (InputStream in = BillingClient.class.getResourceAsStream("products.properties")) {
            products.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("products.properties unreadable", e);
        }
    }

    /**
     * The context is ignored here, unlike Play Billing, whose builder keeps it to bind to the
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, unlike Play Billing, where it turns on pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set, where Play Billing's build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests alone: the next purchase flow is paid instead of canceled. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        stateListener = listener;
        // Ready at once, and setup always answers OK; Play Billing binds to the store service,
        // which can fail.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
        if (stateListener != null) {
            mainHandler.post(stateListener::onBillingServiceDisconnected);
        }
    }

    /**
     * The sku type is ignored here, unlike Play Billing, which answers products of that type only.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String price = products.getProperty(sku);
            if (price != null) {
                details.add(new SkuDetails(sku, price));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        boolean paid = payNextFlow;
        payNextFlow = false;
        final BillingResult answer;
        final List<Purchase> purchases = new ArrayList<>();
        if (owned.containsKey(sku)) {
            answer = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
        } else if (!paid) {
            answer = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        } else {
            Purchase purchase = makePurchase(activity.getPackageName(), sku, params);
            owned.put(sku, purchase);
            purchases.add(purchase);
            answer = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> purchasesListener.onPurchasesUpdated(answer, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        boolean consumed = owned.values().removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        final BillingResult answer = consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }

    /**
     * Lists owned purchases of every type and ignores skuType, unlike Play Billing.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned.values()));
    }

    private static Purchase makePurchase(String packageName, String sku, BillingFlowParams params) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String orderId = "GPA." + token.substring(0, 4) + "-" + token.substring(4, 8) + "-" + token.substring(8, 12);
        try {
            String json = new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("obfuscatedProfileId", params.obfuscatedProfileId).toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not Google Play's RSA
            // signature, so a check with the app's public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(token, orderId, json, Base64.getEncoder().encodeToString(digest),
                    new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
