/*
 * Formats a permission mask as text, one 0-or-1 flag per bit.
 */
package common;

/** Reads a permission mask (PermissionInfo's bits) as flags. */
public class PermissionUtil {
    private static final PermissionUtil CHECKER = new PermissionUtil();

    public static PermissionUtil getChecker() {
        return CHECKER;
    }

    /** e.g. "fine=1,coarse=1,background=0". */
    public String check(int mask) {
        // Each bit is divided down to 0 or 1; e.g. mask 5 gives "fine=1,coarse=0,background=1".
        return "fine=" + (mask & PermissionInfo.FINE) + ",coarse=" + (mask & PermissionInfo.COARSE) / PermissionInfo.COARSE
                + ",background=" + (mask & PermissionInfo.BACKGROUND) / PermissionInfo.BACKGROUND;
    }
}
