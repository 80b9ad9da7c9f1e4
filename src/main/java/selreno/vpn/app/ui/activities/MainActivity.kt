/*
 * Hosts the app's main screen: a navigation drawer around a NavHostFragment whose NavController
 * drives the drawer, the action bar and the toolbar buttons. onCreate inflates the layout first,
 * then requests the country list, fills the drawer header from the session preferences held by
 * SessionStore, and wires the header, menu and server buttons. The three stores are fetched when
 * the activity is constructed and are read throughout onCreate, and the rating dialog is decided
 * from AppConfigStore values and preferences. Logging out clears the session and restarts the
 * activity, since the header is filled only once, in onCreate.
 */
package selreno.vpn.app.ui.activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import app.data.network.viewModel.CountryViewModel
import app.navigation.DrawerItemListener
import app.splash.RateLaterClickListener
import app.splash.RatingChangeListener
import app.storage.AppConfigStore
import app.storage.SessionStore
import app.storage.UserStore
import selreno.vpn.app.R

class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Lazy so the lookup runs on first use, after setContentView in onCreate; before the layout
     * exists findFragmentById finds nothing and the cast to NavHostFragment would throw.
     */
    val navController: NavController by lazy { (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController }

    private val remoteConfig = Firebase.remoteConfig

    /**
     * Each store is fetched with this activity as its context while the object is being
     * constructed, before onCreate runs.
     */
    val authSession: SessionStore = SessionStore.getInstance(this)
    val appAuthenticator: UserStore = UserStore.getInstance(this)
    val rateManager: AppConfigStore = AppConfigStore.getInstance(this)

    companion object {

        val NO_FLAGS = 0
    }

    /**
     * Purchase updates are not acted on here; the result is only printed to standard output and
     * the purchase list is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        println("billingResult = $billingResult")
    }

    /**
     * Back closes an open start drawer first; otherwise it goes back a screen, and on the first
     * screen it leaves.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val serverOpen: CoordinatorLayout = findViewById(R.id.servers_open)
        val serverImage: ImageView = findViewById(R.id.ic_server)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val countryViewModel = ViewModelProvider(this).get(CountryViewModel::class.java)
        // Sends the saved authorization header and user code with the country request; this
        // activity does not read the response.
        countryViewModel.countries(authSession.getAuthorizationHeader(), appAuthenticator.getUserCode())

        val navView: NavigationView = findViewById(R.id.nav_view)
        navView.setupWithNavController(navController)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Because the drawer is passed in, the action bar shows the drawer toggle on top-level
        // destinations and an up arrow elsewhere.
        NavigationUI.setupActionBarWithNavController(this, navController, drawerLayout)

        val header: View = navView.getHeaderView(0)
        val userEmail: TextView = header.findViewById(R.id.userEmail)
        val userSubscriptionInfo: TextView = header.findViewById(R.id.userSubscriptionInfo)
        val navSignIn: Button = header.findViewById(R.id.navSignin)
        val navSigninDescription: TextView = header.findViewById(R.id.navSigninDescription)
        val navLogout: TextView = header.findViewById(R.id.navLogout)
        val navChoosePlan: TextView = header.findViewById(R.id.navChoosePlan)
        if (authSession.isLoggedIn()) {
            // Reads the session values straight from the store's preferences file; a key that was
            // never saved leaves its entry out of the map.
            val sessionPrefs = authSession.mCtx.getSharedPreferences(authSession.prefsName, Context.MODE_PRIVATE)
            val userInfo = HashMap<String, String>()
            sessionPrefs.getString(authSession.emailKey, null)?.let { userInfo["email"] = it }
            sessionPrefs.getString(authSession.subscriptionStatusKey, null)?.let { userInfo["subscriptionStatus"] = it }
            sessionPrefs.getString(authSession.subscriptionExpiresKey, null)?.let { userInfo["subscriptionExpires"] = it }
            sessionPrefs.getString(authSession.invoiceStatusKey, null)?.let { userInfo["invoiceStatus"] = it }
            sessionPrefs.getString(authSession.invoiceExpiresKey, null)?.let { userInfo["invoiceExpires"] = it }

            getSharedPreferences("ChefVPNSubscription", Context.MODE_PRIVATE).getBoolean("subscribe", false)

            userEmail.text = userInfo.get("email")


            // A plan counts as active when either the subscription status or the invoice status is
            // "active"; for example, subscription "expired" with invoice "active" still takes the
            // first branch and hides the choose-plan item. Otherwise the "subscribe" flag in the
            // subscription preferences decides, and only when both checks fail is the plan item
            // shown with the no-subscription text.
            val subscription = when {
                (userInfo.containsKey("subscriptionStatus") && userInfo["subscriptionStatus"] == "active") || (userInfo.containsKey("invoiceStatus") && userInfo["invoiceStatus"] == "active") -> {
                    navChoosePlan.visibility = View.GONE
                    resources.getText(R.string.subscription_active, userInfo["expires"])
                }
                else -> {
                    val subscribtionPrefs = getSharedPreferences("ChefVPNSubscription", Context.MODE_PRIVATE)
                    when {
                        subscribtionPrefs.getBoolean("subscribe", false) -> {
                            navChoosePlan.visibility = View.GONE
                            resources.getText(R.string.subscription_active, userInfo["expires"])
                        }
                        else -> {
                            navChoosePlan.visibility = View.VISIBLE
                            resources.getText(R.string.subscription_nullable)
                        }
                    }
                }
            }



            userSubscriptionInfo.text = subscription


            navSigninDescription.visibility = View.GONE
            navSignIn.visibility = View.GONE
        } else {
            // When logged out, only the sign-in button and its description stay visible in the
            // header.
            userSubscriptionInfo.visibility = View.GONE
            userEmail.visibility = View.GONE
            navChoosePlan.visibility = View.GONE
            navLogout.visibility = View.GONE
        }

        navChoosePlan.setOnClickListener{
            showSubscriptionPlan(supportFragmentManager)
        }

        navSignIn.setOnClickListener {
            showLogin(supportFragmentManager)
        }
        navLogout.setOnClickListener {
            // The session is cleared before the restart so that the new instance takes the
            // logged-out branch.
            authSession.clear()
            resetMainActivity()
        }

        findViewById<CoordinatorLayout>(R.id.menu_open).setOnClickListener { v ->
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }

        serverOpen.setOnClickListener {
            navController.navigate(R.id.nav_servers, null, null)
        }

        // This replaces the listener that setupWithNavController installed, so drawer item taps go
        // to DrawerItemListener rather than straight to navigation.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(DrawerItemListener(this))

        val rate = rateManager.getConfigValue("rate_enabled")

        // The dialog needs the rate switch to be on and no earlier rating to be saved.
        if (rate as Boolean) {
            val ratePrefs = rateManager.mCtx.getSharedPreferences(rateManager.prefsName, Context.MODE_PRIVATE)
            if (!ratePrefs.getBoolean(rateManager.ratedKey, false)) {
                // After "not now" the dialog comes back only when more than 2 days have passed since the saved "not now" date
                val askAgain = if (ratePrefs.getBoolean(rateManager.notNowKey, false)) {
                    val format = SimpleDateFormat("yyyy-MM-dd")
                    val notNowDate = ratePrefs.getString(rateManager.notNowDateKey, null)
                    // toDays truncates, so a saved date exactly three days back gives 3 and asks
                    // again, while two days and some hours gives 2 and does not; a "not now" flag
                    // with no saved date never asks again.
                    notNowDate != null && TimeUnit.MILLISECONDS.toDays(Date().time - format.parse(notNowDate).time) > 2
                } else {
                    true
                }
                // The session count must exceed 3, so a saved count of 4 shows the dialog and a
                // count of 3 does not.
                if (askAgain && ratePrefs.getInt(rateManager.sessionCountKey, 0) > 3) {

                    val dialog = Dialog(this)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // Back presses and outside taps cannot dismiss it; the rating bar listener and
                    // the "not now" listener both receive the dialog.
                    dialog.setCancelable(false)
                    dialog.setContentView(R.layout.dialog_rate)

                    val moreLater: TextView = dialog.findViewById<TextView>(R.id.dialog_rating_notNow)
                    val ratingBar = dialog.findViewById(R.id.dialog_rating_rating_bar) as RatingBar
                    ratingBar.onRatingBarChangeListener = RatingChangeListener(this, dialog)
                    moreLater.setOnClickListener(RateLaterClickListener(this, dialog))
                    dialog.show()
                }
            }
        }
    }

    private fun showLogin(fragmentManager: FragmentManager) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    private fun showSubscriptionPlan(fragmentManager: FragmentManager) {
        // The drawer is closed first so that the plans screen is not hidden behind it.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        navController.navigate(R.id.nav_plans, null, null)
    }

    /** Starts MainActivity anew, so the drawer header is built again for the current session. */
    private fun resetMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The drawer's menu resource is also inflated into the toolbar's options menu.
        menuInflater.inflate(R.menu.drawer_menu, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // On a top-level destination this opens the drawer; elsewhere it pops the back stack.
        val drawerLayout: DrawerLayout? = findViewById(R.id.drawer_layout)
        return NavigationUI.navigateUp(navController, drawerLayout)
    }
}
