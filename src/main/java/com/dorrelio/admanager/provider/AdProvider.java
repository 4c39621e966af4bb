package com.dorrelio.admanager.provider;

import android.app.Activity;

/**
 * A provider of full-screen ads. It holds one ad at a time and tells ProviderManager what becomes
 * of it.
 */
public abstract class AdProvider extends Provider {

    public abstract void load(Activity activity);

    public abstract boolean isReady();

    public abstract void show(Activity activity);

    protected void onAdLoaded() {
        ProviderManager.getInstance().onAdLoaded(this);
    }

    protected void onAdFailedToLoad(String reason) {
        logDebug("failed to load: " + reason);
        ProviderManager.getInstance().onAdFailedToLoad(this);
    }

    protected void onAdOpened() {
        ProviderManager.getInstance().onAdOpened(this);
    }

    protected void onAdClosed(boolean rewardGranted) {
        ProviderManager.getInstance().onAdClosed(this, rewardGranted);
    }
}
