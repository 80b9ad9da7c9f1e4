/*
 * Shows the network usage screen by inflating a fixed layout; the fragment keeps no fields and
 * fetches no data, so all content comes from the layout itself.
 */
package selreno.vpn.app.ui.fragments.networkUsage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import selreno.vpn.app.R

class NetworkUsageFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_network_usage, container, false)
    }
}
