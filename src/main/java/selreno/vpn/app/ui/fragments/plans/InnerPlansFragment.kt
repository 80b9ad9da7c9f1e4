/*
 * Shows a fixed paywall with weekly, monthly and annual plans, and receives Play Billing purchase
 * results for it. onCreate takes the shared PaywallManager, and onCreateView hides the activity
 * toolbar and loads a fixed paywall id. When the load succeeds it binds each plan's price by
 * vendor product id and attaches the plan click listeners. Back, close, terms and policy share
 * PlanClickListener, which picks its action by index. onPurchasesUpdated hands successful or
 * already-owned purchases to BillingManager, restores the toolbar and goes to the connect
 * destination, while a cancel or any other code only shows a toast. toolbarLayout and
 * navController are set in onCreateView and read later by the listeners and the purchase callback.
 */
package selreno.vpn.app.ui.fragments.plans

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController

import app.billing.BillingManager
import app.billing.PaywallManager
import app.data.network.viewModel.AppUserViewModel
import app.vpn.core.ui.plans.listeners.AnnualPlanClickListener
import app.vpn.core.ui.plans.listeners.MonthlyPlanClickListener
import app.vpn.core.ui.plans.listeners.WeeklyPlanClickListener

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

import selreno.vpn.app.R

class InnerPlansFragment : Fragment(), PurchasesUpdatedListener {

    companion object {
        /**
         * Base index for PlanClickListener: back is 0, close 1, terms 2 and policy 3.
         */
        const val initialIndex = 0
    }

    private var navController: NavController? = null
    private var toolbarLayout: LinearLayout? = null
    /**
     * Assigned in onCreate, which runs before onCreateView dereferences it.
     */
    private var paywallViewModel: PaywallManager? = null


    /**
     * Suppresses the lint check on format strings, which applies to the weekly_button_text lookup
     * below.
     */
    @SuppressLint("StringFormatInvalid")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        navController = requireActivity().findNavController(R.id.nav_host_fragment)

        val root = inflater.inflate(R.layout.fragment_inner_plans, container, false)


        val termsButton = root.findViewById<Button>(R.id.termsButton)
        val policyButton = root.findViewById<Button>(R.id.policyButton)

        toolbarLayout  = requireActivity().findViewById(R.id.customToolbarLayout)
        // Back, close and a completed purchase make the toolbar visible again; the terms and
        // policy links leave it hidden.
        toolbarLayout!!.visibility = View.GONE

        // If error is non-null the callback does nothing, so the loader stays visible and the plan
        // rows get no listeners.
        paywallViewModel!!.loadPaywall("com.chef.vpn.main_paywall") { error ->
            if (error == null) {

                val loaderContainer = root.findViewById<LinearLayout>(R.id.loaderContainer)
                loaderContainer.visibility = View.GONE

                val monthlySubscription = root.findViewById<RelativeLayout>(R.id.monthlySubscription)
                val monthlySubscriptionPrice = root.findViewById<TextView>(R.id.monthlySubscriptionPrice)
                val monthlySubscriptionName = root.findViewById<TextView>(R.id.monthlySubscriptionName)
                val weeklyButtonText = root.findViewById<TextView>(R.id.weeklyButtonText)
                val weeklySubscription = root.findViewById<LinearLayout>(R.id.weeklySubscription)
                val annualSubscription = root.findViewById<RelativeLayout>(R.id.annualSubscription)
                val annualSubscriptionPrice = root.findViewById<TextView>(R.id.annualSubscriptionPrice)
                val annualSubscriptionName = root.findViewById<TextView>(R.id.annualSubscriptionName)

                // Each plan takes the first product whose vendorProductId matches, so products
                // weekly_renewal, monthly_renewal and annual_renewal fill one row each.
                val weeklySubscriptionModel = paywallViewModel!!.products
                    .filter {
                        it.vendorProductId == "weekly_renewal"
                    }[0]

                val monthlySubscriptionModel = paywallViewModel!!.products
                    .filter {
                        it.vendorProductId == "monthly_renewal"
                    }[0]
                val annualSubscriptionModel = paywallViewModel!!.products
                    .filter {
                        it.vendorProductId == "annual_renewal"
                    }[0]

                // The weekly price is inserted into the weekly_button_text format string, while
                // the monthly and annual prices are shown as plain text.
                weeklyButtonText.text = resources.getString(R.string.weekly_button_text,
                    weeklySubscriptionModel.localizedPrice)

                monthlySubscriptionPrice.text = monthlySubscriptionModel.localizedPrice
                annualSubscriptionPrice.text = annualSubscriptionModel.localizedPrice
                // ViewModelProvider(this) scopes the view model to this fragment, and this one
                // instance goes to all three plan listeners together with the loader container.
                val vpnViewModel = ViewModelProvider(this).get(AppUserViewModel::class.java)

                weeklySubscription.setOnClickListener(
                    WeeklyPlanClickListener(
                        this@InnerPlansFragment,
                        loaderContainer,
                        vpnViewModel
                    ))
                monthlySubscription.setOnClickListener(
                    MonthlyPlanClickListener(
                        this@InnerPlansFragment ,
                    loaderContainer,
                    vpnViewModel
                ))
                annualSubscription.setOnClickListener(
                    AnnualPlanClickListener(
                        this@InnerPlansFragment ,
                    loaderContainer,
                    vpnViewModel
                ))

            }

        }

