// Stand-in for the Facebook SDK (not to be had here): the profile of the last login.
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile s_currentProfile;
    private final String m_id;

    public Profile(String id) {
        m_id = id;
    }

    public static Profile getCurrentProfile() {
        return s_currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        s_currentProfile = profile;
    }

    public String getId() {
        return m_id;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + m_id + "/picture?width=" + width + "&height=" + height);
    }
}
