package com.mivorio.dev722938.app833312;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells from the device's network interfaces whether it is online and whether Wi-Fi is up.
 * Needs no Context, so background tasks can ask at any time.
 */
public final class ConnectivityChecker {
    /**
     * Android names its Wi-Fi interfaces wlan0, wlan1, ...
     */
    private static final String WIFI_PREFIX = "wlan";

    private ConnectivityChecker() {
    }

    /**
     * True when an interface other than loopback is up and has an address.
     */
    public static boolean isOnline() {
        return hasActiveInterface(null);
    }

    /**
     * True when a Wi-Fi interface is up and has an address.
     */
    public static boolean isWifi() {
        return hasActiveInterface(WIFI_PREFIX);
    }

    private static boolean hasActiveInterface(String namePrefix) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()
                        && ((namePrefix == null) || ni.getName().startsWith(namePrefix))) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interface list means no network
        }
        return false;
    }
}
