/*
 * Stand-in for Google Play Billing's BillingClient: the billing library is served by no registry
 * reached here, so this file and the others in this folder hold only the members GuestTokenStore
 * calls. It connects at once and offers each queried product that prices.properties names. It
 * answers unpaid: a billing flow leaves a PENDING purchase, and only a test's own call to
 * completePendingPurchases() turns it into PURCHASED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Builds without the listener the Play library requires and ignores the context and settings;
 * completePendingPurchases() calls no listener, though Play reports a finished pending purchase to
 * onPurchasesUpdated, so callers see the change only by querying or through a Purchase they
 * already hold.
 */
public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        private BillingResponseCode() {}
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> productDetails;

        QueryProductDetailsResult(List<ProductDetails> productDetails) {
            this.productDetails = productDetails;
        }

        public List<ProductDetails> getProductDetailsList() {
            return productDetails;
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** The purchases of the device's Play account, shared by every client. */
    private static final List<Purchase> OWNED = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: Google Play confirms the payment of every pending purchase. */
    public static void completePendingPurchases() {
        synchronized (OWNED) {
            for (Purchase purchase : OWNED) {
                purchase.state = Purchase.PurchaseState.PURCHASED;
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Properties prices = new Properties();
        // Each query rereads prices.properties, and details are listed even while disconnected,
        // where the Play library answers with an empty list.
        try (InputStreamReader reader = new InputStreamReader(BillingClient.class.getResourceAsStream("prices.properties"), StandardCharsets.UTF_8)) {
            prices.load(reader);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (prices.containsKey(product.id)) {
                found.add(new ProductDetails(product.id, prices.getProperty(product.id)));
            }
        }
        listener.onProductDetailsResponse(result(), new QueryProductDetailsResult(found));
    }

    /**
     * No purchase screen appears: each product at once becomes its own PENDING purchase with a
     * random token, without any user action.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result();
        }
        List<Purchase> made = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams product : params.products) {
            made.add(new Purchase(product.details.getProductId(), UUID.randomUUID().toString(), params.accountId));
        }
        synchronized (OWNED) {
            OWNED.addAll(made);
        }
        listener.onPurchasesUpdated(result(), made);
        return result();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (OWNED) {
            owned = new ArrayList<>(OWNED);
        }
        listener.onQueryPurchasesResponse(result(), owned);
    }

    private BillingResult result() {
        return new BillingResult(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
