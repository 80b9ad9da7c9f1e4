/*
 * Follows the app's own payment path. Plans are priced from remote config, a trial is activated on
 * the backend, and payment methods depend on the country. After a method is picked, a browser page
 * for that payment opens, and a result screen is opened by deep link. Most tests sign up a fresh
 * account, so trial and payment state start empty. Payment outcomes come from posting to the link
 * the browser loaded; the result screen then refreshes the session kept in SessionStore's
 * preferences, which the tests poll.
 */
package app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.storage.SessionStore
import app.ui.selection.PaymentMethodsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.activities.RegistrationActivity
import java.net.HttpURLConnection
import java.net.URL

/** Plans, trial, payment methods, browser and payment result. */
class PaymentTest : AppTestBase() {

    @Test
    fun plansShowRemoteConfigPricesAndOpenPaymentMethodsWithThePlan() {
        remoteConfigTemplate(mapOf("monthlyPrice" to "5.49", "annualPrice" to "44.99", "annualId" to "annual_rc"))
        val main = startMain()
        val toolbar = main.findViewById<View>(R.id.customToolbarLayout)
        go(main, R.id.btn_connection, R.id.nav_plans)
        assertEquals(View.GONE, toolbar.visibility)
        assertTrue(screenTexts(main.window.decorView).containsAll(listOf("€5.49", "€44.99", "€59.88")))
        go(main, R.id.annualSubscription, R.id.nav_payment_method)
        assertEquals(View.GONE, toolbar.visibility)
        // The payment-method screen receives the plan type and the remote-config annual id as
        // navigation arguments.
        val args = main.navController.currentBackStackEntry!!.arguments!!
        assertEquals("annual", args.getString("plan_type"))
        assertEquals("annual_rc", args.getString("plan_id"))
        // Back returns to the plans screen, and close goes to connect and brings the toolbar back.
        go(main, R.id.back, R.id.nav_plans)
        go(main, R.id.close, R.id.nav_connect)
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun trialActivationUpdatesSessionAndAllowsConnecting() {
        val main = signUp()
        go(main, R.id.navChoosePlan, R.id.nav_plans)
        main.findViewById<View>(R.id.activateTrial).performClick()
        // Activation is asynchronous, so the test waits for its toast before checking the saved
        // session.
        waitFor("the trial toast") { ShadowToast.getTextOfLatestToast() == "Free trial activated" }
        assertEquals(R.id.nav_connect, destination(main))
        val session = session(main)
        assertTrue(session.getBoolean("is_trial", false))
        assertNotNull(session.getString("trial_expires", null))
        go(main, R.id.btn_connection, R.id.nav_servers)
    }

    @Test
    fun refusedSecondTrialShowsErrorAndStaysOnPlans() {
        val main = signUp()
        go(main, R.id.navChoosePlan, R.id.nav_plans)
        main.findViewById<View>(R.id.activateTrial).performClick()
        waitFor("the first trial") { destination(main) == R.id.nav_connect }
        go(main, R.id.navChoosePlan, R.id.nav_plans)
        // The backend refuses a second trial for the same account, so the app shows an error and
        // stays on the plans.
        main.findViewById<View>(R.id.activateTrial).performClick()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == "Could not activate the free trial" }
        assertEquals(R.id.nav_plans, destination(main))
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun paymentMethodsShowTheCountrysMethodsWithLogos() {
        // The German locale from the Config annotation selects that country's two methods.
        val main = startMain()
        go(main, R.id.btn_connection, R.id.nav_plans)
        go(main, R.id.monthlySubscription, R.id.nav_payment_method)
        val list = main.findViewById<RecyclerView>(R.id.payment_method_recycler_view)
        waitFor("the methods") { list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Card", "Bank transfer"), (list.adapter as PaymentMethodsAdapter).items.map { it.method })
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Logos load asynchronously, so the test waits until both rows hold a bitmap.
        waitFor("the logos") { (0 until 2).all { (list.getChildAt(it).findViewById<ImageView>(R.id.payment_method_image).drawable is BitmapDrawable) } }
        go(main, R.id.close, R.id.nav_connect)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.customToolbarLayout).visibility)
    }

