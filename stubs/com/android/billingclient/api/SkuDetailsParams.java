// Stand-in for Google Play Billing: the product ids and type of a details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds without checking that type and product ids are set, unlike Google Play Billing, which
 * throws.
 */
public class SkuDetailsParams {
    String skuType;
    List<String> skus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
