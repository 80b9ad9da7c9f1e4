/*
 * Drives the main connect screen. It reads the chosen server's config name, flag path and display
 * name from stored preferences, binds to the OpenVPN service, and turns tunnel state changes into
 * button and status text updates. onCreate must run before any click, because it creates the
 * VpnStateNotifier that the click handler, the state observer and onDestroy all share. A connect
 * click first passes login, trial, subscription and paywall checks. It then builds and launches a
 * VPN profile or stops the running tunnel, and isConnected, which only the observer sets, decides
 * which.
 */
package selreno.vpn.app.ui.fragments.connect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.adapty.Adapty
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import selreno.vpn.app.R
import selreno.vpn.app.ui.activities.LoginActivity
import app.network.api.ApiProvider
import app.network.response.Resource
import app.network.response.Status
import app.data.network.viewModel.CountryViewModel
import app.billing.PaywallManager
import app.billing.PremiumStatusCallback
import app.storage.AppConfigStore
import app.storage.CountryConfigStore
import app.storage.SessionStore
import app.vpn.service.VpnStateNotifier
import app.ui.image.ImageTarget
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

class ConnectFragment : Fragment(), PurchasesUpdatedListener {
    /**
     * Config name of the selected server. When it is null, no server has been picked, and the
     * connect button opens the server list instead.
     */
    private var configName: String? = null
    /**
     * Relative path of the server flag image, appended to the API host in onCreateView.
     */
    private var serverPath: String? = null
    /**
     * Display name of the server, appended to the status text once the tunnel reports CONNECTED.
     */
    private var serverName: String? = null

