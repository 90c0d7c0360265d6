package com.revenuecat.purchases.models;

/**
 * Stand-in for RevenueCat's StoreTransaction: never made, since the stand-in sells nothing.
 */
public class StoreTransaction {
}
