package kr.co.mk.mbntv.utils;

import android.os.Build;

import java.io.File;

public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    /**
     * True on a build signed with test-keys or when an su binary stands in one of the usual places.
     */
    public static boolean checkSuperUser() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;

        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }
}
