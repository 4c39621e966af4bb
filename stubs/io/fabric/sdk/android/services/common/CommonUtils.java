// Stand-in for Fabric's CommonUtils (not to be had here): a real check of the device.
package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class CommonUtils {
    /**
     * Rooted when the build is signed with test keys or an su binary is in one of the usual folders.
     */
    public static boolean isRooted(Context context) {
        if ((Build.TAGS != null) && Build.TAGS.contains("test-keys")) return true;
        for (String folder : new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" }) {
            if (new File(folder + "su").exists()) return true;
        }
        return false;
    }
}
