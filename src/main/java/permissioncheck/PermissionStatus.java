package permissioncheck;

import android.content.Context;
import android.os.Process;

public final class PermissionStatus {
    private PermissionStatus() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) when this process holds the permission, else non-zero. */
    public static int check(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
