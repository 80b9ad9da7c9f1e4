package app.vpn.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

import s.a.a.j.h;

/**
 * Keeps the owner's vpnService field in step with the binding.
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
        this.owner.vpnService = h.a.k(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
        // Cleared on disconnect, so vpnService can be null at any time and callers must check it.
        this.owner.vpnService = null;
    }
}
