/* Stand-in for Google Play Billing's purchase record; see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }

    private final String product;
    private final String purchaseToken;
    private final String accountId;
    /**
     * The state changes in place, so a Purchase already held turns PURCHASED, whereas a Play
     * library Purchase is a fixed snapshot.
     */
    volatile int state = PurchaseState.PENDING;

    Purchase(String product, String purchaseToken, String accountId) {
        this.product = product;
        this.purchaseToken = purchaseToken;
        this.accountId = accountId;
    }

    public int getPurchaseState() {
        return state;
    }

    public List<String> getProducts() {
        return List.of(product);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountId == null ? null : new AccountIdentifiers(accountId);
    }
}
