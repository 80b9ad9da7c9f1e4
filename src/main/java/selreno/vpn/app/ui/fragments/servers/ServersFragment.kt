/*
 * Shows the list of server countries in a vertical RecyclerView backed by a ServersAdapter, which
 * is given the activity's NavController. Countries come from a CountryViewModel scoped to the
 * activity, so the data and its loading state are shared with any other screen that uses that view
 * model. The observer is tied to this view's lifecycle and drives the activity's shared progress
 * bar. On success, it replaces the adapter's whole list.
 */
package selreno.vpn.app.ui.fragments.servers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.model.Country
import app.network.response.Status
import app.data.network.viewModel.CountryViewModel
import app.ui.selection.ServersAdapter
import selreno.vpn.app.R

class ServersFragment : Fragment() {
    /**
     * This is recreated in each onCreateView, so a rebuilt view always gets a fresh adapter.
     */
    private var serversAdapter: ServersAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This lookup runs before inflation and needs the host activity to already contain
        // nav_host_fragment. Otherwise it throws.
        val mNavController =
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)


        serversAdapter = ServersAdapter(mNavController) // Set navigation controller here
        val root: View = inflater.inflate(R.layout.fragment_servers, container, false)
        val recyclerView: RecyclerView = root.findViewById<RecyclerView>(R.id.servers_recycler_view)
        val progress = requireActivity().findViewById<ProgressBar>(R.id.progress)
        val layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)

        recyclerView.adapter = serversAdapter // Set the Adapter


        // Activity scope returns the same instance when this fragment is recreated. LiveData then
        // delivers its latest value to the new observer right away, so a list loaded earlier shows
        // without a new request from this class.
        val countryViewModel =
            ViewModelProvider(requireActivity()).get(CountryViewModel::class.java)


        // Observe the LiveData
        countryViewModel.countries.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Status.LOADING -> {
                    progress.visibility =
                        View.VISIBLE
                }
                Status.SUCCESS -> {
                    progress.visibility = View.GONE
                    // This unchecked cast assumes a SUCCESS result carries a non-null list of
                    // Country. Since the whole list is replaced, every row is redrawn with
                    // notifyDataSetChanged.
                    serversAdapter!!.servers = resource.data!! as List<Country>
                    serversAdapter!!.notifyDataSetChanged()
                    println("adapter = ${serversAdapter!!.itemCount}")
                }
                // Errors hide the progress bar and leave the list as it is.
                Status.ERROR -> {
                    progress.visibility = View.GONE
                }
            }
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
