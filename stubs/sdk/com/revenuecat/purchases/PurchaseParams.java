package com.revenuecat.purchases;

import android.app.Activity;

/**
 * Stand-in for RevenueCat's PurchaseParams: the package to buy.
 */
public class PurchaseParams {
    final Package pkg;

    PurchaseParams(Package pkg) {
        this.pkg = pkg;
    }

    public static class Builder {
        private final Package pkg;

        /**
         * Activity ignored; RevenueCat launches the purchase from it.
         */
        public Builder(Activity activity, Package pkg) {
            this.pkg = pkg;
        }

        public PurchaseParams build() {
            return new PurchaseParams(pkg);
        }
    }
}
