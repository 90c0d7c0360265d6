package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's MaxReward: no members are read.
 */
public class MaxReward {
}
