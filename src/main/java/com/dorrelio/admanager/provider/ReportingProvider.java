package com.dorrelio.admanager.provider;

/**
 * A provider that ProviderManager reports events to.
 */
public abstract class ReportingProvider extends Provider {

    public abstract void reportEvent(String event);

    public abstract void reportEventWithData(String event, String param, String value);
}
