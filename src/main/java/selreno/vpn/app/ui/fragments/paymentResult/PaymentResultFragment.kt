/*
 * Shows the outcome of a payment and records it. onCreate reads the "type" argument, requests the
 * user's status and observes the result. On success it picks the user's plan, logs a success or
 * cancel event to three analytics sinks and stores the updated user in the session. onCreateView
 * uses the same type to choose the header texts and whether the back-to-plans button shows, then
 * hands both buttons to PaymentResultClickListener. A type counts as success when it contains the
 * substring "success", so the logging and the layout follow the same test.
 */
package selreno.vpn.app.ui.fragments.paymentResult

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import app.analytics.AnalyticsManager
import app.api.model.User
import app.data.network.viewModel.StatusViewModel
import app.network.response.Status
import app.storage.SessionStore
import selreno.vpn.app.R

class PaymentResultFragment : Fragment() {
    private var resultType: String? = null

    private val navController by lazy {
        Navigation.findNavController(requireActivity(), R.id.app_navigation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // resultType is later dereferenced with !!, so the fragment must be given a "type"
        // argument.
        resultType = requireArguments().getString("type")

        val viewModel =
            ViewModelProvider(this).get(StatusViewModel::class.java)
        viewModel.status(
                SessionStore.
                getInstance(requireContext())
                    .authorizationHeader
        )
        // The fragment itself is the owner, not its view, so the status is handled even before the
        // view exists and the observer lives until the fragment is destroyed.
        viewModel.status.observe(this) { res ->
            when (res.status) {
                Status.SUCCESS -> {
                    val user = res.data as User
                    // The invoice plan is preferred over the subscription plan. A user with neither
                    // logs no event, and the session is still updated.
                    val plan = if (user.invoice != null) {
                        user.invoice.plan
                    } else if (user.subscription != null) {
                        user.subscription.plan
                    } else {
                        null
                    }

                    // For example, a type of "payment_success" with a plan priced 9.99 logs
                    // payment_success with price 9.99, while "canceled" with the same plan takes
                    // the cancel branch below.
                    if (plan != null && resultType!!.contains("success")) {
                        // Logging payment success
                        val analytics = AnalyticsManager.companion.getInstance(requireContext())
                        // The same bundle goes to Firebase and to the tracker, which also gets the
                        // price as a separate value.
                        val firebaseBundle = Bundle().apply {
                            putString("type", plan!!.name)
                            putString("currency", plan.currency)
                            putDouble("price", plan.price.toDouble())
                        }
                        analytics.firebaseAnalytics.logEvent(
                            "payment_success", firebaseBundle
                        )
                        analytics.tracker.logEvent(
                            "payment_success",
                            plan!!.price.toDouble(),
                            firebaseBundle
                        )
                        // The AppsFlyer map is built separately; on success the price is sent
                        // under af_revenue, while the cancel branch sends it under af_price.
                        val appsflyerBundle = hashMapOf<String, Any>()
                        appsflyerBundle["af_currency"] = plan.currency
                        appsflyerBundle["af_revenue"] = plan.price.toDouble()
                        analytics.appsFlyer.logEvent(
                            analytics.context,
                            "payment_success",
                            appsflyerBundle)
                    } else if (plan != null) {
                        // Logging payment cancel
                        val analytics = AnalyticsManager.companion.getInstance(requireContext())
                        val firebaseBundle = Bundle().apply {
                            putString("type", plan!!.name)
                            putString("currency", plan.currency)
                            putDouble("price", plan.price.toDouble())
                        }
                        analytics.firebaseAnalytics.logEvent("payment_cancel", firebaseBundle)
                        analytics.tracker.logEvent(
                            "payment_cancel",
                            plan!!.price.toDouble(),
                            firebaseBundle
                        )
                        val appsflyerBundle = hashMapOf<String, Any>()
                        appsflyerBundle["af_currency"] = plan.currency
                        appsflyerBundle["af_price"] = plan.price.toDouble()
                        analytics.appsFlyer.logEvent(
                            analytics.context,
                            "payment_cancel",
                            appsflyerBundle)
                    }
                    // Update user status
                    SessionStore.getInstance(requireContext()).updateSubscription(user)

                }
                // Error and loading states change nothing: no event is logged, and the session
                // keeps its earlier subscription.
                Status.ERROR -> {

                }
                Status.LOADING -> {

                }
            }
        }
    }

    override fun onDetach() {

        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_payment_result, container, false)

        // The success layout hides the back-to-plans button; any other type shows it, so the user
        // can choose a plan again.
        if (resultType!!.contains("success")) {
            view.findViewById<TextView>(R.id.resultHeader).text =
                requireActivity().getText(R.string.payment_result_header_success)

            view.findViewById<TextView>(R.id.resultSubHeader).text =
                requireActivity().getText(R.string.payment_result_subheader_success)

            view.findViewById<Button>(R.id.btnResultToPlans).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.resultHeader).text =
                requireActivity().getText(R.string.payment_result_header_cancel)

            view.findViewById<TextView>(R.id.resultSubHeader).text =
                requireActivity().getText(R.string.payment_result_subheader_cancel)
            view.findViewById<Button>(R.id.btnResultToPlans).visibility = View.VISIBLE

        }

        // Done always leads to the connect screen; the plans button can only be tapped when
        // visible, which happens on the cancel layout.
        view.findViewById<Button>(R.id.btnResultDone).setOnClickListener(
            PaymentResultClickListener(0, this))

        view.findViewById<Button>(R.id.btnResultToPlans).setOnClickListener(
            PaymentResultClickListener(1, this))

        return view


    }
}
