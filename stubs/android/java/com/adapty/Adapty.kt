// Stand-in for the Adapty 1.x SDK entry point (com.adapty.Adapty): paywalls and products come
// from the data file adapty/paywalls.json; purchases are unpaid unless a test sets paidForTesting.
package com.adapty

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.adapty.api.AdaptyError
import com.adapty.api.entity.paywalls.PaywallModel
import com.adapty.api.entity.paywalls.ProductModel
import com.adapty.api.entity.purchaserInfo.model.AccessLevelInfoModel
import com.adapty.api.entity.purchaserInfo.model.PurchaserInfoModel
import org.json.JSONObject
import java.math.BigDecimal
import java.util.UUID

class Adapty {
    companion object {
        private var customerUserId: String? = null
        private val purchased = mutableSetOf<String>()

        /** Test control: only tests set it. When true, makePurchase succeeds. */
        @JvmStatic var paidForTesting = false

        /** Test control: only tests set it. When true, the "premium" access level is active. */
        @JvmStatic var premiumForTesting = false

        /** Test control: forgets purchases and clears paidForTesting and premiumForTesting. */
        @JvmStatic fun resetForTesting() {
            purchased.clear()
            paidForTesting = false
            premiumForTesting = false
            customerUserId = null
        }

        fun identify(customerUserId: String, adaptyCallback: (error: AdaptyError?) -> Unit) {
            this.customerUserId = customerUserId
            adaptyCallback(null)
        }

        fun getPaywalls(
            forceUpdate: Boolean = false,
            adaptyCallback: (paywalls: List<PaywallModel>, products: List<ProductModel>, error: AdaptyError?) -> Unit
        ) {
            val json = Adapty::class.java.classLoader!!.getResourceAsStream("adapty/paywalls.json")
                .use { JSONObject(it.readBytes().toString(Charsets.UTF_8)) }
            val products = LinkedHashMap<String, ProductModel>()
            val productsJson = json.getJSONArray("products")
            for (i in 0 until productsJson.length()) {
                val p = productsJson.getJSONObject(i)
                products[p.getString("vendorProductId")] = ProductModel(
                    p.getString("vendorProductId"), p.optString("localizedTitle"), BigDecimal(p.getString("price")),
                    p.optString("currencyCode"), p.optString("localizedPrice"),
                    period(p.optJSONObject("subscriptionPeriod")), period(p.optJSONObject("freeTrialPeriod"))
                )
            }
            val paywalls = mutableListOf<PaywallModel>()
            val paywallsJson = json.getJSONArray("paywalls")
            for (i in 0 until paywallsJson.length()) {
                val w = paywallsJson.getJSONObject(i)
                val ids = w.getJSONArray("products")
                val payload = w.optJSONObject("customPayload")
                paywalls.add(PaywallModel(
                    w.getString("developerId"), w.optString("name"),
                    payload?.keys()?.asSequence()?.associateWith { payload.get(it) },
                    (0 until ids.length()).map { products.getValue(ids.getString(it)) }
                ))
            }
            Handler(Looper.getMainLooper()).post { adaptyCallback(paywalls, products.values.toList(), null) }
        }

        private fun period(json: JSONObject?) = json?.let {
            ProductModel.ProductSubscriptionPeriodModel(ProductModel.PeriodUnit.valueOf(it.getString("unit")), it.getInt("numberOfUnits"))
        }

        fun makePurchase(
            activity: Activity,
            product: ProductModel,
            adaptyCallback: (purchaserInfo: PurchaserInfoModel?, purchaseToken: String?, googleValidationResult: Any?, product: ProductModel, error: AdaptyError?) -> Unit
        ) {
            val paid = paidForTesting
            if (paid) purchased.add(product.vendorProductId)
            val info = purchaserInfo()
            Handler(Looper.getMainLooper()).post {
                if (paid) adaptyCallback(info, UUID.randomUUID().toString(), null, product, null)
                else adaptyCallback(null, null, null, product, AdaptyError("Purchase was not paid"))
            }
        }

        fun getPurchaserInfo(
            forceUpdate: Boolean = false,
            adaptyCallback: (purchaserInfo: PurchaserInfoModel?, error: AdaptyError?) -> Unit
        ) {
            adaptyCallback(purchaserInfo(), null)
        }

        private fun purchaserInfo() =
            PurchaserInfoModel(mapOf("premium" to AccessLevelInfoModel(premiumForTesting || purchased.isNotEmpty())))
    }
}
