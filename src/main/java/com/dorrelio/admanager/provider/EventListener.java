/*
 * Declares the callbacks through which the app hears about ad placements, the cross-promo wall,
 * provider initialization and the sequence and cross-promo servers. Placement arguments are the
 * keys of the sequence's "ads" objects, and provider arguments are provider ids.
 */
package com.dorrelio.admanager.provider;

/**
 * What ProviderManager tells the app.
 */
public interface EventListener {
    void onInterstitialReady(String placement);
    void onInterstitialUnavailable(String placement);
    void onInterstitialOpened(String placement, String provider);
    void onInterstitialClosed(String placement, String provider);
    /**
     * networkReachable is NetworkMonitor's connection state at the moment the last provider of the
     * placement's waterfall failed to load.
     */
    void onInterstitialFailedToFill(String placement, boolean networkReachable);
    /**
     * ProviderManager passes an empty provider here, because no provider was picked.
     */
    void onInterstitialFailedToShow(String placement, String provider);
    void onRewardedAdReady(String placement);
    void onRewardedAdUnavailable(String placement);
    void onRewardedAdOpened(String placement, String provider);
    void onRewardedAdClosed(String placement, String provider, boolean rewardGranted);
    void onRewardedAdFailedToFill(String placement, boolean networkReachable);
    void onRewardedAdFailedToShow(String placement, String provider);
    void onCrossPromoWallReady();
    void onCrossPromoWallUnavailable();
    void onCrossPromoWallOpened();
    void onCrossPromoWallClosed();
    void onCrossPromoWallFailedToShow();
    void onAppRatingAccepted();
    void onAppRatingDeclined();
    void onInitialize();
    void onMediationServerSuccess();
    void onMediationServerError(String reason);
    void onCrossPromoServerSuccess();
    void onCrossPromoServerError(String reason);
}
