package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's DTBAdResponse: opaque, handed on to MAX as it is.
 */
public class DTBAdResponse {
}
