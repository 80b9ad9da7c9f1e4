/*
 * Routes the two buttons of the payment result screen: the action number fixed at construction
 * selects the destination, and navigation goes through the nav host of the fragment's activity.
 */
package selreno.vpn.app.ui.fragments.paymentResult

import android.view.View
import androidx.navigation.Navigation
import selreno.vpn.app.R

// action 0 opens the connect screen, action 1 opens the plans screen
class PaymentResultClickListener(val action: Int, val fragment: Any) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // fragment is typed Any, but both branches cast it to PaymentResultFragment, so
                // any other object fails with ClassCastException on click.
                Navigation.findNavController(
                    (fragment as PaymentResultFragment).requireActivity(), R.id.nav_host_fragment
                ).navigate(R.id.nav_connect, null, null)
            }
            1 -> {
                Navigation.findNavController(
                    (fragment as PaymentResultFragment).requireActivity(), R.id.nav_host_fragment
                ).navigate(R.id.nav_plans, null, null)
            }
            else -> throw NullPointerException()
        }
    }
}
