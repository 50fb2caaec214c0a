package com.lanvino.common.controller.billing

import android.app.Activity

/** A store the app can buy through. Purchases are only what the store itself reports. */
interface IBillingImpl {

    enum class PurchaseResult {
        /** The store's purchase flow was opened. */
        Started,
        /** The store is not (yet) connected. */
        NotReady,
        /** The item is owned already. */
        AlreadyOwned
    }

    /** Whether the store can be used at all. */
    val isAvailable: Boolean

    fun isPurchased(item: EBillingItem): Boolean

    fun getInfo(item: EBillingItem): BillingItemInfo?

    fun purchase(item: EBillingItem, activity: Activity): PurchaseResult

    fun destroy()
}
