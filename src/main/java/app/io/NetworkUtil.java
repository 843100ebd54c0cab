// The device's own network address, sent with the login (ipaddress). Codename One has no call for
// it, so this asks the Java runtime the program runs on.
package app.io;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {

    private NetworkUtil() {
    }

    /** The local host's IP address as text ("127.0.0.1" when it cannot be told). */
    public static String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
