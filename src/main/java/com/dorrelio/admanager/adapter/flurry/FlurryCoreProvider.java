/*
 * Core provider for the "flurry" id; when asked to register its sub-providers, it adds one
 * FlurryReportingProvider to the ProviderManager singleton.
 */
package com.dorrelio.admanager.adapter.flurry;

import com.dorrelio.admanager.provider.CoreProvider;
import com.dorrelio.admanager.provider.ProviderManager;

public class FlurryCoreProvider extends CoreProvider {

    @Override
    public String getId() {
        return "flurry";
    }

    @Override
    public void registerSubProviders() {
        ProviderManager.getInstance().registerProvider(new FlurryReportingProvider());
    }

}
