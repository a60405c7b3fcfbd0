package common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** The location permissions the host app holds, as a mask of FINE, COARSE and BACKGROUND. */
public class PermissionInfo {
    public static final int FINE = 1;
    public static final int COARSE = 2;
    public static final int BACKGROUND = 4;
    private static final PermissionInfo INSTANCE = new PermissionInfo();

    public volatile int mask;

    public static PermissionInfo getInstance() {
        return INSTANCE;
    }

    /** Reads the permissions into mask and describes them. */
    public String describe(Context context) {
        int granted = 0;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            granted |= FINE;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            granted |= COARSE;
        }
        if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            granted |= BACKGROUND;
        }
        mask = granted;
        return PermissionUtil.getChecker().check(granted);
    }
}
