/*
 * Adapty purchaser-info callback that sets the shared BooleanRef to true when no error came and
 * the "premium" access level is active. It never writes false, so the caller's starting value
 * stands after an error, a null result or a missing level.
 */
package app.billing

import com.adapty.api.AdaptyError
import com.adapty.api.entity.purchaserInfo.model.PurchaserInfoModel
import kotlin.jvm.internal.Ref

/**
 * getPurchaserInfo callback: sets the ref when the purchaser's premium access level is active.
 */
class PremiumStatusCallback(private val isPremium: Ref.BooleanRef) :
    (PurchaserInfoModel?, AdaptyError?) -> Unit {

    override fun invoke(purchaserInfo: PurchaserInfoModel?, error: AdaptyError?) {
        if (error == null && purchaserInfo?.accessLevels?.get("premium")?.isActive == true) {
            isPremium.element = true
        }
    }
}
