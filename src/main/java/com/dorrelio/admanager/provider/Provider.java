package com.dorrelio.admanager.provider;

import android.app.Activity;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import org.json.JSONObject;

/**
 * What every provider shares. ProviderManager initializes a provider with its settings from the
 * sequence when the sequence enables its id, and only with user consent where it requires consent.
 */
public abstract class Provider extends Worker {

    public abstract String getId();

    public boolean isConsentRequired() {
        return false;
    }

    public void initialize(Activity activity, JSONObject jsonObject) {}

    public void setUserConsent(Activity activity, boolean userConsent) {}

    protected void logDebug(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    /**
     * For messages that may hold keys: logged only where the "AdManager" tag is loggable at
     * VERBOSE.
     */
    protected void logDebugSecret(String message) {
        if (android.util.Log.isLoggable("AdManager", android.util.Log.VERBOSE)) {
            logDebug(message);
        }
    }

    protected void logError(String message, Throwable t) {
        Log.e(getClass().getSimpleName(), message, t);
    }
}
