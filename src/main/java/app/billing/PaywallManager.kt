/*
 * Loads one Adapty paywall by developer id, holds its products in memory, and buys one of them by
 * vendor product id, logging the outcome to three analytics sinks. loadPaywall must succeed before
 * purchase, which only searches the products that loadPaywall stored.
 */
package app.billing

import android.app.Activity
import android.os.Bundle
import app.analytics.AnalyticsManager
import com.adapty.Adapty
import com.adapty.api.AdaptyError
import com.adapty.api.entity.paywalls.PaywallModel
import com.adapty.api.entity.paywalls.ProductModel

/**
 * One instance per process: purchases use the activity passed on the latest call.
 */
class PaywallManager(private var activity: Activity) {

    /**
     * Filled only by loadPaywall and read by purchase; entries are appended, not replaced.
     */
    val products = mutableListOf<ProductModel>()
    var selectedPaywall: PaywallModel? = null

    companion object {
        @Volatile
        private var instance: PaywallManager? = null

        /**
         * Double-checked locking: the lock is taken only while instance is null, and the second
         * null check inside it stops two threads from each constructing one.
         */
        fun getInstance(activity: Activity): PaywallManager {
            return (instance ?: synchronized(this) {
                instance ?: PaywallManager(activity).also { instance = it }
            }).also { it.activity = activity }
        }
    }

    /**
     * The callback receives null on success, the AdaptyError on a failed fetch, or a String when
     * no paywall matches, hence the Any? type.
     */
    fun loadPaywall(paywallId: String, callback: (Any?)->Unit) {
        println("paywallId = $paywallId")

        Adapty.getPaywalls { list, products, error ->
            if (error == null) {
                // The first paywall in list order whose developerId matches is kept.
                val queryPaywallList = list.filter { it.developerId == paywallId }
                selectedPaywall = queryPaywallList.getOrNull(0)
                // For an unmatched id the callback gets "not found" alone.
                if (selectedPaywall == null) {
                    callback("not found")
                    return@getPaywalls
                }
                this@PaywallManager.products.addAll(selectedPaywall?.products ?: listOf())
            }
            callback(error)
        }
    }

    fun purchase(productId: String, callback: (AdaptyError?) -> Unit) {
        // Takes the first loaded product with that vendor id; the id must already be in products.
        val product = this.products.filter { it.vendorProductId == productId }[0]
        Adapty.makePurchase(activity, product) {
                purchase,
                googleValidationResult,
                purchasedProduct,
                subscriptionUpdateParams, error ->

            if (error == null) {
                // Success logs payment_success with title, price and currency to Firebase, the
                // tracker and AppsFlyer; AppsFlyer gets an empty string for a missing title.
                val analyticsManager = AnalyticsManager(activity.applicationContext)
                val bundle = Bundle()
                bundle.putString("content_type", product.localizedTitle)
                bundle.putString("price", product.price.toString())
                bundle.putString("currency", product.currencyCode)
                analyticsManager.firebaseAnalytics.logEvent("payment_success", bundle)
                analyticsManager.tracker.logEvent("payment_success", bundle)
                val eventValues = HashMap<String, Any>()
                eventValues["af_content_type"] = product.localizedTitle ?: ""
                eventValues["af_revenue"] = product.price.toString()
                eventValues["af_currency"] = product.currencyCode.toString()
                analyticsManager.appsFlyer.logEvent(analyticsManager.context, "payment_success", eventValues)
            } else {
                // Any error, not just a user cancel, is logged as payment_cancel, and without a
                // price.
                val analyticsManager = AnalyticsManager(activity.applicationContext)
                val bundle = Bundle()
                bundle.putString("content_type", product.localizedTitle)
                bundle.putString("currency", product.currencyCode)
                analyticsManager.firebaseAnalytics.logEvent("payment_cancel", bundle)
                analyticsManager.tracker.logEvent("payment_cancel", bundle)
                val eventValues = HashMap<String, Any>()
                eventValues["af_content_type"] = product.localizedTitle ?: ""
                eventValues["af_currency"] = product.currencyCode.toString()
                analyticsManager.appsFlyer.logEvent(analyticsManager.context, "payment_cancel", eventValues)
            }

            callback(error)
        }
    }
}
