// Stand-in for ics-openvpn's VpnProfile: a VPN profile as ConfigParser builds it.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile implements Serializable {
    public String mName;
    public String mUsername;
    public Connection[] mConnections = new Connection[0];
    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
