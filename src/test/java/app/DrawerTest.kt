/*
 * Checks the drawer: its opening and closing, the screens its items open, the share and support
 * chooser intents, and the web pages of the info screens. It also covers the plan link in the
 * drawer header, the rules for showing the rate dialog and the forced-update screen. settle
 * advances the main looper clock and draws the window, because DrawerLayout's slide only completes
 * as frames are drawn. Started intents are read from Robolectric's started-activity queue and
 * dialogs from ShadowDialog. Update and rating are toggled by rewriting the app_config JSON in
 * remote config. The "not now" date is kept in AppConfigStore's preferences.
 */
package app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.RatingBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.data.network.request.AuthRequest
import app.network.api.ApiProvider
import app.storage.AppConfigStore
import app.storage.SessionStore
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.activities.NeedUpdateActivity
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The drawer menu, the rate dialog, the update screen and the info screens. */
class DrawerTest : AppTestBase() {

    /**
     * The store page that both a four-star rating and the update button must open.
     */
    private val storePage = "market://details?id=selreno.vpn.app"

    /** Lets the drawer's slide run to its end: time passes and the screen is drawn, as on a device. */
    private fun settle(activity: Activity) = repeat(3) {
        // Three rounds of 500 ms plus a draw are enough for the slide to finish. The 10×10 bitmap
        // only serves as a canvas target for the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun drawerOpen(main: Activity) = main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)

    private fun openDrawer(main: Activity) {
        main.findViewById<View>(R.id.menu_open).performClick()
        settle(main)
    }

    private fun tap(main: Activity, item: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        settle(main)
    }

    /** The chooser's target intent after a drawer item started it. */
    private fun chosen(main: Activity): Intent {
        // Share and support wrap their intents in ACTION_CHOOSER, with the real intent under
        // EXTRA_INTENT. The !! fails the test when that extra is missing.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * A dismissed dialog stays the latest one, so isShowing tells an open dialog from a closed
     * one.
     */
    private fun rateDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Each start counts as one session. Four starts are the first count at which the rate dialog
     * appears, and the last started screen is returned.
     */
    private fun startSessions(count: Int): MainActivity = (1..count).map { startMain() }.last()

    /**
     * Builds the app_config JSON. need_login_auth is a quoted string, while the other fields are a
     * boolean, a number and a boolean. The default version code 24 does not trigger the update
     * screen.
     */
    private fun appConfig(needUpdate: Boolean = false, versionCode: Int = 24, rateEnabled: Boolean = true) = remoteConfigTemplate(mapOf("app_config" to
        "{\"need_update_app\": $needUpdate, \"app_version_code\": $versionCode, \"need_login_auth\": \"false\", \"rate_enabled\": $rateEnabled}"))

    @Test
    fun menuButtonOpensDrawerAndBackClosesIt() {
        val main = startMain()
        openDrawer(main)
        assertTrue(drawerOpen(main))
        // Back first closes the open drawer, then pops the server list back to connect. At the
        // root screen it finishes the activity.
        main.onBackPressed()
        settle(main)
        assertFalse(drawerOpen(main))
        main.findViewById<View>(R.id.servers_open).performClick()
        settle(main)
        assertEquals(R.id.nav_servers, destination(main))
        main.onBackPressed()
        settle(main)
        assertEquals(R.id.nav_connect, destination(main))
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun shareSendsStoreLinkThroughChooser() {
        val main = startMain()
        tap(main, R.id.nav_share)
        val share = chosen(main)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=selreno.vpn.app"))
    }

    @Test
    fun supportOpensEmailChooser() {
        val main = startMain()
        tap(main, R.id.nav_support)
        val mail = chosen(main)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf("support@app-support.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun drawerItemsOpenTheirScreensAndCloseDrawer() {
        val main = startMain()
        // nav_connect comes last, so the loop ends on the start screen. Each pass opens the drawer
        // again, because tapping an item closes it.
        for (item in listOf(R.id.nav_servers, R.id.nav_about, R.id.nav_faq, R.id.nav_network_usage, R.id.nav_connect)) {
            openDrawer(main)
            tap(main, item)
            assertEquals(item, destination(main))
            assertFalse(drawerOpen(main))
        }
    }

    @Test
    fun aboutFaqAndNetworkUsageShowTheirPages() {
        val main = startMain()
        tap(main, R.id.nav_about)
        assertEquals("https://tunnel-service.example/about", shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        tap(main, R.id.nav_faq)
        assertEquals("https://help-center.example/faq", shadowOf(main.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        tap(main, R.id.nav_network_usage)
        // Network usage is a native screen rather than a web page, so it is checked by its title
        // text.
        assertTrue(screenTexts(main.window.decorView).contains(main.getString(R.string.network_usage_title)))
    }

    @Test
    fun choosePlanShownOnlyToSignedInUserWithoutSubscription() {
        val choosePlan = { main: Activity -> main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.navChoosePlan) }
        assertEquals(View.GONE, choosePlan(startMain()).visibility)
        // Registers directly against the backend. nanoTime keeps the email unique between runs,
        // and the saved user is read by the next screen that starts.
        val user = runBlocking { ApiProvider.provideApi().register(AuthRequest("plan${System.nanoTime()}@example.com", "secret")) }.data!!
        SessionStore.getInstance(RuntimeEnvironment.getApplication()).saveUser(user)
        val main = startMain()
        assertEquals(View.VISIBLE, choosePlan(main).visibility)
        // Opening About first puts it under the plans screen, so back returns to About and brings
        // the hidden toolbar back.
        tap(main, R.id.nav_about)
        openDrawer(main)
        choosePlan(main).performClick()
        settle(main)
        assertEquals(R.id.nav_plans, destination(main))
        assertFalse(drawerOpen(main))
        val toolbar = main.findViewById<View>(R.id.customToolbarLayout)
        assertEquals(View.GONE, toolbar.visibility)
        main.onBackPressed()
        settle(main)
        assertEquals(R.id.nav_about, destination(main))
        assertEquals(View.VISIBLE, toolbar.visibility)
    }

    @Test
    fun fourStarsOpenStorePageAndEndTheAsking() {
        val main = startSessions(4)
        // Setting the rating in code fires the bar's listener, just as a tap would.
        rateDialog()!!.findViewById<RatingBar>(R.id.dialog_rating_rating_bar).rating = 4f
        assertEquals(storePage, shadowOf(main).nextStartedActivity.dataString)
        assertNull(rateDialog())
        startMain()
        // After a four-star rating, later sessions no longer ask.
        assertNull(rateDialog())
    }

    @Test
    fun withoutAStoreAppFourStarsAndUpdateOpenNothing() {
        // With activity checking on, an intent that no app can handle is not started. This stands
        // for a device with no store app, and the app must start nothing and not crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val main = startSessions(4)
        rateDialog()!!.findViewById<RatingBar>(R.id.dialog_rating_rating_bar).rating = 4f
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(rateDialog())
        appConfig(needUpdate = true, versionCode = 25)
        // Version code 25 is above 24 and the update flag is on, so startup opens the update
        // screen.
        val update = startApp()
        update.findViewById<View>(R.id.needUpdate_button).performClick()
        assertNull(shadowOf(update).nextStartedActivity)
    }

    @Test
    fun rateDialogNeedsMoreThanThreeSessionsAndRateEnabled() {
        repeat(3) { startMain(); assertNull(rateDialog()) }
        // A fourth session with rating switched off shows no dialog. The next session, with rating
        // on again, does.
        appConfig(rateEnabled = false)
        startMain()
        assertNull(rateDialog())
        appConfig()
        val main = startMain()
        // Three stars open nothing and close the dialog, and the asking still ends.
        rateDialog()!!.findViewById<RatingBar>(R.id.dialog_rating_rating_bar).rating = 3f
        assertNull(shadowOf(main).nextStartedActivity)
        assertNull(rateDialog())
        startMain()
        assertNull(rateDialog())
    }

    @Test
    fun notNowAsksAgainOnlyAfterMoreThanTwoDays() {
        startSessions(4)
        rateDialog()!!.findViewById<View>(R.id.dialog_rating_notNow).performClick()
        assertNull(rateDialog())
        startMain()
        assertNull(rateDialog())
        val store = AppConfigStore.getInstance(RuntimeEnvironment.getApplication())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(store.prefsName, 0)
        // Dates are formatted to the day in the default zone, as the app stores the "not now"
        // date.
        val daysAgo = { days: Int -> SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() - days * 86_400_000L)) }
        assertEquals(daysAgo(0), prefs.getString(store.notNowDateKey, null))
        // Two days after "not now" is still too soon to ask.
        prefs.edit().putString(store.notNowDateKey, daysAgo(2)).commit()
        startMain()
        assertNull(rateDialog())
        // Three days later the dialog returns, so more than two days must have passed.
        prefs.edit().putString(store.notNowDateKey, daysAgo(3)).commit()
        startMain()
        assertNotNull(rateDialog())
    }

    @Test
    fun updateScreenOpensStorePage() {
        appConfig(needUpdate = true, versionCode = 25)
        val update = startApp()
        assertTrue(update is NeedUpdateActivity)
        update.findViewById<View>(R.id.needUpdate_button).performClick()
        assertEquals(storePage, shadowOf(update).nextStartedActivity.dataString)
    }

    @Test
    fun updateScreenOnlyAboveVersion24WhenNeeded() {
        // An update is needed only when the flag is on and the version code is above 24. Each of
        // the two cases here fails one of those conditions.
        appConfig(needUpdate = true, versionCode = 24)
        assertTrue(startApp() is MainActivity)
        appConfig(needUpdate = false, versionCode = 30)
        assertTrue(startApp() is MainActivity)
    }
}
