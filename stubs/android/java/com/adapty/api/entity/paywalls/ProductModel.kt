// Stand-in for Adapty 1.x's ProductModel: a store product with its subscription and trial periods.
package com.adapty.api.entity.paywalls

import java.math.BigDecimal

class ProductModel(
    val vendorProductId: String,
    val localizedTitle: String?,
    val price: BigDecimal,
    val currencyCode: String?,
    val localizedPrice: String?,
    val subscriptionPeriod: ProductSubscriptionPeriodModel?,
    val freeTrialPeriod: ProductSubscriptionPeriodModel?
) {
    class ProductSubscriptionPeriodModel(val unit: PeriodUnit?, val numberOfUnits: Int?)

    enum class PeriodUnit(val period: String) { D("day"), W("week"), M("month"), Y("year") }
}
