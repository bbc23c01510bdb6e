/*
 * Detects MIUI from a build property, checks its overlay app op through reflection, and builds the
 * intent that opens its per-app permission editor. Callers can check the permission and start the
 * returned intent when it is refused.
 */
package su.zenlebex.client258_XanDriver.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * MIUI needs its own "display pop-up windows" permission for overlays.
 */
public class DeviceUtils {

    /** the MIUI app op for showing windows over other apps */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean isMiui() {
        // Any failure to load the properties counts as not MIUI, and so does an empty or missing
        // version name.
        try {
            return !CommonUtils.isEmpty(BuildProperties.load().getProperty("ro.miui.ui.version.name"));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasMiuiOverlayPermission(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The checkOp overload that takes an int op code is called through reflection.
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts as granted; every other mode returns false.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure, such as a missing method or a null manager, reports the permission as
            // granted.
            return true;
        }
    }

    /**
     * The MIUI permission editor for the package.
     */
    public static Intent miuiOverlayIntent(Context context, String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
