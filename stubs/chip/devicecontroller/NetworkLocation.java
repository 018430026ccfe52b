// Part of the stand-in for the Matter controller library (chip): where an operational node was last reached.
package chip.devicecontroller;

public class NetworkLocation {
    private final String ipAddress;
    private final int port;

    public NetworkLocation(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }
}
