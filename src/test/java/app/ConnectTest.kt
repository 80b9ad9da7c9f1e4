/*
 * Drives the main screen under Robolectric to check where the connect button leads and what a
 * picked server becomes. Server choice is checked two ways: through the "country_config" shared
 * preferences, and by the top-left pixel of each flag bitmap, so flags are compared by colour
 * rather than as whole images. The access tests build a User whose trial, subscription or invoice
 * dates are relative to now, save it into SessionStore, then tap connect. Remote-config overrides
 * and Adapty test flags switch a person without access between the app's own plans and the in-app
 * plans. Connecting is followed until the OpenVPN profile it creates is launched.
 */
package app

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import app.api.model.Invoice
import app.api.model.Subscription
import app.api.model.User
import app.storage.SessionStore
import com.adapty.Adapty
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.MainActivity
import java.text.SimpleDateFormat
import java.util.Date

/** Picking a server, connecting and disconnecting, and who may connect. */
class ConnectTest : AppTestBase() {

    private fun click(main: MainActivity, id: Int) {
        // Waits first because a screen reached by navigation may not be inflated yet. Without the
        // wait, findViewById returns null and the click throws.
        waitFor("the view to tap") { main.findViewById<View>(id) != null }
        main.findViewById<View>(id).performClick()
    }

    /**
     * The cast throws ClassCastException while the image still holds a placeholder. Callers
     * therefore wait for a BitmapDrawable before calling this.
     */
    private fun flagOf(view: ImageView) = (view.drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    /** On the servers screen: waits for the rows and their flags, taps the named country; returns name to flag colour. */
    private fun pickServer(main: MainActivity, name: String): Map<String, Int> {
        waitFor("the countries") { (main.findViewById<RecyclerView>(R.id.servers_recycler_view)?.adapter?.itemCount ?: 0) > 0 }
        val list = main.findViewById<RecyclerView>(R.id.servers_recycler_view)
        // A RecyclerView creates no child rows until it is measured and laid out. The 1000×2000
        // box is tall enough for every country row, so childCount matches the adapter's item
        // count.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // The rows are captured once here. The flag wait and the name-to-colour map below both
        // read these same row views.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        waitFor("the flags") { rows.all { it.findViewById<ImageView>(R.id.server_image).drawable is BitmapDrawable } }
        // associate keeps row order, so keys.indexOf(name) is the row's position. A name missing
        // from the list gives -1, and rows[-1] throws.
        val flags = rows.associate { it.findViewById<TextView>(R.id.server_country).text.toString() to flagOf(it.findViewById(R.id.server_image)) }
        rows[flags.keys.indexOf(name)].performClick()
        return flags
    }

    @Test
    fun pickServerShowsItsFlagOnConnect() {
        val main = startMain()
        click(main, R.id.btn_fastestServer)
        // The fastest-server button opens the server list without any access check, unlike the
        // connect button.
        assertEquals(R.id.nav_servers, destination(main))
        val flags = pickServer(main, "Netherlands")
        assertEquals(listOf("Germany", "Netherlands", "United States"), flags.keys.toList())
        assertEquals(R.id.nav_connect, destination(main))
        // The pick is stored as three values: the country name, the flag's asset path and the
        // whole config text.
        val picked = main.getSharedPreferences("country_config", Context.MODE_PRIVATE)
        assertEquals("Netherlands", picked.getString("country", null))
        assertEquals("flags/nl.png", picked.getString("flag", null))
        // The config must carry the picked country's remote line, since the connect flow builds
        // the profile from it.
        assertTrue(picked.getString("config", null)!!.contains("remote nl1.vpn.example 1194"))
        val flag = main.findViewById<ImageView>(R.id.ic_server)
        waitFor("the server's flag") { flag.drawable is BitmapDrawable }
        // The connect screen must show the same picture as the list row, compared by the same
        // corner pixel.
        assertEquals(flags["Netherlands"], flagOf(flag))
    }

    @Test
    fun connectThenDisconnect() {
        // Sign up from the drawer, activate the trial on the plans screen, pick a server.
        val start = startMain()
        // The sign-in link sits in the drawer's header view at index 0, not among the menu items.
        start.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.navSignin).performClick()
        val login = follow(start)
        login.findViewById<View>(R.id.toSignup).performClick()
        val registration = follow(login)
        registration.findViewById<TextInputEditText>(R.id.email).setText("connect@example.com")
        registration.findViewById<TextInputEditText>(R.id.password).setText("secret123")
        registration.findViewById<View>(R.id.btn).performClick()
        val main = follow(registration) as MainActivity
        // A fresh account has no access, so the first tap on connect leads to plans; after the
        // trial the same tap leads to servers.
        click(main, R.id.btn_connection)
        assertEquals(R.id.nav_plans, destination(main))
        click(main, R.id.activateTrial)
        waitFor("the trial") { destination(main) == R.id.nav_connect }
        click(main, R.id.btn_connection)
        assertEquals(R.id.nav_servers, destination(main))
        pickServer(main, "Germany")
        waitFor("the connect screen") { main.findViewById<View>(R.id.btn_connection) != null }
        val button = main.findViewById<Button>(R.id.btn_connection)
        val status = main.findViewById<TextView>(R.id.tv_message_top_text)
        val shown = mutableListOf<String>()
        // Records each label change in order and skips consecutive repeats. For example,
        // Connecting, Connecting, Disconnect is recorded as [Connecting, Disconnect]. The label
        // shown before the listener was added is not recorded.
        button.doAfterTextChanged { if (shown.lastOrNull() != it.toString()) shown.add(it.toString()) }
        button.performClick()
        // Connecting starts LaunchVPN with the new profile's UUID as an extra. That UUID is then
        // used to look the profile up in ProfileManager.
        val launch = nextStarted(main)
        val uuid = launch.getStringExtra("de.blinkt.openvpn.shortcutProfileUUID")
        val profile = ProfileManager.get(main, uuid)
        assertEquals("TunnelService", profile.mName)
        // The profile's username carries the picked country, and its single connection carries the
        // host from the config's remote line.
        assertEquals("Germany", profile.mUsername)
        assertEquals("de1.vpn.example", profile.mConnections.single().mServerName)
        // Only running LaunchVPN starts the tunnel. Without it, the button would never reach
        // Disconnect.
        Robolectric.buildActivity(LaunchVPN::class.java, launch).setup()
        waitFor("the connection") { button.text.toString() == "Disconnect" }
        assertEquals(listOf("Connecting", "Disconnect"), shown)
        assertEquals("Connected to Germany", status.text.toString())

        button.performClick()
        waitFor("the disconnection") { button.text.toString() == "Connect" }
        assertEquals("Not connected", status.text.toString())

        // Connecting again replaces the older profile.
        button.performClick()
        val again = nextStarted(main).getStringExtra("de.blinkt.openvpn.shortcutProfileUUID")
        // Exactly one profile remains after the second connect, and it is the new one, so older
        // profiles are removed rather than piling up.
        assertEquals(listOf(again), ProfileManager.getInstance(main).profiles.map { it.getUUIDString() })
    }

