/*
 * Click handler shared by three plan buttons that differ only in the product id given to the base
 * class. A click shows the loader and starts the purchase, and the error passed to the callback
 * decides the path. With no error it sends the subscribe request, sets the local subscribe flag
 * and navigates to the connect destination, leaving the loader visible. With an error it only
 * hides the loader.
 */
package app.vpn.core.ui.plans.listeners

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.navigation.findNavController
import app.billing.PaywallManager
import app.data.network.request.InnerSubscriptionRequest
import app.data.network.viewModel.AppUserViewModel
import app.storage.SessionStore
import app.storage.UserStore
import selreno.vpn.app.R
import selreno.vpn.app.ui.fragments.plans.InnerPlansFragment

/**
 * Buys the plan's product through PaywallManager with the loader shown. When it is paid, records
 * it for the app user on the backend, marks the user subscribed and opens the connect screen;
 * otherwise hides the loader again.
 */
open class PlanPurchaseClickListener(
    private val fragment: InnerPlansFragment,
    private val loaderContainer: LinearLayout,
    private val appUserViewModel: AppUserViewModel,
    private val productId: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        loaderContainer.visibility = View.VISIBLE
        val activity = fragment.requireActivity()
        // The callback runs after the purchase flow finishes, and the loader shown above stays
        // until then.
        PaywallManager.getInstance(activity).purchase(productId) { error ->
            if (error == null) {
                // Sends the session's Authorization header and the app user's code; the flag write
                // and navigation below do not wait for this request's result.
                appUserViewModel.subscribe(
                    SessionStore.getInstance(activity).authorizationHeader,
                    UserStore.getInstance(activity).userCode,
                    InnerSubscriptionRequest(productId)
                )
                activity.getSharedPreferences("ChefVPNSubscription", Context.MODE_PRIVATE)
                    .edit().putBoolean("subscribe", true).apply()
                // The fragment's host activity owns the nav host, so navigation is looked up from
                // it rather than from the clicked view.
                activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_connect, null, null)
            } else {
                loaderContainer.visibility = View.GONE
            }
        }
    }
}

/**
 * Each subclass fixes one store product id; this one buys weekly_renewal.
 */
class WeeklyPlanClickListener(fragment: InnerPlansFragment, loaderContainer: LinearLayout, appUserViewModel: AppUserViewModel) :
    PlanPurchaseClickListener(fragment, loaderContainer, appUserViewModel, "weekly_renewal")

class MonthlyPlanClickListener(fragment: InnerPlansFragment, loaderContainer: LinearLayout, appUserViewModel: AppUserViewModel) :
    PlanPurchaseClickListener(fragment, loaderContainer, appUserViewModel, "monthly_renewal")

class AnnualPlanClickListener(fragment: InnerPlansFragment, loaderContainer: LinearLayout, appUserViewModel: AppUserViewModel) :
    PlanPurchaseClickListener(fragment, loaderContainer, appUserViewModel, "annual_renewal")
