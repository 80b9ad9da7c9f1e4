/*
 * Handles the two header buttons of the plans screen. The integer picks the action: 0 goes up the
 * back stack, and 1 opens the connect destination. In both cases the host activity's toolbar is
 * shown first. Any other integer is accepted when the listener is built but throws when the view
 * is clicked.
 */
package selreno.vpn.app.ui.fragments.plans

import android.view.View
import android.widget.LinearLayout
import androidx.navigation.Navigation
import selreno.vpn.app.R

internal class NavClickListener(
    private val which: Int,
    private val plansFragment: PlansFragment,
    private val toolbar: LinearLayout
) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (which) {
            0 -> {
                // PlansFragment hid this toolbar when it built its view, so both branches restore
                // it before leaving the screen.
                toolbar.visibility = View.VISIBLE
                val navController = Navigation.findNavController(
                    plansFragment.requireActivity(),
                    R.id.nav_host_fragment
                )
                navController.navigateUp()
            }
            1 -> {
                toolbar.visibility = View.VISIBLE
                val navController2 = Navigation.findNavController(
                    plansFragment.requireActivity(),
                    R.id.nav_host_fragment
                )
                navController2.navigate(R.id.nav_connect, null, null)
            }
            else -> throw NullPointerException()
        }
    }

}
