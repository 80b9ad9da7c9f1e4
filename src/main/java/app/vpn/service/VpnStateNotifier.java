/*
 * Relays OpenVPN status updates to java.util.Observable observers on the handler's thread, passing
 * the state string as the argument. It also holds the bound OpenVPN internal service, which
 * VpnServiceConnection sets and clears, plus the config, context and username given at
 * construction.
 */
package app.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Observable;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.VpnStatus;

public final class VpnStateNotifier extends Observable implements VpnStatus.StateListener {

    public final String config;
    public final Context context;
    public final String username;
    public final String tag;

    public VpnStateNotifier(String config, Context context, String username, DefaultConstructorMarker marker) {
        this.config = config;
        this.context = context;
        this.username = username;
        this.tag = "VPNService";
    }

    public IOpenVPNServiceInternal service;
    /**
     * new Handler() binds to the Looper of the thread that constructs the notifier, so
     * construction must happen on a thread that has a Looper.
     */
    public final Handler handler = new Handler();

    @Override public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(level, "level");

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // setChanged is required because notifyObservers does nothing unless the changed
                // flag is set; notifyObservers clears it again.
                VpnStateNotifier.this.setChanged();
                VpnStateNotifier.this.notifyObservers(state);
            }
        });
    }
    /**
     * Required by StateListener and left empty.
     */
    @Override
    public void setConnectedVPN(String s) {
    }

    /**
     * Created during construction, so it holds this notifier before the constructor body assigns
     * config and the other fields.
     */
    public final ServiceConnection serviceConnection = new VpnServiceConnection(this);
}
