package com.revenuecat.purchases;

import android.content.Context;

/**
 * Stand-in for RevenueCat's PurchasesConfiguration: holds nothing the stand-in uses.
 */
public class PurchasesConfiguration {
    public static class Builder {
        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
