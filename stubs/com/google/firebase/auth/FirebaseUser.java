// Stand-in for Firebase Auth (a sign-in service, not to be had here).
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String m_uid;
    private final Uri m_photoUrl;

    FirebaseUser(String uid, Uri photoUrl) {
        m_uid = uid;
        m_photoUrl = photoUrl;
    }

    public String getUid() {
        return m_uid;
    }

    public Uri getPhotoUrl() {
        return m_photoUrl;
    }
}
