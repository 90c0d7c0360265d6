package com.revenuecat.purchases;

import android.content.Context;

/**
 * Stand-in for RevenueCat's PurchasesConfiguration: the app's context.
 */
public class PurchasesConfiguration {
    final Context context;

    PurchasesConfiguration(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final Context context;

        /**
         * API key ignored; RevenueCat identifies the app by it.
         */
        public Builder(Context context, String apiKey) {
            this.context = context;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context);
        }
    }
}
