// Stand-in for Firebase Auth (a sign-in service, not to be had here): a Facebook credential of the
// last Facebook login signs in a user whose id follows from the Facebook user's id, when the device
// has a network.
package com.google.firebase.auth;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth s_instance;
    private final List<AuthStateListener> m_listeners = new ArrayList<>();
    /**
     * This is held in memory only, so a restart begins signed out, unlike Firebase Auth, which
     * keeps the user across launches.
     */
    private FirebaseUser m_currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (s_instance == null) s_instance = new FirebaseAuth();
        return s_instance;
    }

    public FirebaseUser getCurrentUser() {
        return m_currentUser;
    }

    /**
     * The listener hears the current state at once, then every sign-in and sign-out.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        m_listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        m_listeners.remove(listener);
    }

    private void setCurrentUser(FirebaseUser user) {
        m_currentUser = user;
        // Listeners run at once on the caller's thread, whereas Firebase Auth calls them on the
        // main thread.
        for (AuthStateListener listener : new ArrayList<>(m_listeners)) listener.onAuthStateChanged(this);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Task<AuthResult> task = new Task<>();
        NetworkInfo networkInfo = FacebookSdk.getApplicationContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if ((networkInfo == null) || !networkInfo.isConnected()) {
            task.setException(new IOException("a network error"));
            return task;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The token is only compared with this process's current Facebook token, not checked with
        // Facebook.
        if ((accessToken == null) || !accessToken.getToken().equals(credential.m_facebookToken)) {
            task.setException(new IllegalArgumentException("the Facebook token is not valid"));
            return task;
        }
        String facebookUserId = accessToken.getUserId();
        String uid = UUID.nameUUIDFromBytes(("facebook:" + facebookUserId).getBytes(StandardCharsets.UTF_8)).toString();
        setCurrentUser(new FirebaseUser(uid, Uri.parse("https://graph.facebook.com/" + facebookUserId + "/picture")));
        task.setResult(new AuthResult() {});
        return task;
    }

    public void signOut() {
        setCurrentUser(null);
    }
}
