package com.amazon.device.ads;

/**
 * Stand-in for Amazon APS's AdError: opaque, handed on to MAX as it is.
 */
public class AdError {
}
