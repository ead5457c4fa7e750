/*
 * Checks runtime permissions and asks only for the ones not yet granted.
 */
package kr.co.mk.mbntv.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Returns true at once when every permission is granted, including when none are passed.
     * Otherwise it launches a request for just the missing ones and returns false, and the grant
     * result arrives later in the launcher's callback. A null launcher skips the request but still
     * returns false.
     */
    public static boolean requestPermissions(Activity activity, ActivityResultLauncher<String[]> requestLauncher, String... permissions) {

        List<String> needPermissions = new ArrayList<>();
        boolean allGranted = true;

        for (String permission : permissions) {
            boolean isGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            allGranted &= isGranted;

            if (!isGranted)
                needPermissions.add(permission);
        }

        if (allGranted)
            return true;

        if (requestLauncher != null) {
            requestLauncher.launch(needPermissions.toArray(new String[] { }));
        }

        return false;
    }

}
