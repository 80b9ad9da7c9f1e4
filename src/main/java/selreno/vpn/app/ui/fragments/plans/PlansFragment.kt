/*
 * Builds the subscription plans screen. Prices come from Firebase Remote Config, the two cards get
 * a PlanClickListener each, and the back and close buttons get a NavClickListener each. It hides
 * the host activity's toolbar while it is shown. The activity's shared progress bar reflects the
 * state of a trial request made through TrialViewModel. On success, the returned user is saved to
 * SessionStore, the event is sent to three analytics backends, and the app navigates to the
 * connect screen. On error, a retry event is logged and a toast is shown.
 */
package selreno.vpn.app.ui.fragments.plans

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import app.api.model.User
import app.network.response.Resource
import app.network.response.Status
import app.data.network.viewModel.TrialViewModel
import app.analytics.AnalyticsManager
import app.storage.SessionStore
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import selreno.vpn.app.R

class PlansFragment : Fragment() {

    /**
     * This is public because both listeners read the price and id keys from it. This class never
     * fetches or activates remote config, so getString returns whatever values the shared instance
     * holds at that moment.
     */
    val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toolbar is restored in onDestroy rather than onDestroyView, so leaving by the system
        // back button also shows it, even though no NavClickListener runs in that case.
        requireActivity().findViewById<LinearLayout>(R.id.customToolbarLayout).visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_plans, container, false)

        // The toolbar belongs to the host activity, not this layout. It stays hidden while this
        // screen and the payments screen above it show, and closing this screen makes it visible
        // again.
        val toolbar = requireActivity().findViewById<LinearLayout>(R.id.customToolbarLayout)
        toolbar.visibility = View.GONE
        // This progress bar belongs to the activity and is shared with other screens such as
        // ServersFragment, so the visibility set here stays in effect after this screen is gone.
        val progress = requireActivity().findViewById<ProgressBar>(R.id.progress)

        val monthlyPriceTextView = root.findViewById<TextView>(R.id.monthlySubscriptionPrice)
        // The raw remote string is prefixed with the euro sign. For example, a value of "4.99" is
        // shown as "€4.99".
        monthlyPriceTextView.text = "€" + remoteConfig.getString("monthlyPrice")

        val annualPriceTextView = root.findViewById<TextView>(R.id.annualPlanWithoutDiscountPrice)
        annualPriceTextView.text = "€" + remoteConfig.getString("annualPrice")

        val annualOldPriceTextView =
            root.findViewById<TextView>(R.id.annualPlanWithoutDiscountPercent)
        annualOldPriceTextView.text = "€" + remoteConfig.getString("annualOldPrice")

        var backButton = root.findViewById<LinearLayout>(R.id.back)
        // The index selects the branch in NavClickListener: 0 for the back button (navigate up)
        // and 1 for the close button (go to the connect screen).
        backButton.setOnClickListener(NavClickListener(0, this, toolbar))

        backButton = root.findViewById(R.id.close)
        backButton.setOnClickListener(NavClickListener(1, this, toolbar))

        var cardView = root.findViewById<RelativeLayout>(R.id.monthlySubscription)
        // The index must match PlanClickListener's branches: 0 for monthly and 1 for annual. Any
        // other value throws on tap.
        cardView.setOnClickListener(PlanClickListener(0, this))


        cardView = root.findViewById(R.id.annualSubscription)
        cardView.setOnClickListener(PlanClickListener(1, this))

        val trialButton = root.findViewById<LinearLayout>(R.id.activateTrial)


        // Each tap calls activateTrial and replaces the observer on trialState. The observer
        // follows the activity's lifecycle, not this view's.
        trialButton.setOnClickListener {
            // Scoped to this fragment, so every tap gets the same view model while the fragment
            // lives.
            val trialViewModel =
                ViewModelProvider(this).get(TrialViewModel::class.java)
            val store = SessionStore.getInstance(requireContext())
            val header: String = store.authorizationHeader
            trialViewModel.activateTrial(header)
            // Only observers registered with the activity are removed. Without this, each repeat
            // tap would add another observer, and a single result would then toast and navigate
            // several times.
            trialViewModel.trialState.removeObservers(requireActivity())
            trialViewModel.trialState.observe(
                requireActivity(),
                Observer { resource: Resource<*> ->
                    when (resource.status) {
                        // LOADING only shows the shared progress bar; SUCCESS and ERROR hide it.
                        Status.LOADING -> {
                            progress.visibility =
                                View.VISIBLE
                        }
                        Status.SUCCESS -> {
                            progress.visibility = View.GONE
                            // Assumes that a SUCCESS result carries a non-null User. Null data or
                            // any other type throws here.
                            val userNew = resource.data!! as User
                            // The returned user is saved before navigating, so the session store
                            // already reflects the new subscription when the connect screen opens.
                            SessionStore.getInstance(requireContext()).updateSubscription(userNew)

                            val analyticsManager =
                                AnalyticsManager.companion.getInstance(requireContext())
                            // The event goes to each of the three analytics backends
                            analyticsManager.firebaseAnalytics.logEvent("trial_activated", null)
                            analyticsManager.tracker.logEvent("trial_activated", null)
                            analyticsManager.appsFlyer.logEvent(
                                analyticsManager.context,
                                "trial_activated",
                                null
                            )

                            Toast.makeText(
                                requireContext(),
                                requireContext().getText(R.string.trial_result_success),
                                Toast.LENGTH_LONG
                            )
                                .show()

                            val navController =
                                Navigation.findNavController(
                                    requireActivity(),
                                    R.id.nav_host_fragment
                                )
                            // This is the same connect destination that the close button opens.
                            navController.navigate(R.id.nav_connect, null, null)
                        }
                        Status.ERROR -> {
                            // An error keeps the user on this screen and logs the retry event to
                            // the same three backends, so the trial button can be tapped again.
                            progress.visibility = View.GONE

                            val analyticsManager =
                                AnalyticsManager.companion.getInstance(requireContext())
                            analyticsManager.firebaseAnalytics.logEvent("trial_activate_retry", null)
                            analyticsManager.tracker.logEvent("trial_activate_retry", null)
                            analyticsManager.appsFlyer.logEvent(
                                analyticsManager.context,
                                "trial_activate_retry",
                                null
                            )

                            Toast.makeText(
                                requireContext(),
                                requireContext().getText(R.string.trial_result_error),
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                })
        }
        return root
    }
}
