/*
 * Adapts an AdMob interstitial to InterstitialProvider. initialize builds one InterstitialAd from
 * the settings and routes its listener callbacks into the AdProvider hooks, which pass them on to
 * ProviderManager. ProviderManager then calls load, polls isReady and calls show, and it reloads
 * the same ad object after each close.
 */
package com.dorrelio.admanager.adapter.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorrelio.admanager.provider.InterstitialProvider;

import org.json.JSONObject;

/**
 * Without "interstitial_ad_unit_id" in its settings, m_interstitialAd stays null and nothing loads.
 */
public class AdmobInterstitialProvider extends InterstitialProvider {

    @Override
    public String getId() {
        // The core and rewarded providers use this same id, so one "enabled" flag and one "config"
        // object serve all three; this provider reads only its own key from that object.
        return "admob";
    }

    @Override
    public void initialize(Activity activity, JSONObject jsonObject) {

        logDebugSecret("initialize with: " + jsonObject.toString());

        String adUnitId = jsonObject.optString("interstitial_ad_unit_id", null);
        // optString with a null fallback gives null only when the key is absent, so any present
        // value goes on to build the ad.
        if (adUnitId==null) {
            logDebug("not initialized");
            return;
        }
        m_interstitialAd = new InterstitialAd(activity);
        m_interstitialAd.setAdUnitId(adUnitId);
        m_interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                AdmobInterstitialProvider.this.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdmobInterstitialProvider.this.onAdFailedToLoad("error code " + errorCode);
            }

            @Override
            public void onAdOpened() {
                AdmobInterstitialProvider.this.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                // An interstitial grants no reward, so its close always reports false.
                AdmobInterstitialProvider.this.onAdClosed(false);
            }
        });
    }

    @Override
    public void load(Activity activity) {
        if (m_interstitialAd!=null) {
            m_interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public boolean isReady() {
        // The null check comes first because initialize leaves the ad unset when no unit id was
        // given.
        return (m_interstitialAd!=null) && m_interstitialAd.isLoaded();
    }

    @Override
    public void show(Activity activity) {
        m_interstitialAd.show();
    }

    private InterstitialAd m_interstitialAd;
}
