package com.lanvino.common.controller.license

import android.content.Context
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.EBillingItem

object LicenseUtil {
    /**
     * The base licence of the app: eAndroidMarket when the store reports a bought subscription,
     * eInvalid otherwise. Free and trial licences need a licence source this build does not have,
     * so they are never reported.
     */
    @JvmStatic
    fun getAppBaseLicenseType(context: Context): EBaseLicenseType {
        val billing = BillingCtrl(context)
        return if (billing.isPurchased(EBillingItem.SubscriptionLicenseMonthly) ||
                billing.isPurchased(EBillingItem.SubscriptionLicenseAnnual)) {
            EBaseLicenseType.eAndroidMarket
        } else {
            EBaseLicenseType.eInvalid
        }
    }
}
