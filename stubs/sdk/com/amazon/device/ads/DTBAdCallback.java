package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdCallback.
 */
public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
