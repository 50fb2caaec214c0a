// Stand-in for the app store's billing library, which is not part of this build: the store answers
// unpaid (nothing purchased, every purchase refused).
package com.lanvino.common.controller.billing

import android.app.Activity
import com.lanvino.common.util.Log

/**
 * The store of this build: it has no store library, so billing is unavailable, nothing is
 * purchased, nothing has a price and every purchase is refused as not ready.
 */
class UnavailableBillingImpl : IBillingImpl {
    override val isAvailable: Boolean
        get() = BillingUtils.isBillingAvailable()

    override fun isPurchased(item: EBillingItem): Boolean = false

    override fun getInfo(item: EBillingItem): BillingItemInfo? = null

    override fun purchase(item: EBillingItem, activity: Activity): IBillingImpl.PurchaseResult = IBillingImpl.PurchaseResult.NotReady

    override fun destroy() {
        Log.d(TAG, "No store connection to close")
    }

    companion object {
        private const val TAG = "UnavailableBillingImpl"
    }
}
