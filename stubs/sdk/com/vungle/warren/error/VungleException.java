package com.vungle.warren.error;

/**
 * Stand-in for the Vungle SDK's ad error type (not rebuilt) that
 * ads.view.AdPresenter.AdEventListener.onErrorOccurred receives; no members, as nothing calls any.
 */
public class VungleException {
}
