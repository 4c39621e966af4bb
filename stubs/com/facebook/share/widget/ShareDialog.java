// Stand-in for Facebook sharing (a service, not to be had here): it can show where the Facebook app
// is installed; a plain dialog asks to share, and Share or Cancel answers the callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Activity m_activity;
    private FacebookCallback<Sharer.Result> m_callback;

    public ShareDialog(Activity activity) {
        m_activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        try {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        m_callback = callback;
    }

    public void show(ShareLinkContent content) {
        new AlertDialog.Builder(m_activity)
                .setTitle("Share on Facebook")
                .setMessage(content.getContentUrl().toString())
                .setPositiveButton("Share", (dialog, which) -> m_callback.onSuccess(new Sharer.Result()))
                .setNegativeButton("Cancel", (dialog, which) -> m_callback.onCancel())
                .setCancelable(false)
                .show();
    }
}
