package permissionrequest;

import android.app.Activity;

public final class PermissionPrompt {
    private PermissionPrompt() {
    }

    /** Asks the user; the answer comes to the activity's onRequestPermissionsResult with the code. */
    public static void request(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
