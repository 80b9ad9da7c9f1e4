/*
 * Shows the splash screen while it starts AppsFlyer tracking with a ConversionDataListener. It
 * then registers this install with the backend through AppUserViewModel, keyed by the AppsFlyer
 * UID. The status text changes from the trackers message to the backend message. What happens once
 * the backend replies is left to SplashConfigCallback, which observes the view model's result.
 */
package selreno.vpn.app.ui.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.appsflyer.AppsFlyerLib

import selreno.vpn.app.R

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import app.data.network.viewModel.AppUserViewModel
import app.data.network.request.AppUserRequest
import app.storage.AppConfigStore
import app.client.core.ui.splash.ConversionDataListener
import app.splash.SplashConfigCallback

class SplashActivity : AppCompatActivity() {

    lateinit var remoteConfig: FirebaseRemoteConfig
    val appsFlyerDevKey: String = "YOUR_APPSFLYER_DEV_KEY"

    val appStorage = AppConfigStore.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        findViewById<TextView>(R.id.tv_welcome_status).text =
            getString(R.string.splash_view_status_trackers)

        // AppsFlyer is initialised and started here, before its UID is read for the backend
        // request.
        val conversionListener: ConversionDataListener = ConversionDataListener()
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionListener, this)
        AppsFlyerLib.getInstance().start(this)

        findViewById<TextView>(R.id.tv_welcome_status).text = getString(R.string.splash_view_status_backend)

        val appUserViewModel = ViewModelProvider(this).get(AppUserViewModel::class.java)
        val userAppsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(this)
        // A null UID becomes an empty string, so the request is still sent.
        val appUser = AppUserRequest(userAppsFlyerUID ?: "")
        appUserViewModel.create(appUser)
        appUserViewModel.result.observe(this, SplashConfigCallback(this))

    }

    /**
     * The override never calls super, so the back key cannot close the splash before the backend
     * result is handled.
     */
    override fun onBackPressed() {
        // don't let back key pressed
    }

    companion object {
        const val INITIAL_STATE: Int = 0
    }

}
