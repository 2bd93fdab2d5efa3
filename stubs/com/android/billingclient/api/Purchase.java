// Stand-in for Google Play Billing: a purchase that the stand-in store made, and the owned purchases that it lists.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String purchaseToken;
    private final String orderId;
    private final String originalJson;
    private final String signature;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String purchaseToken, String orderId, String originalJson, String signature, AccountIdentifiers accountIdentifiers) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.originalJson = originalJson;
        this.signature = signature;
        this.accountIdentifiers = accountIdentifiers;
    }

    /**
     * Always PURCHASED here; Play Billing reads the state from the purchase and can report
     * PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }
}
