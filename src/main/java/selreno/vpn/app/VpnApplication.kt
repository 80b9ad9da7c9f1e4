/*
 * Runs before any activity, so ApiProvider.context is set before a screen can build the API
 * client. Firebase and the Facebook SDK are then initialized with the same application context.
 */
package selreno.vpn.app

import android.app.Application
import app.network.api.ApiProvider
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

/**
 * Hands the application context to the API client and starts what the SDKs' own providers start
 * on a device: Firebase and the Facebook SDK, which AnalyticsManager needs.
 */
class VpnApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ApiProvider.context = this
        FirebaseApp.initializeApp(this)
        FacebookSdk.sdkInitialize(this)
    }
}
