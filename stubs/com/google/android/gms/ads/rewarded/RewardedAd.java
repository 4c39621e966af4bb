// Stand-in for the Google Mobile Ads SDK (not to be had here): a shown ad plays for LENGTH_MS; the
// reward is earned when it is closed after that.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdScreen;

public class RewardedAd {
    public static final long LENGTH_MS = 5000;

    private final Context m_context;
    private final String m_adUnitId;
    private boolean m_isLoaded;

    public RewardedAd(Context context, String adUnitId) {
        m_context = context;
        m_adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        AdScreen.load(m_context, m_adUnitId, new AdListener() {
            @Override
            public void onAdLoaded() {
                m_isLoaded = true;
                callback.onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.onRewardedAdFailedToLoad(errorCode);
            }
        });
    }

    public boolean isLoaded() {
        return m_isLoaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!m_isLoaded) return;
        m_isLoaded = false;
        // The reward depends only on the ad staying open at least LENGTH_MS, so closing it after
        // 3000 ms gives none; in the real SDK the ad itself decides.
        final long openedAt = SystemClock.uptimeMillis();
        AdScreen.show(activity, "Test rewarded ad", () -> {
            if (SystemClock.uptimeMillis() - openedAt >= LENGTH_MS) {
                callback.onUserEarnedReward(new RewardItem() {});
            }
            callback.onRewardedAdClosed();
        });
        callback.onRewardedAdOpened();
    }
}
