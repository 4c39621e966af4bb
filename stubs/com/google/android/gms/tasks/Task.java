// Stand-in for Google Play services' tasks (not to be had here): the stand-ins complete a task
// once with setResult or setException; its listeners run on the main thread once that is known.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> m_listeners = new ArrayList<>();
    private boolean m_isComplete;
    private TResult m_result;
    private Exception m_exception;

    /**
     * A second completion is not refused and overwrites the result, unlike TaskCompletionSource,
     * which throws IllegalStateException.
     */
    public synchronized void setResult(TResult result) {
        m_result = result;
        complete();
    }

    public synchronized void setException(Exception exception) {
        m_exception = exception;
        complete();
    }

    private void complete() {
        m_isComplete = true;
        for (Runnable listener : m_listeners) m_handler.post(listener);
        m_listeners.clear();
    }

    private synchronized Task<TResult> whenComplete(Runnable listener) {
        if (m_isComplete) m_handler.post(listener); else m_listeners.add(listener);
        return this;
    }

    public synchronized boolean isSuccessful() {
        return m_isComplete && (m_exception == null);
    }

    public synchronized Exception getException() {
        return m_exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> { if (isSuccessful()) listener.onSuccess(m_result); });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(() -> { if (m_exception != null) listener.onFailure(m_exception); });
    }

    /**
     * The activity is ignored, so the listener still runs after the activity stops, unlike Play
     * services.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }
}
