/*
 * Displays the address it is given in a WebView. onCreate copies the "url" argument into a field,
 * and onCreateView later applies the same JavaScript and storage settings as the about page before
 * loading that address.
 */
package selreno.vpn.app.ui.fragments.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import selreno.vpn.app.R

class BrowserFragment : Fragment() {
    /**
     * Stays null when there is no arguments bundle or no "url" key. onCreateView dereferences it
     * with !!, so callers must always pass this argument.
     */
    var url: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString("url")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_browser, container, false)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.loadUrl(url!!)
        return view
    }
}
