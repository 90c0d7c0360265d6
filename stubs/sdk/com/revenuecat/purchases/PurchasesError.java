package com.revenuecat.purchases;

/**
 * Stand-in for RevenueCat's PurchasesError: an error, with no details.
 */
public class PurchasesError {
}
