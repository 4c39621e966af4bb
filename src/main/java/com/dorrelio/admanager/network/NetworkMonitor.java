/*
 * Tracks whether a Wi-Fi or mobile connection is active and tells listeners each time a
 * connectivity broadcast finds one. A receiver for CONNECTIVITY_ACTION is registered on the
 * application context when the first activity starts, and unregistered when the count of started
 * activities falls back to zero. Each broadcast runs updateConnectivityStatus, which updates
 * m_isConnected. While connected, every broadcast calls all listeners, not only the one that marks
 * a change from disconnected.
 */
package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * NetworkMonitor : Handle standard broadcast receiver boilerplate and notify listeners about network
 * changes.
 *
 */

public class NetworkMonitor extends Worker {

    public interface NetworkListener {
        void onNetworkConnected();
    }

    private static final String TAG = "NetworkMonitor";

    // singleton
    private static NetworkMonitor m_singleton = null;

    private NetworkMonitor() {}

    /**
     * Created lazily on the first call and shared by every later caller.
     */
    public static NetworkMonitor getInstance() {
        if (m_singleton==null) m_singleton = new NetworkMonitor();
        return m_singleton;
    }

    /**
     * Listeners are kept for the life of the singleton, and any listener added later still gets
     * future broadcasts.
     */
    public void addListener(NetworkListener networkListener) {
        m_listeners.add(networkListener);
    }

    /**
     * Reflects the last broadcast handled; false before any broadcast has been handled.
     */
    public boolean isNetworkConnected() { return m_isConnected; }

    @Override
    public void onActivityStart(Activity activity) {

        // Registration happens only on the start that moves the count up from zero.
        if ((m_nNumActivities==0) && (m_receiver==null)) {

            // only need to track the first activity
            m_activity = activity;

            // register our connectivity receiver
            m_receiver = new ConnectivityActionReceiver();
            try {
                // The receiver is bound to the application, so that it outlives the first
                // activity while another is started.
                m_activity.getApplicationContext().registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            catch(Throwable t) {
                Log.e(TAG,"error registering receiver: " + t.toString(),t);
            }
        }
        // Counted for every start, including the first, so each onActivityStart must be matched by
        // one onActivityStop.
        m_nNumActivities++;
    }

    @Override
    public void onActivityStop(Activity activity) {

        // A stop while the count is zero is ignored, so the count never goes negative.
        if (m_nNumActivities>0) {

            m_nNumActivities--;
            // Example: two started activities give a count of 2. The first stop leaves 1 and keeps
            // the receiver; the second leaves 0 and unregisters it.
            if ((m_nNumActivities<=0) && (m_receiver!=null) && (m_activity!=null)) {

                try {
                    m_activity.getApplicationContext().unregisterReceiver(m_receiver);
                } catch (Throwable t) {
                    Log.e(TAG,"error unregistering receiver: " + t.toString(),t);
                }
                // Clearing both lets the next start from zero register a fresh receiver.
                m_receiver = null;
                m_activity = null;

            }
        }
    }

    /**
     * Only WIFI and MOBILE count as connected; a connected network of any other type, such as
     * ethernet, is treated as disconnected. Any error while querying also counts as disconnected.
     */
    private void updateConnectivityStatus(final Context context) {

        boolean isConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // get the currently active network
            NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();

            // Check the connection
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                if ((currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    isConnected = true;
                }
            }
        }
        catch(Throwable t) {
            Log.e(TAG,"error in updateConnectivityStatus: " + t.toString(),t);
        }

        // Listeners fire on every connected broadcast, so each listener must cope with repeated
        // calls.
        if (isConnected) {

            if (!m_isConnected) {
                m_isConnected = true;
                Log.d(TAG, "network is now connected");
            }

            // notify our listeners
            try {
                // One try covers the loop, so a listener that throws skips the listeners after it.
                for (NetworkListener listener : m_listeners) {
                    listener.onNetworkConnected();
                }
            }
            catch(Throwable t) {
                Log.e(TAG,"error in updateConnectivityStatus: " + t.toString(),t);
            }
        }
        else {

            if (m_isConnected) {
                m_isConnected = false;
                Log.d(TAG,"network is now disconnected");
            }
        }

    }

    /**
     * An inner class, so it can call this monitor's updateConnectivityStatus directly.
     */
    class ConnectivityActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivityStatus(context);
        }
    }

    private Activity m_activity;
    private ConnectivityActionReceiver m_receiver;
    /**
     * Number of started activities not yet stopped.
     */
    private int m_nNumActivities;
    private boolean m_isConnected;
    private final List<NetworkListener> m_listeners = new ArrayList<>();
}
