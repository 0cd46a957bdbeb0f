/*
 * Counts a network as present when any non-loopback interface is up. It checks only interface
 * state, not whether a host can be reached, and treats a SocketException as no network.
 */
package com.tallalin.suratyasinterlengkap;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @return true if a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // No interfaces can be read: no network
        }
        return false;
    }
}
