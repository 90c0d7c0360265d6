package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's bid request, with no bidder behind it: the bid comes back at once.
 */
public class DTBAdRequest {
    /**
     * The sizes are ignored here, while Amazon's request sends them with the bid.
     */
    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(DTBAdCallback callback) {
        callback.onSuccess(new DTBAdResponse());
    }
}
