/*
 * Hosts a help page in a WebView: each time the view is created, the layout is inflated,
 * JavaScript is switched on and the page is loaded again, so nothing about the page survives view
 * recreation.
 */
package selreno.vpn.app.ui.fragments.faq

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import selreno.vpn.app.R

class FaqFragment : Fragment() {

    override fun onDetach() {
        super.onDetach()
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_faq, container, false)

        val faqPageWebView = view.findViewById<WebView>(R.id.web_view)
        // Lets scripts on the loaded page open new windows without a user gesture.
        faqPageWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        faqPageWebView.settings.javaScriptEnabled = true
        faqPageWebView.loadUrl("https://help-center.example/faq")

        return view
    }
}
