/*
 * Walks the purchases that Play billing reports and skips every one whose state is not PURCHASED,
 * pending ones included. An unacknowledged purchase is acknowledged through billingClient, and
 * each purchased one then sets the subscribe flag in the preferences file. The flag is written
 * whether or not the acknowledgement is sent or succeeds.
 */
package app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Handles Play billing purchases: acknowledges the purchased ones and records them in the
 * "subscribe" flag that the main screen and the connect screen read.
 */
class BillingManager(private val activity: Activity, listener: PurchasesUpdatedListener) {

    /**
     * While this is null, the safe call below skips the acknowledgement, but the subscribe flag is
     * still written.
     */
    var billingClient: BillingClient? = null

    companion object {
        @Volatile
        var instance: BillingManager? = null
    }

    fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The call is asynchronous and its result code is only printed, so the flag write
                // below does not wait for it.
                billingClient?.acknowledgePurchase(params) { result ->
                    println("acknowledgePurchase = ${result.responseCode}")
                }
            }
            activity.getSharedPreferences("ChefVPNSubscription", Context.MODE_PRIVATE)
                .edit().putBoolean("subscribe", true).apply()
        }
    }
}
