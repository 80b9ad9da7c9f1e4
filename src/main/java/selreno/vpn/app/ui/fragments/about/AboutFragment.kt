/*
 * Shows a fixed web page in a WebView with JavaScript, script-opened windows and DOM storage
 * enabled, and starts loading it as soon as the layout is inflated.
 */
package selreno.vpn.app.ui.fragments.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import selreno.vpn.app.R

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        val webView = view.findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A fresh WebView is inflated on every onCreateView, so returning to this fragment loads
        // the page again.
        webView.loadUrl("https://tunnel-service.example/about")
        return view
    }
}
