/* Stand-in for Google Play Billing's purchase flow request; see BillingClient. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike the Play library's builders, these check nothing: a flow with no products, or product
 * params with no details, still builds, and the offer token is dropped.
 */
public final class BillingFlowParams {
    final String accountId;
    final List<ProductDetailsParams> products;

    private BillingFlowParams(String accountId, List<ProductDetailsParams> products) {
        this.accountId = accountId;
        this.products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String accountId;
        private List<ProductDetailsParams> products = List.of();

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(accountId, products);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) {
            this.details = details;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) {
                this.details = details;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(details);
            }
        }
    }
}
