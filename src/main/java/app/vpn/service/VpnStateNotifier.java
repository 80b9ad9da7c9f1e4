package app.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Observable;

import s.a.a.j.e;
import s.a.a.j.h;
import s.a.a.j.w_2;

/**
 * Relays VPN state callbacks to Observers, passing only the state string.
 */
public final class VpnStateNotifier extends Observable implements w_2.d {

    public final String appId;
    public final Context context;
    public final String apiKey;
    public final String serviceName;

    public VpnStateNotifier(String appId, Context context, String apiKey, DefaultConstructorMarker marker) {
        this.appId = appId;
        this.context = context;
        this.apiKey = apiKey;
        this.serviceName = "VPNService";
    }

    public h vpnService;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so construction
     * needs a looper thread. Observers are notified on that thread.
     */
    public final Handler handler = new Handler();

    @Override public void t(String state, String logmessage, int localizedResId, e level, Intent intent) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(level, "level");

        // Posted rather than run inline so observers never run on the callback's thread.
        // setChanged must come first, or notifyObservers does nothing.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                VpnStateNotifier.this.setChanged();
                VpnStateNotifier.this.notifyObservers(state);
            }
        });
    }
    /**
     * Does nothing; the argument is discarded.
     */
    @Override
    public void f0(String s) {
    }

    /**
     * Created during construction, so it holds this notifier before the constructor body assigns
     * appId and the other fields.
     */
    public final ServiceConnection connection = new VpnServiceConnection(this);
}
