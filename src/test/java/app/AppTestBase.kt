/*
 * Shared Robolectric base for the app tests. It starts one backend lazily for every test in the
 * process, and a @Before points the API and the Remote Config template at it. That same @Before
 * resets each singleton the app keeps and binds the VPN service for the app. The helpers run the
 * main looper while background requests finish, follow activity starts the way the system would,
 * and collect the visible text.
 */
package app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import app.analytics.AnalyticsManager
import app.backend.BackendServer
import app.billing.BillingManager
import app.billing.PaywallManager
import app.network.api.ApiProvider
import app.storage.AppConfigStore
import app.storage.CountryConfigStore
import app.storage.SessionStore
import app.storage.UserStore
import com.adapty.Adapty
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.activities.SplashActivity
import java.io.File

/**
 * Runs the app in Robolectric against the backend stand-in on this machine: the settings point the
 * API and Remote Config's siteUrl at it, and the app's singletons start afresh for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    companion object {
        /**
         * Port 0 lets the system pick a free port; lazy in the companion, so every test shares one
         * server.
         */
        val backend: BackendServer by lazy { BackendServer.start(0) }
    }

    @Before
    fun pointAppAtBackend() {
        // ApiProvider reads this property each time it builds a service, so the app's next client
        // uses this server.
        System.setProperty(ApiProvider.BASE_URL_PROPERTY, backend.baseUrl())
        // Rewrites the template with only siteUrl, dropping any values a previous test set.
        remoteConfigTemplate(mapOf())
        for (store in listOf(SessionStore::class.java, UserStore::class.java, AppConfigStore::class.java, CountryConfigStore::class.java)) {
            // Nulls each store's private static instance by reflection, so the next getInstance
            // builds a fresh one for this test.
            store.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // PaywallManager's instance field is reset the same way, by reflection.
        PaywallManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AnalyticsManager.instance = null
        BillingManager.instance = null
        Adapty.resetForTesting()
        // The host's part of binding the VPN stand-in's service, as a device would.
        val application = RuntimeEnvironment.getApplication()
        // A created service whose binder is what bindService hands to the app for that component.
        val vpnService = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, OpenVPNService::class.java), vpnService.onBind(Intent()))
    }

    /** Writes the Remote Config server template: siteUrl on the backend plus the given values. */
    fun remoteConfigTemplate(values: Map<String, Any>) {
        // A new temporary file for each call, deleted when the JVM exits.
        val file = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
        // Given values are added after siteUrl and replace it if they use the same key.
        file.writeText(org.json.JSONObject(mapOf("siteUrl" to backend.siteUrl()) + values).toString())
        System.setProperty("remoteconfig.template", file.path)
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 400 tries about 10 ms apart, so roughly four seconds plus idle time before the
        // test fails.
        repeat(400) {
            // Idling first runs posted callbacks, such as LiveData deliveries, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The sleep gives the background request threads time to finish.
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** The activity that the given one started last, waiting for it. */
    fun nextStarted(activity: Activity): Intent {
        // peek leaves the intent in place so the wait can poll it; the next line consumes it.
        waitFor("an activity started by ${activity.javaClass.simpleName}") { shadowOf(activity).peekNextStartedActivity() != null }
        // Once consumed, the next call waits for a newer start from the same activity.
        return shadowOf(activity).nextStartedActivity
    }

    /** Creates the activity that the intent names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): AppCompatActivity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<AppCompatActivity>, intent).setup().get()

    /** Opens the activity that the given one started last. */
    fun follow(from: Activity): AppCompatActivity = open(nextStarted(from))

    /** Starts the app at SplashActivity and follows it to the activity it opens. */
    fun startApp(): AppCompatActivity = follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get())

    /**
     * Throws ClassCastException if the splash opened something else, such as sign-in.
     */
    fun startMain(): MainActivity = startApp() as MainActivity

    /**
     * The !! throws if the navigation graph has no current destination yet.
     */
    fun destination(activity: Activity) = activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /** Every text that a person sees on the screen, in order. */
    fun screenTexts(view: View): List<String> = when {
        // A hidden or gone view is skipped together with everything inside it.
        view.visibility != View.VISIBLE -> listOf()
        // Buttons are TextViews too, so their labels count; blank texts are dropped.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Children are visited depth-first in child order, which gives the on-screen order that
        // the tests compare.
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        else -> listOf()
    }
}
