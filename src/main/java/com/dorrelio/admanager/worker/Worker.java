package com.dorrelio.admanager.worker;

import android.app.Activity;

/**
 * A part of the ad manager that follows the activity's lifecycle. Every hook does nothing unless
 * overridden.
 */
public abstract class Worker {

    public void onActivityCreate(Activity activity) {}

    public void onActivityStart(Activity activity) {}

    public void onActivityStop(Activity activity) {}
}
