// Stand-in for Answers (an analytics service, not to be had here): logs the events that it is given.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers s_instance = new Answers();

    public static Answers getInstance() {
        return s_instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logLevelStart(LevelStartEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logLevelEnd(LevelEndEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d("Answers", event.toString());
    }
}
