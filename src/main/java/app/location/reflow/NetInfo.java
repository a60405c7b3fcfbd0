/*
 * Walks the device's network interfaces and returns the first matching address as text. It gives
 * an empty string when nothing matches or the interfaces cannot be listed.
 */
package app.location.reflow;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** Local network addresses; "" when there is none. */
public class NetInfo {
    public static String getLocalIp() {
        try {
            // Interfaces are checked in the order the platform lists them. With several up, the
            // first non-loopback IPv4 address found wins, and IPv6 addresses are skipped.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getMacAddress() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = face.getHardwareAddress();
                // Only six-byte hardware addresses count, so interfaces with none (null) or
                // another length are passed over.
                if (mac != null && mac.length == 6 && !face.isLoopback()) {
                    StringBuilder text = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two lowercase hex digits, with colons between them.
                        // For example, bytes 0x0A and 0xFF give "0a:ff", since %02x prints a
                        // negative byte as its unsigned value.
                        text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
                    }
                    return text.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
