package common;

import android.os.Build;

public class SystemUtil {
    /** Manufacturer and model, e.g. "Google_Pixel 7". */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }

    /** The host app's version name, "" when it can't be read. */
    public static String getAppVersion() {
        try {
            String name = AppContext.get().getPackageManager()
                    .getPackageInfo(AppContext.get().getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
