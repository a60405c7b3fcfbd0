/*
 * Reads the active network from the system connectivity service through the app-wide context and
 * maps it to one of three states. describe turns that state into a short word.
 */
package app.location.reflow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import common.AppContext;

/** The network the device is on now. */
public class NetworkUtil {
    public enum NetworkState { NETWORK_NONE, NETWORK_MOBILE, NETWORK_WIFI }

    @SuppressWarnings("deprecation")
    public static NetworkState getNetworkState() {
        // With no context or no service, the result falls to NETWORK_NONE instead of throwing.
        ConnectivityManager manager = AppContext.get() == null ? null
                : (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkState.NETWORK_NONE;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as NETWORK_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.NETWORK_WIFI : NetworkState.NETWORK_MOBILE;
    }

    /** "wifi", "mobile" or "none". */
    public static String describe() {
        NetworkState state = getNetworkState();
        return state == NetworkState.NETWORK_WIFI ? "wifi" : state == NetworkState.NETWORK_MOBILE ? "mobile" : "none";
    }
}
