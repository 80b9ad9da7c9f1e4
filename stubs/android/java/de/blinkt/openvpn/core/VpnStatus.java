// Stand-in for ics-openvpn's VpnStatus: holds the current VPN state and tells the state listeners.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new ArrayList<>();
    private static String state = "NOPROCESS";
    private static String message = "";
    private static int resId;
    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
        listener.updateState(state, message, resId, level, null);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        VpnStatus.state = state;
        VpnStatus.message = msg;
        VpnStatus.resId = resId;
        VpnStatus.level = level;
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.updateState(state, msg, resId, level, null);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        for (StateListener listener : new ArrayList<>(listeners)) {
            listener.setConnectedVPN(uuid);
        }
    }
}