        // The four controls differ only by index, and the when in onClick maps each to its action.
        root.findViewById<LinearLayout>(R.id.back).setOnClickListener(
            PlanClickListener(
                index =  initialIndex,
                fragment = this@InnerPlansFragment
            ))

        root.findViewById<LinearLayout>(R.id.close).setOnClickListener(
            PlanClickListener(
                index =  initialIndex + 1,
                fragment = this@InnerPlansFragment
            ))
        termsButton.setOnClickListener(
            PlanClickListener(
                index =  initialIndex + 2,
                fragment = this@InnerPlansFragment
            ))
        policyButton.setOnClickListener(
            PlanClickListener(
                index =  initialIndex + 3,
                fragment = this@InnerPlansFragment
            ))
        return root
    }

    /**
     * A nested class, so it reads the fragment's private toolbarLayout and navController through
     * the reference it is given.
     */
    class PlanClickListener(
        private val index: Int,
        private val fragment: InnerPlansFragment): View.OnClickListener {
        override fun onClick(view: View?) {
            when(index) {
                // Restores the toolbar before navigateUp returns to the previous destination.
                initialIndex -> {
                    fragment.toolbarLayout!!.visibility = View.VISIBLE
                    fragment.requireActivity().findNavController(R.id.nav_host_fragment).navigateUp()
                }
                // Restores the toolbar and jumps straight to the connect destination instead of
                // going back one step.
                initialIndex + 1 -> {
                    fragment.toolbarLayout!!.visibility = View.VISIBLE
                    fragment.requireActivity().findNavController(R.id.nav_host_fragment)
                        .navigate(R.id.nav_connect, null, null)
                }
                // Terms and policy open the browser destination with its page passed as the "url"
                // argument, leaving this fragment on the back stack.
                initialIndex + 2 -> {
                    val arguments = bundleOf("url" to "https://www.provider.example/terms")
                    fragment.navController!!.navigate(R.id.action_nav_innerPlans_to_nav_browser, arguments, null)
                }
                initialIndex + 3 -> {
                    val arguments = bundleOf("url" to "https://www.provider.example/policy")
                    fragment.navController!!.navigate(R.id.action_nav_innerPlans_to_nav_browser, arguments, null)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Only OK and ITEM_ALREADY_OWNED fall through to the toolbar restore and navigation at the
        // end; cancel and the else branch return early after a toast.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // With OK but a null purchase list nothing is handed on, yet the screen still
                // navigates away.
                purchases?.let { BillingManager.instance?.handlePurchases(it) }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(requireContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show()
                return
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val activity = requireActivity()
                // Creates the shared billing manager on first use
                val billingManager = BillingManager.instance ?: synchronized(BillingManager) {
                    BillingManager.instance ?: BillingManager(activity, this).also { manager ->
                        BillingManager.instance = manager
                        manager.billingClient = BillingClient.newBuilder(activity.applicationContext)
                            .setListener(this)
                            .enablePendingPurchases()
                            .build()
                    }
                }
                // Owned subscriptions are queried, but the result is only checked for a non-null
                // list.
                val queryPurchase: Purchase.PurchasesResult = billingManager.billingClient!!.queryPurchases(
                    BillingClient.SkuType.SUBS)

                // Purchases are handed on only when both the queried list and the incoming list
                // are non-null; navigation follows in either case.
                if (queryPurchase.purchasesList != null && purchases != null) {
                    BillingManager.instance?.handlePurchases(purchases)
                }
            }else -> {
            Toast.makeText(requireContext(), "Error ${billingResult.debugMessage}", Toast.LENGTH_SHORT).show()
            return
        }
        }

        // Reached only from the OK and ITEM_ALREADY_OWNED branches.
        toolbarLayout!!.visibility = View.VISIBLE
        navController!!.navigate(R.id.nav_connect, null, null)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Taken here because onCreate runs before onCreateView, which calls loadPaywall on it.
        paywallViewModel = PaywallManager.getInstance(requireActivity())

    }


}