    @Test
    fun recurrentMethodSubscribesAndCancelledPaymentLeadsBackToPlans() {
        val main = signUp()
        val first = payWith(main, 0)
        main.onBackPressed()
        waitFor("the methods again") { destination(main) == R.id.nav_payment_method }
        // Tapping the same method again yields a different link, so each tap creates a new
        // payment.
        val link = tapMethod(main, 0)
        assertTrue(link, link.startsWith(backend.siteUrl() + "/pay/subscription/"))
        assertNotEquals(first, link)
        // Cancels the payment on its page. The result screen then refreshes the session, whose
        // subscription status becomes cancelled.
        post("$link/cancel")
        val result = paymentResult("cancel")
        assertTrue(screenTexts(result.window.decorView).containsAll(listOf("Payment cancelled", "No payment was made", "Back to plans")))
        waitFor("the session to take the subscription") { session(result).getString("subscription_status", null) == "cancelled" }
        go(result, R.id.btnResultToPlans, R.id.nav_plans)
    }

    @Test
    fun paidInvoiceShowsSuccessAndAllowsConnecting() {
        val main = signUp()
        val link = payWith(main, 1)
        assertTrue(link, link.startsWith(backend.siteUrl() + "/pay/invoice/"))
        // Paying the invoice makes the session's payment status active, which then lets connect
        // open the server list.
        post("$link/pay")
        val result = paymentResult("success")
        val texts = screenTexts(result.window.decorView)
        assertTrue(texts.containsAll(listOf("Payment complete", "Your subscription is active")))
        // The success screen has no button back to the plans.
        assertFalse(texts.contains("Back to plans"))
        waitFor("the session to take the invoice") { session(result).getString("payment_status", null) == "active" }
        go(result, R.id.btnResultDone, R.id.nav_connect)
        go(result, R.id.btn_connection, R.id.nav_servers)
    }

    @Test
    fun resultForUserWithNeitherInvoiceNorSubscriptionStillUpdatesTheSession() {
        val main = signUp()
        // Marks a trial locally only. The result screen's refresh from the backend, where no trial
        // exists, clears it.
        session(main).edit().putBoolean("is_trial", true).commit()
        val result = paymentResult("cancel")
        waitFor("the session to take the status") { !session(result).getBoolean("is_trial", true) }
    }

    /** Signs up a new account through the app's sign-in screen and returns the main screen it opens. */
    private fun signUp(): MainActivity {
        // need_login_auth is "true", so the app opens the sign-in screen at startup.
        remoteConfigTemplate(mapOf("app_config" to """{"need_update_app": false, "app_version_code": 24, "need_login_auth": "true", "rate_enabled": true}"""))
        val login = startApp()
        login.findViewById<View>(R.id.toSignup).performClick()
        val registration = follow(login)
        // nanoTime keeps each new account's email unique.
        registration.findViewById<EditText>(R.id.email).setText("person${System.nanoTime()}@example.com")
        registration.findViewById<EditText>(R.id.password).setText("secret1")
        registration.findViewById<View>(R.id.btn).performClick()
        return follow(registration) as MainActivity
    }

    /** Header link, plans, monthly, the method at the position: returns the link the browser loads. */
    private fun payWith(main: MainActivity, position: Int): String {
        go(main, R.id.navChoosePlan, R.id.nav_plans)
        go(main, R.id.monthlySubscription, R.id.nav_payment_method)
        return tapMethod(main, position)
    }

    /** Taps the method at the position: returns the link the browser loads. */
    private fun tapMethod(main: MainActivity, position: Int): String {
        val list = main.findViewById<RecyclerView>(R.id.payment_method_recycler_view)
        waitFor("the methods") { list.adapter!!.itemCount > position }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // The click goes to the logo view inside the row, not to the row itself.
        list.getChildAt(position).findViewById<View>(R.id.payment_method_image).performClick()
        waitFor("the browser") { destination(main) == R.id.nav_browser }
        return shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    /** The person's own request on the stand-in's payment page. */
    private fun post(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Reading the response code sends the request, and any status other than 200 fails the
        // test.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    private fun paymentResult(type: String): MainActivity {
        // The type parameter chooses which result the screen shows.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("vpnapp://payment?type=$type"))
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor("the payment result") { destination(main) == R.id.nav_payment_result }
        return main
    }

    private fun go(main: MainActivity, click: Int, to: Int) {
        main.findViewById<View>(click).performClick()
        // The resource entry name appears in the wait message, so a failure names the expected
        // screen.
        waitFor("destination ${main.resources.getResourceEntryName(to)}") { destination(main) == to }
    }

    private fun session(main: MainActivity) = main.getSharedPreferences(SessionStore.getInstance(main).prefsName, 0)
}
