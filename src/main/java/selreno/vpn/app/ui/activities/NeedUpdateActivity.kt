/*
 * Shows a screen asking the user to update, with a button that opens this app's listing in the
 * installed store app.
 */
package selreno.vpn.app.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import selreno.vpn.app.R

class NeedUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_need_update)

        val button: Button = findViewById(R.id.needUpdate_button)
        button.setOnClickListener {
            // The market scheme needs an installed store app; without one the tap does nothing.
            try {
                // packageName supplies this app's own id, so the listing shown is for the running
                // app.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
}
