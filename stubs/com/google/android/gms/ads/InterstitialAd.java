// Stand-in for the Google Mobile Ads SDK (not to be had here): a loaded ad shows the placeholder
// of AdScreen.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context m_context;
    private String m_adUnitId;
    private AdListener m_adListener;
    private boolean m_isLoaded;

    public InterstitialAd(Context context) {
        m_context = context;
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        m_adListener = adListener;
    }

    /**
     * The request is ignored, and any connected device fills the ad at once, unlike the real SDK,
     * which fetches an ad for the unit id.
     */
    public void loadAd(AdRequest adRequest) {
        m_isLoaded = false;
        AdScreen.load(m_context, m_adUnitId, new AdListener() {
            @Override
            public void onAdLoaded() {
                m_isLoaded = true;
                m_adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                m_adListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public boolean isLoaded() {
        return m_isLoaded;
    }

    public void show() {
        if (!m_isLoaded) return;
        m_isLoaded = false;
        AdScreen.show(m_context, "Test interstitial ad", m_adListener::onAdClosed);
        m_adListener.onAdOpened();
    }
}
