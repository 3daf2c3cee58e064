// Stand-in for the runtime-permissions helper library (permissions.util), which is not served:
// the checks it offers, made with Android's own permission calls.
package permissions.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {
    /** True when there is at least one result and every one is a grant. */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions)
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /** True when the system would show a rationale for any of the permissions. */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions)
            if (activity.shouldShowRequestPermissionRationale(permission)) return true;
        return false;
    }
}
