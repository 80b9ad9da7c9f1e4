/*
 * Handles navigation drawer taps: the share and support items open system choosers for a text
 * share or an email, and every other item id is treated as a navigation target in
 * nav_host_fragment. The drawer is closed after any item.
 */
package app.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.MenuItem
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import selreno.vpn.app.R
import androidx.navigation.Navigation

class DrawerItemListener(private val context: Context) : NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_share -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                // The store link is built from the running app's package name.
                val shareBody =
                    "Best VPN app download now. https://play.google.com/store/apps/details?id=${context.packageName}"
                intent.putExtra(Intent.EXTRA_SUBJECT, "Share App")
                intent.putExtra(Intent.EXTRA_TEXT, shareBody)
                context.startActivity(Intent.createChooser(intent, "Share via"))
            }
            R.id.nav_support -> {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:") // only email apps should handle this
                    // EXTRA_EMAIL takes an array of addresses, even for one recipient.
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app-support.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Need help!")
                }
                context.startActivity(
                    Intent(
                        Intent.createChooser(
                            intent,
                            "Choose Email client"
                        )
                    )
                )
            }
            else -> {
                // Passes the menu item id straight to navigate, so each such item id must match a
                // destination or action in the nav graph; context has to be an Activity for this
                // cast.
                Navigation.findNavController(context as Activity, R.id.nav_host_fragment).navigate(
                    item.itemId,
                    null,
                    null
                )
            }
        }

        (context as Activity).findViewById<DrawerLayout>(R.id.drawer_layout)
            .closeDrawer(Gravity.START)
        // True marks the item as selected.
        return true
    }
}