    /**
     * Gives now plus a number of days, formatted in the default time zone. A negative count gives
     * a past moment, so -1 means 24 hours ago and is already expired. The Long literal keeps days
     * × 86,400,000 from overflowing Int.
     */
    private fun date(days: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() + days * 86_400_000L))

    private fun user(subscription: Subscription? = null, invoice: Invoice? = null, trial: Int? = null) =
        User("a@example.com", 1, subscription, invoice, null, null, trial != null, trial?.let { date(it) })

    /** Where the connect button leads, with no server picked, for the session the backend returned. */
    private fun connectWith(user: User?): Int {
        val main = startMain()
        // The user is saved after the screen starts but before the tap, so the access check reads
        // the store at tap time.
        user?.let { SessionStore.getInstance(main).saveUser(it) }
        click(main, R.id.btn_connection)
        return destination(main)
    }

    @Test
    fun unreadableServerConfigStartsNoConnection() {
        // commit() writes synchronously, so the unterminated block is in place before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("country_config", Context.MODE_PRIVATE).edit()
            .putString("config", "<ca>\nunterminated").putString("country", "Germany").commit()
        val main = startMain()
        SessionStore.getInstance(main).saveUser(user(trial = 2))
        click(main, R.id.btn_connection)
        assertEquals(R.id.nav_connect, destination(main))
        // Nothing was started: the unreadable config stops the launch and the app stays on the
        // connect screen.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun trialCountsOnlyUntilItExpires() {
        assertEquals(R.id.nav_servers, connectWith(user(trial = 2)))
        // A trial that ended a day ago no longer counts.
        assertEquals(R.id.nav_plans, connectWith(user(trial = -1)))
    }

    @Test
    fun subscriptionOrInvoiceCountOnlyWhenActiveAndUnexpired() {
        // Access needs both the "active" status and a future expiry. The cases below change one at
        // a time: an expired date, a pending status, and the same pair of checks for an invoice.
        assertEquals(R.id.nav_servers, connectWith(user(subscription = Subscription(null, "active", date(30), null))))
        assertEquals(R.id.nav_plans, connectWith(user(subscription = Subscription(null, "active", date(-1), null))))
        assertEquals(R.id.nav_plans, connectWith(user(subscription = Subscription(null, "pending", date(30), null))))
        assertEquals(R.id.nav_servers, connectWith(user(invoice = Invoice(null, "active", date(30), null))))
        assertEquals(R.id.nav_plans, connectWith(user(invoice = Invoice(null, "active", date(-1), null))))
    }

    @Test
    fun withoutAccessConnectOpensPlansOrInAppPlans() {
        assertEquals(R.id.nav_plans, connectWith(null))
        // With own payments switched off, a person without access is sent to the in-app plans
        // instead.
        remoteConfigTemplate(mapOf("isSelfPaymentActive" to false))
        assertEquals(R.id.nav_innerPlans, connectWith(null))
    }

    @Test
    fun inAppSubscribeFlagAndAdaptyPremiumGrantAccess() {
        remoteConfigTemplate(mapOf("isSelfPaymentActive" to false))
        val main = startMain()
        click(main, R.id.btn_connection)
        assertEquals(R.id.nav_innerPlans, destination(main))
        waitFor("the paywall") { main.findViewById<View>(R.id.loaderContainer)?.visibility == View.GONE }
        // Makes the next purchase succeed, so tapping a plan records the subscription and returns
        // to connect.
        Adapty.paidForTesting = true
        click(main, R.id.monthlySubscription)
        waitFor("the purchase") { destination(main) == R.id.nav_connect }
        Adapty.resetForTesting() // only the app's own "subscribe" flag is left
        click(main, R.id.btn_connection)
        assertEquals(R.id.nav_servers, destination(main))

        // The premium flag alone grants access, even with no saved session, on a freshly started
        // screen.
        Adapty.premiumForTesting = true
        assertEquals(R.id.nav_servers, connectWith(null))
    }
}
