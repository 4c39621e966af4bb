package com.dorrelio.admanager.adapter.admob;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class AdmobCoreProvider extends CoreProvider {

    @Override
    public String getId() {
        return "admob";
    }

    /**
     * AdMob adds an interstitial and a rewarded provider, which use the same "admob" id.
     */
    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new AdmobInterstitialProvider());
        ProviderManager.getInstance().registerProvider(new AdmobRewardedProvider());
    }

}
