package com.dorrelio.admanager.provider;

/**
 * Serves the sequence's "interstitial" waterfalls.
 */
public abstract class InterstitialProvider extends AdProvider {
}
