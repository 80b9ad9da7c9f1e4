// Stand-in for Adapty 1.x's PaywallModel: a paywall and its products.
package com.adapty.api.entity.paywalls

class PaywallModel(
    val developerId: String,
    val name: String?,
    val customPayload: Map<String, Any>?,
    val products: List<ProductModel>
)
