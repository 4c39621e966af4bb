// Stand-in for Answers (an analytics service, not to be had here).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    public CustomEvent(String eventName) {
        put("name", eventName);
    }
}
