package ai.advance.event;

import android.content.Context;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Addresses of the device's network interfaces.
 */
public class DeviceUtils {
    private static final String[] MOBILE_PREFIXES = {"rmnet", "ccmni"};

    /** The IPv6 address of the Wi-Fi interface, null when there is none. */
    public static String getPrimaryAddress(Context context) {
        return ipv6Of(new String[]{"wlan0"});
    }

    /** The IPv6 address of the mobile network interface, null when there is none. */
    public static String getSecondaryAddress(Context context) {
        return ipv6Of(MOBILE_PREFIXES);
    }

    private static String ipv6Of(String[] namePrefixes) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (String prefix : namePrefixes) {
                    if (!nif.getName().startsWith(prefix)) continue;
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet6Address) {
                            String host = address.getHostAddress();
                            int scope = host.indexOf('%');
                            return scope >= 0 ? host.substring(0, scope) : host;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
