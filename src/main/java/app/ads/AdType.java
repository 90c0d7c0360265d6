/*
 * Lists the three ad formats a caller can choose from: interstitial, rewarded and banner.
 */
package app.ads;

public enum AdType {
    INTERSTITIAL,
    REWARDED,
    BANNER
}
