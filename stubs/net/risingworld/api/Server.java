// Stand-in for the game server: only the address it is reached at, this machine's loopback.
package net.risingworld.api;

import java.net.InetAddress;

public class Server {

    public static String getPublicIP() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
