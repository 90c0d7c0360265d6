package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdSize: a slot and its size in dp.
 */
public class DTBAdSize {
    /**
     * Keeps none of its arguments, unlike Amazon's DTBAdSize, which holds them.
     */
    public DTBAdSize(int width, int height, String slotUuid) {
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUuid) {
            super(0, 0, slotUuid);
        }
    }
}
