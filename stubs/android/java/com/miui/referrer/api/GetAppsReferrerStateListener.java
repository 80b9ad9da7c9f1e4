// Stand-in for Xiaomi's GetApps referrer listener, an optional interface AppsFlyer's init loads.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
