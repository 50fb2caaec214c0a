package com.lanvino.common.controller.license

import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.util.Log

/**
 * Licence checks. The only licence source of this build is the store: the base licence is a
 * bought subscription and a feature is licensed when its item was bought. No key, setting or date
 * grants anything; when the store has nothing, nothing is licensed.
 */
class LicenseController(private val billing: IBillingCtrlActions) : ILicenseCtrlActions {

    @Volatile
    private var destroyed = false

    val isLicensed: Boolean
        get() = !destroyed && (billing.isPurchased(EBillingItem.SubscriptionLicenseMonthly) ||
                billing.isPurchased(EBillingItem.SubscriptionLicenseAnnual))

    override fun checkFeature(feature: EFeature): Boolean {
        val licensed = !destroyed && billing.isPurchased(feature.billingItem)
        if (!licensed) Log.d(TAG, "Feature $feature is not licensed")
        return licensed
    }

    /** After destroy nothing is licensed any more. */
    fun destroy() {
        destroyed = true
    }

    companion object {
        private const val TAG = "LicenseController"
    }
}
