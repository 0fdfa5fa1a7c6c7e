package com.prinolix.suaraburung.cendrawasih;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @return true when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // not connected here.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // A SocketException while listing interfaces also counts as not connected.
        return false;
    }
}
