package com.vungle.warren.utility;

/**
 * Stand-in for the Vungle SDK's utility holder (not rebuilt): only the nested type that
 * ads.view.AdView2.loadAsset passes through, with no members, as nothing calls any.
 */
public class a_2 {
    public interface f {
    }
}
