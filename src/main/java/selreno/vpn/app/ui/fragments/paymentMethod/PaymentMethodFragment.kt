/*
 * Lists the payment methods offered for one chosen plan. onCreate reads the plan arguments, builds
 * the list adapter with the invoice and subscription view models and the activity's nav
 * controller, and starts the payments request for the device's region. onCreateView then wires the
 * list and the back and close buttons, and it observes the request result. The request starts once
 * per fragment instance, while the observer is tied to the view's lifecycle, so a recreated view
 * receives the latest result again without a new request.
 */
package selreno.vpn.app.ui.fragments.paymentMethod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.network.viewModel.InvoiceViewModel
import app.data.network.viewModel.PaymentMethodViewModel
import app.data.network.viewModel.SubscriptionViewModel
import app.network.response.Status
import app.storage.SessionStore
import app.ui.selection.PaymentMethodsAdapter
import selreno.vpn.app.R

class PaymentMethodFragment : Fragment() {
    private var planType: String? = null
    private var planId: String? = null
    private var adapter: PaymentMethodsAdapter? = null
    private var viewModel: PaymentMethodViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            planType = it.getString("plan_type")
            planId = it.getString("plan_id")
        }

        val viewModelSubscription =
            ViewModelProvider(this).get(SubscriptionViewModel::class.java)
        val viewModelInvoice =
            ViewModelProvider(this).get(InvoiceViewModel::class.java)
        val navController =
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)

        // The adapter receives planType and planId with !!, so the fragment must be opened with
        // both "plan_type" and "plan_id" arguments, or onCreate throws.
        adapter = PaymentMethodsAdapter(
            planType!!,
            planId!!,
            viewModelInvoice,
            viewModelSubscription,
            requireActivity(),
            navController
        )


        // Region code of the current locale, for example "US" for en_US, sent along with the
        // payments request.
        val country = resources.configuration.locale.country

        viewModel = ViewModelProvider(this).get(PaymentMethodViewModel::class.java).apply {
            payments(
                    SessionStore.getInstance(requireContext()).authorizationHeader,
                    country,
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_payment_method, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.payment_method_recycler_view)
        val toolbar = requireActivity().findViewById<LinearLayout>(R.id.customToolbarLayout)
        val progressContainer = requireActivity().findViewById<ProgressBar>(R.id.progress)

        // The activity's shared toolbar stays hidden while this screen is shown; back leaves it
        // hidden, and only the close button makes it visible again before navigating.
        toolbar.visibility = View.GONE

        view.findViewById<LinearLayout>(R.id.back).setOnClickListener {
            val navController =
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
            navController.navigateUp()
        }

        view.findViewById<LinearLayout>(R.id.close).setOnClickListener {
            toolbar.visibility = View.VISIBLE

            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                .navigate(
                    R.id.nav_connect,
                    null,
                    null
                )
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // SUCCESS and ERROR hide the progress bar that LOADING shows.
        viewModel?.payments?.observe(viewLifecycleOwner) { res ->
            when (res.status) {
                Status.SUCCESS -> {
                    progressContainer.visibility = View.GONE
                    // Each success replaces the whole item list and redraws every row; res.data
                    // must be non-null here.
                    adapter!!.items = res.data!!
                    adapter!!.notifyDataSetChanged()
                }
                Status.ERROR -> {
                    progressContainer.visibility = View.GONE
                }
                Status.LOADING -> {
                    progressContainer.visibility = View.VISIBLE

                }
            }
        }

        return view
    }
}
