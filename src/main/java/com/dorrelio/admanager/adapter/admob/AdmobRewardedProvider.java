/*
 * Adapts AdMob rewarded ads to RewardedProvider. initialize only stores the unit id, load creates
 * and loads a fresh RewardedAd, and show presents it while recording whether the user earned the
 * reward. The load and show callbacks feed the AdProvider hooks, so ProviderManager learns of
 * loads, failures, opens and closes, and the close carries the recorded reward flag.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.dorrelio.admanager.provider.RewardedProvider;

import org.json.JSONObject;

/**
 * Without "rewarded_ad_unit_id" in its settings nothing loads. A RewardedAd loads once, so each
 * load makes a new one.
 */
public class AdmobRewardedProvider extends RewardedProvider {

    @Override
    public String getId() {
        return "admob";
    }

    @Override
    public void initialize(Activity activity, JSONObject jsonObject) {

        logDebugSecret("initialize with: " + jsonObject.toString());

        // The id is kept rather than used here, because every load needs it to create a new ad.
        m_adUnitId = jsonObject.optString("rewarded_ad_unit_id", null);
        if (m_adUnitId==null) {
            logDebug("not initialized");
        }
    }

    @Override
    public void load(Activity activity) {
        if (m_adUnitId!=null) {
            // Replacing the field drops the previous ad, so isReady reports only on the newest
            // load.
            m_rewardedAd = new RewardedAd(activity, m_adUnitId);
            m_rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    onAdLoaded();
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    onAdFailedToLoad("error code " + errorCode);
                }
            });
        }
    }

    @Override
    public boolean isReady() {
        return (m_rewardedAd!=null) && m_rewardedAd.isLoaded();
    }

    @Override
    public void show(Activity activity) {
        // The flag is reset before each show, so a reward from an earlier show cannot carry into
        // this close.
        m_isRewardGranted = false;
        m_rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                onAdOpened();
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                m_isRewardGranted = true;
            }

            @Override
            public void onRewardedAdClosed() {
                // This is true only if onUserEarnedReward ran during this show; closing before the
                // reward leaves it false.
                onAdClosed(m_isRewardGranted);
            }
        });
    }

    private String m_adUnitId;
    private RewardedAd m_rewardedAd;
    private boolean m_isRewardGranted;
}
