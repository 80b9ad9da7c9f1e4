/*
 * Shows the paywall whose id arrives in the "id" argument as a vertical list of products, with a
 * close control that leads to the connect destination. onCreate asks the shared PaywallManager to
 * load that paywall, and onCreateView builds the list and its PlansAdapter. When the load reports
 * no error, the callback hides the loader, hands the products to the adapter, and fills the header
 * and an optional description from the paywall. On an error it shows a toast and navigates to the
 * connect destination. The callback reaches views through requireView, so it relies on the load
 * completing after onCreateView has run.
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
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.billing.PaywallManager
import app.ui.selection.PlansAdapter

import selreno.vpn.app.R

class CustomPlanFragment : Fragment() {

    /**
     * Deferred because requireActivity throws until the fragment is attached; the manager is
     * fetched on the first read of viewModel.
     */
    private val viewModelLazy = lazy { PaywallManager.getInstance(requireActivity()) }
    private var navController: NavController? = null
    private var plansAdapter: PlansAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The same controller is handed to the adapter and used by the close control and the error
        // path.
        navController = requireActivity().findNavController(R.id.nav_host_fragment)
        plansAdapter = PlansAdapter(
            viewModel, navController!!)
        val root = inflater.inflate(R.layout.fragment_custom_plan, container, false) as View

        val toolbar = requireActivity().findViewById<LinearLayout>(R.id.customToolbarLayout)
        val progress = requireActivity().findViewById<ProgressBar>(R.id.progress)
        // The activity's custom toolbar and progress bar are hidden while this screen shows;
        // nothing in this file makes them visible again.
        toolbar.visibility = View.GONE
        progress.visibility = View.GONE

        val recyclerView = root.findViewById(R.id.customPlan_recycler) as RecyclerView
        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = plansAdapter

        root.findViewById<RelativeLayout>(R.id.customPlan_close).setOnClickListener {
            navController?.navigate(R.id.nav_connect, null, null)
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an "id" argument no load starts, so the list stays empty.
        val id = requireArguments().getString("id")
        id?.let {
            viewModel.loadPaywall(id) { error ->
                if (error == null) {
                    requireView().findViewById<LinearLayout>(R.id.loaderContainer).visibility = View.GONE
                    // The adapter's list is replaced as a whole, so every row is redrawn rather
                    // than changes being merged.
                    plansAdapter?.plans = viewModel.products
                    plansAdapter?.notifyDataSetChanged()
                    requireView().findViewById<TextView>(R.id.customPlan_header).text = viewModel.selectedPaywall?.name
                    val customPayload  = viewModel.selectedPaywall?.customPayload
                    // The description row appears only when the custom payload has a non-null
                    // "description" entry; toString lets any value type be shown.
                    customPayload?.let { payload ->
                        val description = payload["description"]
                        description?.let { description ->
                            requireView().findViewById<TextView>(R.id.customPlan_description).apply {
                                text = description.toString()
                                visibility = View.VISIBLE
                            }

                        }
                    }

                }else {
                    Toast.makeText(
                        requireContext(),
                        "Fetching products error",
                        Toast.LENGTH_SHORT
                    ).show()
                    navController!!.navigate(R.id.nav_connect, null, null)
                }
            }
        }
    }

    /**
     * Delegates to viewModelLazy, so every read returns the one instance created on first access.
     */
    val viewModel: PaywallManager by viewModelLazy
}
