// Stand-in for Facebook login (a sign-in service, not to be had here): a plain dialog asks the user
// to log in. Continue logs in this device's Facebook user, whose id is kept for the install, with a
// new token; Cancel cancels.
package com.facebook.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager s_instance;
    private FacebookCallback<LoginResult> m_callback;

    public static synchronized LoginManager getInstance() {
        if (s_instance == null) s_instance = new LoginManager();
        return s_instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        m_callback = callback;
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        new AlertDialog.Builder(activity)
                .setTitle("Log in with Facebook")
                .setMessage("The app asks for: " + permissions)
                .setPositiveButton("Continue", (dialog, which) -> {
                    SharedPreferences preferences = activity.getSharedPreferences("facebook", Context.MODE_PRIVATE);
                    if (!preferences.contains("user_id")) preferences.edit().putString("user_id", UUID.randomUUID().toString()).apply();
                    String userId = preferences.getString("user_id", null);
                    AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), userId);
                    AccessToken.setCurrentAccessToken(accessToken);
                    Profile.setCurrentProfile(new Profile(userId));
                    m_callback.onSuccess(new LoginResult(accessToken));
                })
                .setNegativeButton("Cancel", (dialog, which) -> m_callback.onCancel())
                .setCancelable(false)
                .show();
    }
}
