// Stand-in for the Facebook SDK (a sign-in and share service, not to be had here).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static Context s_applicationContext;

    public static void sdkInitialize(Context applicationContext) {
        s_applicationContext = applicationContext;
    }

    public static Context getApplicationContext() {
        return s_applicationContext;
    }

    public static void setApplicationSuffix(String suffix) {
        Log.d("FacebookSdk", "application suffix " + suffix);
    }
}
