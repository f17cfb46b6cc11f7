package unnamed;

import android.content.Context;

public final class PermissionChecker {
    /** The permission's grant state, PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int check(Context context, String permission) {
        // Context.checkSelfPermission needs API level 23 or later.
        return context.checkSelfPermission(permission);
    }
}
