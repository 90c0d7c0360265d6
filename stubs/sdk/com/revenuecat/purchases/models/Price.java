package com.revenuecat.purchases.models;

/**
 * Stand-in for RevenueCat's Price: the amount in micros and as shown.
 */
public class Price {
    private final long amountMicros;
    private final String formatted;

    /**
     * RevenueCat's Price also carries a currency code; this one has none.
     */
    public Price(long amountMicros, String formatted) {
        this.amountMicros = amountMicros;
        this.formatted = formatted;
    }

    public long getAmountMicros() {
        return amountMicros;
    }

    public String getFormatted() {
        return formatted;
    }
}
