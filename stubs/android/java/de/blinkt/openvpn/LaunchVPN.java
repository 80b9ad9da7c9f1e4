// Stand-in for ics-openvpn's LaunchVPN: "connects" the profile named in the intent by reporting
// the states a connection goes through to VpnStatus, then finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    private static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile found", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            Connection connection = null;
            for (Connection c : profile.mConnections) {
                if (c.mEnabled) {
                    connection = c;
                    break;
                }
            }
            String server = connection != null ? connection.mServerName : "";
            report("RESOLVE", server, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            if (connection != null && !connection.mUseUdp) {
                report("TCP_CONNECT", server, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
            report("WAIT", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            for (String state : new String[]{"AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"}) {
                report(state, "", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            }
            report("CONNECTED", server, ConnectionStatus.LEVEL_CONNECTED);
            ProfileManager.setConnectedVpnProfile(this, profile);
            VpnStatus.setConnectedVPN(profile.getUUIDString());
        }
        finish();
    }

    private static void report(String state, String message, ConnectionStatus level) {
        VpnStatus.updateStateString(state, message, 0, level);
    }
}
