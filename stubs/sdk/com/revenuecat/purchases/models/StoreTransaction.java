package com.revenuecat.purchases.models;

/**
 * Stand-in for RevenueCat's StoreTransaction: opaque; made only for a purchase that a test recorded.
 */
public class StoreTransaction {
}
