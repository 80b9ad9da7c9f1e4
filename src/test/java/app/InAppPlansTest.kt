/*
 * Exercises the in-app plans screen, which people without access reach when own payments are
 * switched off. It covers the Adapty-backed purchase path, the Google Play billing callback on
 * InnerPlansFragment, and custom paywalls opened by deep link. Outcomes are read from several
 * places: Facebook app events captured in the Robolectric log, a boolean in shared preferences,
 * the navigation destination, toasts, standard output and the backend's product list. Adapty's
 * test flags, set before a tap, decide whether a purchase succeeds.
 */
package app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingManager
import app.billing.PaywallManager
import app.data.network.viewModel.AppUserViewModel
import app.network.response.Status
import app.storage.UserStore
import com.adapty.Adapty
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.fragments.plans.InnerPlansFragment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL

/** The in-app plans screen, the custom paywall and the Play billing results. */
class InAppPlansTest : AppTestBase() {

    @Before
    fun showAppEvents() { // the app's facebook tracker then logs each event it creates
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    /**
     * Matches the logged JSON by exact substrings, so key spelling and spacing must match. For
     * example, the event name payment_cancel and the content type Weekly must both appear in one
     * message.
     */
    private fun logged(event: String, title: String) = ShadowLog.getLogs().any {
        it.msg.startsWith("Created app event") && "\"_eventName\":\"$event\"" in it.msg && "\"content_type\":\"$title\"" in it.msg
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun subscribed(main: MainActivity) =
        main.getSharedPreferences("ChefVPNSubscription", Context.MODE_PRIVATE).getBoolean("subscribe", false)

    /** Opens the plans screen from the connect button, as a person without access does. */
    private fun openPlans(main: MainActivity = run { remoteConfigTemplate(mapOf("isSelfPaymentActive" to "false")); startMain() }): MainActivity {
        // The default argument sets own payments off as the string "false" and starts a new main
        // screen. Passing a screen instead reuses it.
        waitFor("the connect screen") { main.findViewById<View>(R.id.btn_connection) != null }
        main.view(R.id.btn_connection).performClick()
        // Prices appear only once loading ends, so the wait covers both the destination and the
        // hidden loader.
        waitFor("the plans to load") { destination(main) == R.id.nav_innerPlans && main.view(R.id.loaderContainer).visibility == View.GONE }
        return main
    }

    private fun plansFragment(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as InnerPlansFragment

    private fun deepLink(id: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("vpnapp://paywall?id=$id"))).setup().get()

    @Test
    fun splashIdentifiesAppUserWithAdapty() {
        val main = startMain()
        // Reads Adapty's private static field by reflection; get(null) works because the field is
        // static.
        val identified = Adapty::class.java.getDeclaredField("customerUserId").apply { isAccessible = true }.get(null)
        assertEquals(UserStore.getInstance(main).userCode, identified)
    }

    @Test
    fun plansScreenShowsMainPaywallPrices() {
        val main = openPlans()
        assertTrue(screenTexts(main.window.decorView).containsAll(listOf("Weekly for €2.99", "€7.99", "€39.99")))
        assertEquals(View.GONE, main.view(R.id.customToolbarLayout).visibility)
    }

    @Test
    fun unpaidPlanTapHidesLoaderStaysAndLogsCancel() {
        val main = openPlans()
        // Without the paid flag the purchase fails. The loader shows and then hides, a cancel
        // event is logged, and the screen stays put without the subscribe flag.
        main.view(R.id.weeklySubscription).performClick()
        assertEquals(View.VISIBLE, main.view(R.id.loaderContainer).visibility)
        waitFor("the loader to hide") { main.view(R.id.loaderContainer).visibility == View.GONE }
        assertTrue(logged("payment_cancel", "Weekly"))
        assertEquals(R.id.nav_innerPlans, destination(main))
        assertFalse(subscribed(main))
    }

    @Test
    fun paidPlanRecordsProductSubscribesAndAllowsConnecting() {
        val main = openPlans()
        // The view model's result is taken before the tap, so the success status can be waited on
        // afterwards.
        val result = ViewModelProvider(plansFragment(main))[AppUserViewModel::class.java].result
        Adapty.paidForTesting = true
        main.view(R.id.monthlySubscription).performClick()
        waitFor("the subscription to be recorded") { result.value?.status == Status.SUCCESS }
        assertTrue(logged("payment_success", "Monthly"))
        assertTrue(subscribed(main) && destination(main) == R.id.nav_connect)
        // Reading the products records "probe" as well, so the expected list ends with it after
        // the monthly product.
        assertEquals("[\"monthly_renewal\",\"probe\"]", recordedProducts(UserStore.getInstance(main).userCode))
        main.view(R.id.btn_connection).performClick()
        assertEquals(R.id.nav_servers, destination(main))
    }

    /** The app user's products on the backend, read by recording one more ("probe") as the app does. */
    private fun recordedProducts(code: String): String {
        // Setting doOutput makes this a POST. app_auth identifies the app user by its code.
        val c = URL(backend.baseUrl() + "appuser/subscribe").openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("app_auth", code)
        c.outputStream.use { it.write("{\"product_id\":\"probe\"}".toByteArray()) }
        return JSONObject(c.inputStream.reader().readText()).getJSONObject("data").getJSONArray("products").toString()
    }

    @Test
    fun termsAndPolicyOpenBrowserBackAndCloseRestoreToolbar() {
        val main = openPlans()
        val toolbar = main.view(R.id.customToolbarLayout)
        for ((button, url) in listOf(R.id.termsButton to "https://www.provider.example/terms", R.id.policyButton to "https://www.provider.example/policy")) {
            main.view(button).performClick()
            waitFor("the browser") { destination(main) == R.id.nav_browser }
            assertEquals(url, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // Navigating up from the browser returns to the plans.
            main.navController.navigateUp()
            waitFor("the plans") { destination(main) == R.id.nav_innerPlans }
        }
        for (button in listOf(R.id.back, R.id.close)) {
            // Back leaves the plans screen, so the close case must reopen the plans on the same
            // activity first.
            if (button == R.id.close) openPlans(main)
            assertEquals(View.GONE, toolbar.visibility)
            main.view(button).performClick()
            assertEquals(View.VISIBLE, toolbar.visibility)
            assertEquals(R.id.nav_connect, destination(main))
        }
    }

    @Test
    fun billingResultCodes() {
        val main = openPlans()
        // The debug message "down" shows up in the error toast as "Error down".
        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("down").build()
        plansFragment(main).onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast())
        plansFragment(main).onPurchasesUpdated(result(BillingResponseCode.SERVICE_UNAVAILABLE), null)
        assertEquals("Error down", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.nav_innerPlans, destination(main))

        // A purchase built from JSON with an empty signature. An ITEM_ALREADY_OWNED result is
        // handled as owned: the billing client is created and the app returns to connect.
        val purchase = Purchase("{\"productId\":\"monthly_renewal\",\"purchaseToken\":\"t1\",\"acknowledged\":false}", "")
        plansFragment(main).onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), listOf(purchase))
        assertNotNull(BillingManager.instance?.billingClient)
        assertEquals(R.id.nav_connect, destination(main))

        openPlans(main)
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true)) // the app prints the acknowledgement's result
        plansFragment(main).onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        // Standard output is restored before the assertions run.
        System.setOut(console)
        assertTrue("acknowledgePurchase = " in out.toString())
        // An OK result sets the subscribe flag, returns to connect and brings the toolbar back.
        assertTrue(subscribed(main) && destination(main) == R.id.nav_connect)
        assertEquals(View.VISIBLE, main.view(R.id.customToolbarLayout).visibility)
    }

    @Test
    fun customPaywallListsItsProductsAndBuysOne() {
        startApp()
        val main = deepLink("custom_offer")
        waitFor("the paywall to load") { main.view(R.id.loaderContainer).visibility == View.GONE }
        val list = main.findViewById<RecyclerView>(R.id.customPlan_recycler)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Each of the two rows contributes its title and its price line, giving four texts.
        assertEquals(listOf("Monthly", "€7.99/month free 3 days", "Annual", "€39.99/year free 3 days"), screenTexts(list))
        assertTrue(screenTexts(main.window.decorView).containsAll(listOf("Special offer", "Save more with a longer plan: first 3 days free.")))
        // Child 1 is the Annual row. Without the paid flag the purchase ends as a cancel and the
        // app returns to connect.
        list.getChildAt(1).performClick()
        waitFor("the connect screen") { destination(main) == R.id.nav_connect }
        assertTrue(logged("payment_cancel", "Annual"))
    }

    @Test
    fun unknownCustomPaywallShowsErrorAndReturnsToConnect() {
        startApp()
        val main = deepLink("no_such_paywall")
        waitFor("the connect screen") { destination(main) == R.id.nav_connect }
        assertEquals("Fetching products error", ShadowToast.getTextOfLatestToast())
        val answers = mutableListOf<Any?>()
        // Calling loadPaywall directly with an unknown id calls back with "not found". The list
        // collects every callback, and exactly one is expected.
        PaywallManager.getInstance(main).loadPaywall("no_such_paywall") { answers.add(it) }
        waitFor("the answer") { answers.isNotEmpty() }
        assertEquals(listOf<Any?>("not found"), answers)
    }
}