    /**
     * Created in onCreate and then used by the click handler, stateObserver registration and
     * onDestroy. It supplies the config text, username, context, service connection and log tag.
     */
    private lateinit var vpnManager: VpnStateNotifier
    /**
     * Only its isSelfPaymentActive flag is read, to choose which plans screen a non-paying user is
     * sent to.
     */
    private val featureFlags: FirebaseRemoteConfig = Firebase.remoteConfig
    /**
     * Set to true on CONNECTED and to false on NOPROCESS by stateObserver. Intermediate states
     * leave it unchanged, so a click while connecting follows the last settled value.
     */
    private var isConnected = false
    private var connectButton: Button? = null
    private var fastestServerButton: Button? = null
    private var statusText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All three values come from the same CountryConfigStore preferences file, under its
        // configKey, flagKey and countryKey entries.
        val configStore = CountryConfigStore.getInstance(requireContext())
        configName = configStore.mCtx.getSharedPreferences(configStore.prefsName, Context.MODE_PRIVATE)
            .getString(configStore.configKey, null)
        val flagStore = CountryConfigStore.getInstance(requireContext())
        serverPath = flagStore.mCtx.getSharedPreferences(flagStore.prefsName, Context.MODE_PRIVATE)
            .getString(flagStore.flagKey, null)
        val countryStore = CountryConfigStore.getInstance(requireContext())
        serverName = countryStore.mCtx.getSharedPreferences(countryStore.prefsName, Context.MODE_PRIVATE)
            .getString(countryStore.countryKey, null)
        val countryViewModel = ViewModelProvider(requireActivity())[CountryViewModel::class.java]
        // The notifier is built from the stored config name and server name, with the fragment's
        // context.
        vpnManager = VpnStateNotifier(configName, requireContext(), serverName, null)
        // stateObserver is declared further down, but as a property initializer it is already
        // assigned when onCreate runs.
        vpnManager.addObserver(stateObserver)
        // Subscribes the notifier to OpenVPN state changes. onDestroy removes this subscription
        // again.
        VpnStatus.addStateListener(vpnManager)
        // Binding with BIND_AUTO_CREATE creates OpenVPNService if needed. The service handle that
        // the disconnect path later uses comes through this connection.
        val serviceIntent = Intent(vpnManager.context, OpenVPNService::class.java)
        serviceIntent.putExtra("de.blinkt.openvpn.NOTIFICATION_ALWAYS_VISIBLE", false)
        serviceIntent.action = "de.blinkt.openvpn.START_SERVICE"
        vpnManager.context!!.bindService(serviceIntent, vpnManager.serviceConnection, Context.BIND_AUTO_CREATE)
        // Observes the activity-scoped country list and reacts only to errors. A 401 error clears
        // the session and opens the login screen, while successful or other results are ignored
        // here.
        countryViewModel.countries.observe(this, object : androidx.lifecycle.Observer<Any?> {
            override fun onChanged(data: Any?) {
                val resource = data as Resource<*>
                if (resource.status == Status.ERROR) {
                    val error = resource.error!!
                    if (error.code != null && error.code == 401) {
                        val context = requireContext()
                        SessionStore.getInstance(context).clear()
                        requireContext().startActivity(Intent(requireContext(), LoginActivity::class.java))
                    }
                }
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the binding and the listener registration made in onCreate, so both calls must
        // stay paired with those in onCreate.
        vpnManager.context!!.unbindService(vpnManager.serviceConnection)
        VpnStatus.removeStateListener(vpnManager)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_connect, container, false)
        // The toolbar and progress bar belong to the hosting activity, not to this fragment's
        // layout.
        requireActivity().findViewById<LinearLayout>(R.id.customToolbarLayout).visibility = View.VISIBLE
        requireActivity().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        fastestServerButton = view.findViewById(R.id.btn_fastestServer)
        connectButton = view.findViewById(R.id.btn_connection)
        statusText = view.findViewById(R.id.tv_message_top_text)
        // ClickListener ids select the action: 0 opens the server list, and 1 runs the connect or
        // disconnect flow.
        fastestServerButton!!.setOnClickListener(ClickListener(0, this))
        requireContext().getSharedPreferences("ChefVPNSubscription", Context.MODE_PRIVATE).getBoolean("subscribe", false)
        connectButton!!.setOnClickListener(ClickListener(1, this))
        if (serverPath != null) {
            // Load the server flag icon through a cached HTTP client
            val context = requireContext()
            // The image host is the API base URL with "api/" removed. For example, a base ending
            // in "host/api/" plus the path "flags/de.png" gives "host/flags/de.png".
            val baseURL = ApiProvider.baseUrl.replace("api/", "")
            val url = baseURL + serverPath
            val imagePath = url
            // This icon view is looked up in the activity's toolbar, not in the inflated fragment
            // view.
            val addressView = requireActivity().findViewById<ImageView>(R.id.ic_server)
            // A new client is built on every view creation. Its disk cache in the app cache
            // directory, bounded by the given byte size, can answer repeated requests for the same
            // flag.
            val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .cache(Cache(context.cacheDir, 5191680L))
                .build()
            val request = Request.Builder().url(imagePath).build()
            // The request runs asynchronously, and ImageTarget receives the response for the icon
            // view, so onCreateView returns before the image arrives.
            okHttpClient.newCall(request).enqueue(ImageTarget(addressView))
        }
        return view

    }

    /**
     * Only logs the billing result; the purchase list is not read.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        println("billingResult = ${billingResult}")
    }

    /**
     * One listener class serves both buttons, with id choosing the action and owner giving access
     * to the fragment's private state.
     */
    internal class ClickListener(private val id: Int, private val owner: ConnectFragment) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            when (id) {
                0 -> {
                    owner.requireActivity().findNavController(R.id.nav_host_fragment)
                        .navigate(R.id.nav_servers, null, null)
                }

                1 -> {
                    val configStore = AppConfigStore.getInstance(owner.requireContext())
                    // The login check applies only when the app config value need_login_auth is
                    // exactly the string "true".
                    if (configStore.getConfigValue("need_login_auth") == "true") {
                        val isUserLoggedIn = SessionStore.getInstance(owner.requireContext()).isLoggedIn
                        if (!isUserLoggedIn) {
                            // Login is required before connecting
                            val intent = Intent(owner.requireContext(), LoginActivity::class.java)
                            owner.startActivity(intent)
                            // Finishing the current activity means the user comes back through the
                            // login screen rather than to this one.
                            owner.requireActivity().finish()
                            return
                        }
                    }
                    val sharedPrefManager = SessionStore.getInstance(owner.requireContext())
                    val sharedPreferences = sharedPrefManager.mCtx.getSharedPreferences(
                        sharedPrefManager.prefsName,
                        Context.MODE_PRIVATE
                    )
                    println("sharedPrefManager.getBoolean(KEY_IS_TRIAL = " + sharedPreferences.getBoolean(sharedPrefManager.isTrialKey, false))
                    // A trial counts only until its expiry date
                    val isTrial = if (sharedPreferences.getBoolean(sharedPrefManager.isTrialKey, false)) {
                        val trialExpires = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .parse(sharedPreferences.getString(sharedPrefManager.trialExpiresKey, null))
                        if (trialExpires.compareTo(Calendar.getInstance().time) < 0) {
                            false
                        } else {
                            sharedPreferences.getBoolean(sharedPrefManager.isTrialKey, false)
                        }
                    } else {
                        sharedPreferences.getBoolean(sharedPrefManager.isTrialKey, false)
                    }
                    // Without a valid trial, access is checked first against the stored
                    // subscription and invoice data, then a local subscribe flag, then Adapty.
                    if (!isTrial) {
                        val subscriptionStore = SessionStore.getInstance(owner.requireContext())
                        val subscriptionPrefs = subscriptionStore.mCtx.getSharedPreferences(
                            subscriptionStore.prefsName,
                            Context.MODE_PRIVATE
                        )
                        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        // A missing expiry string becomes null, which later counts as not active
                        // instead of being parsed.
                        val subscriptionExpires = if (subscriptionPrefs.getString(subscriptionStore.subscriptionExpiresKey, null) != null) {
                            format.parse(subscriptionPrefs.getString(subscriptionStore.subscriptionExpiresKey, null))
                        } else {
                            null
                        }
                        val paymentExpires = if (subscriptionPrefs.getString(subscriptionStore.invoiceExpiresKey, null) != null) {
                            format.parse(subscriptionPrefs.getString(subscriptionStore.invoiceExpiresKey, null))
                        } else {
                            null
                        }
                        val subscriptionStatus = subscriptionPrefs.getString(subscriptionStore.subscriptionStatusKey, null)
                        // Either an active subscription or an active payment that has not expired
                        val isSubscriptionActive: Boolean
                        // A subscription counts only when its status is exactly "active" and its
                        // expiry is strictly after now. Otherwise the invoice status and expiry
                        // are tested the same way; for example, status "active" with a past expiry
                        // falls through to the invoice check.
                        if (!subscriptionStatus.isNullOrBlank()
                            && subscriptionPrefs.getString(subscriptionStore.subscriptionStatusKey, null) == "active"
                            && subscriptionExpires != null
                            && subscriptionExpires.compareTo(Calendar.getInstance().time) > 0
                        ) {
                            isSubscriptionActive = true
                        } else {
                            val paymentStatus = subscriptionPrefs.getString(subscriptionStore.invoiceStatusKey, null)
                            isSubscriptionActive = !paymentStatus.isNullOrBlank()
                                    && subscriptionPrefs.getString(subscriptionStore.invoiceStatusKey, null) == "active"
                                    && paymentExpires != null
                                    && paymentExpires.compareTo(Calendar.getInstance().time) > 0
                        }
                        if (!isSubscriptionActive) {
                            val subscriptionPreferences = owner.requireContext().getSharedPreferences(
                                "ChefVPNSubscription",
                                Context.MODE_PRIVATE
                            )
                            // A boolean kept in a separate preferences file also lets the user
                            // through without the paywall.
                            val isSubscribe = subscriptionPreferences.getBoolean("subscribe", false)
                            if (!isSubscribe) {
                                PaywallManager.getInstance(owner.requireActivity())
                                // isPremium starts as false and is handed to
                                // PremiumStatusCallback, the only code here that can change it.
                                val isPremium = Ref.BooleanRef()
                                isPremium.element = false
                                Adapty.getPurchaserInfo(false, PremiumStatusCallback(isPremium))
                                if (!isPremium.element) {
                                    // Non-premium users go to the plans screen when the remote
                                    // flag isSelfPaymentActive is on, and to the inner plans
                                    // screen otherwise. In both cases the connection is not
                                    // started.
                                    if (owner.featureFlags.getBoolean("isSelfPaymentActive")) {
                                        owner.requireActivity()
                                            .findNavController(R.id.nav_host_fragment)
                                            .navigate(R.id.nav_plans, null, null)
                                        return
                                    }
                                    owner.requireActivity()
                                        .findNavController(R.id.nav_host_fragment)
                                        .navigate(R.id.nav_innerPlans, null, null)
                                    return
                                }
                            }
                        }
                    }
                    // Without a stored config name there is nothing to connect to, so the user is
                    // sent to pick a server.
                    if (owner.configName != null) {
                        if (!owner.isConnected) {
                            // Start vpn tunnel
                            val vpnManager = owner.vpnManager
                            val config = vpnManager.config!!
                            var profile: VpnProfile? = null
                            val configParser = ConfigParser()
                            // Parses the OpenVPN config text into a profile. On an IO or parse
                            // error only a log entry is written, and profile stays null.
                            try {
                                configParser.parseConfig(StringReader(config))
                                val vpnProfile = configParser.convertProfile()
                                // Every profile gets the same name and the notifier's username.
                                vpnProfile.mName = "TunnelService"
                                vpnProfile.mUsername = vpnManager.username
                                val profileManager = ProfileManager.getInstance(vpnManager.context)
                                // Existing profiles are copied into a new list before removal, so
                                // removing them does not alter the collection being iterated.
                                // Afterwards the new profile is the only one kept.
                                for (existingProfile in ArrayList(profileManager.profiles)) {
                                    profileManager.removeProfile(vpnManager.context, existingProfile)
                                }
                                profileManager.addProfile(vpnProfile)
                                // Saving the profile and then the profile list lets LaunchVPN find
                                // it by UUID.
                                ProfileManager.saveProfile(vpnManager.context, vpnProfile)
                                profileManager.saveProfileList(vpnManager.context)
                                profile = vpnProfile
                            } catch (e: IOException) {
                                Log.e(vpnManager.tag, "Error converting profile!", e)
                            } catch (e: ConfigParser.ConfigParseError) {
                                Log.e(vpnManager.tag, "Error converting profile!", e)
                            }
                            // A failed parse ends the click without any feedback except the log.
                            profile ?: return
                            Log.i(vpnManager.tag, "Initiating connection with profile:\n" + profile.getUUIDString())
                            Log.i(vpnManager.tag, "Force TCP: false")
                            // Connection entries that use UDP are switched on, while TCP entries
                            // keep the enabled state the parser gave them.
                            for (connection in profile.mConnections) {
                                if (connection.mUseUdp) {
                                    connection.mEnabled = true
                                }
                            }
                            // LaunchVPN starts the tunnel for the profile with this UUID, and the
                            // states that follow reach stateObserver through the notifier.
                            val intent = Intent(vpnManager.context, LaunchVPN::class.java)
                            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUIDString())
                            intent.putExtra("de.blinkt.openvpn.showNoLogWindow", true)
                            intent.action = Intent.ACTION_MAIN
                            vpnManager.context!!.startActivity(intent)
                        } else {
                            val vpnManager = owner.vpnManager
                            // Marks the connected profile as disconnected, then asks the bound
                            // service to stop. A RemoteException is only logged, and the button
                            // changes only when NOPROCESS is reported.
                            ProfileManager.setConntectedVpnProfileDisconnected(vpnManager.context)
                            try {
                                vpnManager.service!!.stopVPN(false)
                            } catch (e: RemoteException) {
                                Log.e(
                                    vpnManager.tag,
                                    "Exception when trying to stop connection. Connection might not be closed!",
                                    e
                                )
                            }
                        }
                    } else {
                        owner.requireActivity().findNavController(R.id.nav_host_fragment)
                            .navigate(R.id.nav_servers, null, null)
                    }
                }
            }
        }
    }

    /**
     * Called by the notifier with an OpenVPN state name as arg, and keeps isConnected, the button
     * and the status text in step with it.
     */
    private var stateObserver: Observer = object : Observer {
        override fun update(observable: Observable?, arg: Any?) {
            // Each view reference is checked because the observer is registered in onCreate, so
            // states can arrive before onCreateView assigns them.
            if (connectButton != null) {
                // Only CONNECTED and NOPROCESS change isConnected; every other state shows the
                // intermediate Connecting label and color.
                if (arg == "CONNECTED") {
                    isConnected = true
                    connectButton!!.setText("Disconnect")
                    connectButton!!.setBackgroundColor(resources.getColor(R.color.disconnect_button_bg))
                } else if (arg == "NOPROCESS") {
                    isConnected = false
                    connectButton!!.setText("Connect")
                    connectButton!!.setBackgroundColor(resources.getColor(R.color.connect_button_bg))
                } else {
                    connectButton!!.setText("Connecting")
                    connectButton!!.setBackgroundColor(resources.getColor(R.color.connecting_button_bg))
                }
            }
            if (statusText != null) {
                // For CONNECTED the server name is appended, so a server named Frankfurt shows the
                // connected text followed by " Frankfurt". NOPROCESS has no entry in stateToResId,
                // so it shows the not-connected text.
                val message = if (arg == "CONNECTED") {
                    resources.getString(stateToResId(arg.toString())) + " " + serverName
                } else {
                    resources.getString(stateToResId(arg.toString()))
                }
                statusText!!.text = message
            }
        }
    }

    /**
     * Maps an OpenVPN state name to its display string. Any name not listed, including NOPROCESS,
     * falls back to state_not_connected.
     */
    fun stateToResId(state: String): Int {
        return when (state) {
            "CONNECTED" -> R.string.state_connected
            "RECONNECTING" -> R.string.state_reconnecting
            "AUTH_PENDING" -> R.string.state_auth_pending
            "EXITING" -> R.string.state_exiting
            "GET_CONFIG" -> R.string.state_get_config
            "CONNECTING" -> R.string.state_connecting
            "ASSIGN_IP" -> R.string.state_assign_ip
            "AUTH" -> R.string.state_auth
            "WAIT" -> R.string.state_wait
            "TCP_CONNECT" -> R.string.state_tcp_connect
            "ADD_ROUTES" -> R.string.state_add_routes
            "DISCONNECTED" -> R.string.state_disconnected
            "RESOLVE" -> R.string.state_resolve
            else -> R.string.state_not_connected
        }
    }
}
