/*
 * Handles taps on the two subscription cards: 0 is the monthly plan and 1 is the annual plan. Each
 * tap logs the selection with its price string, taken from the fragment's remote config. It then
 * opens the payments destination with a bundle that holds the plan type and the plan id from
 * remote config. An index other than 0 or 1 throws only when a card is tapped.
 */
package selreno.vpn.app.ui.fragments.plans

import android.view.View
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import app.analytics.AnalyticsManager
import selreno.vpn.app.R

internal class PlanClickListener(
    private val which: Int,
    private val plansFragment: PlansFragment
) :
    View.OnClickListener {

    override fun onClick(view: View) {
        when (which) {
            0 -> {
                val am = AnalyticsManager.companion.getInstance(plansFragment.requireContext())
                // The logged price comes from the same remote config key that PlansFragment shows
                // beside this card, so the logged and displayed values match.
                am.logPlanSelected("monthly", plansFragment.remoteConfig.getString("monthlyPrice"))

                // For example, a tap on the monthly card passes plan_type "monthly" and plan_id
                // set to the current "monthlyId" string to the payments destination.
                val bundle = bundleOf(
                    Pair("plan_type", "monthly"),
                    Pair("plan_id", plansFragment.remoteConfig.getString("monthlyId"))
                )
                val navController = Navigation.findNavController(
                    plansFragment.requireActivity(),
                    R.id.nav_host_fragment
                )
                navController.navigate(R.id.action_nav_plans_payments, bundle, null)
            }
            1 -> {
                val am = AnalyticsManager.companion.getInstance(plansFragment.requireContext())
                am.logPlanSelected("annual", plansFragment.remoteConfig.getString("annualPrice"))

                val bundle = bundleOf(
                    Pair("plan_type", "annual"),
                    Pair("plan_id", plansFragment.remoteConfig.getString("annualId"))
                )
                val navController2 = Navigation.findNavController(
                    plansFragment.requireActivity(),
                    R.id.nav_host_fragment
                )
                navController2.navigate(R.id.action_nav_plans_payments, bundle, null)
            }
            else -> throw NullPointerException()
        }
    }

}
