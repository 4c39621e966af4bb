// Stand-in for the install-attribution SDK (a service, not to be had here): logs the events that it
// is given.
package ai_sdk;

import android.content.Context;
import android.util.Log;

public class AITrackingReceiver {
    public enum AIEvents { EVENT_LEVEL_ACHIEVED }

    public static void newEvent(Context context, AIEvents event) {
        Log.d("AITrackingReceiver", "event " + event);
    }
}
