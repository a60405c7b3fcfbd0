/*
 * Reports device strings: the Android id through AppContext's resolver, the OS as "Android" plus
 * the release (e.g. "Android13"), and the model. The id and the model fall back to "" when null.
 */
package common;

import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {
    /** The device's Android id, "" before the SDK has a context. */
    public static String getDeviceId() {
        if (AppContext.get() == null) {
            return "";
        }
        String id = Settings.Secure.getString(AppContext.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getOsName() {
        return "Android" + Build.VERSION.RELEASE;
    }

    public static String getDeviceType() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
