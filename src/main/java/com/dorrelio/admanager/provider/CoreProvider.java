package com.dorrelio.admanager.provider;

/**
 * An adapter's main provider. When it is registered, it registers the adapter's other providers
 * through ProviderManager.registerProvider.
 */
public abstract class CoreProvider extends Provider {

    public abstract void registerSubProviders();
}
