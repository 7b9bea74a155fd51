package com.cydemex.sounds_muzik.justinbieber;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a working network connection now.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    // Connected when a network interface other than loopback is up and has an address
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> faces = NetworkInterface.getNetworkInterfaces();
            while (faces != null && faces.hasMoreElements()) {
                NetworkInterface face = faces.nextElement();
                if (face.isUp() && !face.isLoopback() && face.getInetAddresses().hasMoreElements())
                    return true;
            }
        } catch (SocketException e) {
            // no interfaces could be listed
        }
        return false;
    }

}
