/*
 * Decides connectivity from the local network interfaces alone, sending nothing over the network,
 * so an interface that is up but has no working route still counts as connected.
 */
package com.solsazo.naghamat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityChecker {

    /** True when any network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interface can be found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is logged and reported as not connected.
            e.printStackTrace();
        }
        return false;
    }
}
