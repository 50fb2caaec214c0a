package com.lanvino.common.controller.billing

/** The purchase questions the rest of the app may ask. */
interface IBillingCtrlActions {
    fun isPurchased(item: EBillingItem): Boolean
}
