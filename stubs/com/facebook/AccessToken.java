// Stand-in for the Facebook SDK (not to be had here): the token of the last login.
package com.facebook;

public class AccessToken {
    private static AccessToken s_currentAccessToken;
    private final String m_token;
    private final String m_userId;

    public AccessToken(String token, String userId) {
        m_token = token;
        m_userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return s_currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        s_currentAccessToken = accessToken;
    }

    public String getToken() {
        return m_token;
    }

    public String getUserId() {
        return m_userId;
    }
}
