// Stand-in for Firebase Auth (a sign-in service, not to be had here).
package com.google.firebase.auth;

public class AuthCredential {
    final String m_facebookToken;

    AuthCredential(String facebookToken) {
        m_facebookToken = facebookToken;
    }
}
