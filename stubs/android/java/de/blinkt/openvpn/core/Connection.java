// Stand-in for ics-openvpn's Connection: one remote server of a profile.
package de.blinkt.openvpn.core;

import java.io.Serializable;

public class Connection implements Serializable {
    public String mServerName;
    public boolean mUseUdp = true;
    public boolean mEnabled = true;
}
