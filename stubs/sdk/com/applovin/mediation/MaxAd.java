package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's MaxAd: no members are read.
 */
public class MaxAd {
}
