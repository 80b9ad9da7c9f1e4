package app.vpn.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;

/**
 * Keeps the owner's service field in step with the binding.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final VpnStateNotifier owner;

    public VpnServiceConnection(VpnStateNotifier owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        Intrinsics.checkNotNullParameter(className, "className");
        Intrinsics.checkNotNullParameter(binder, "binder");
        // Holds the wrapped binder while bound; it is replaced on every reconnect.
        this.owner.service = IOpenVPNServiceInternal.Stub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
        // Cleared on disconnect, so service can be null at any time and callers must check it.
        this.owner.service = null;
    }
}
