/*
 * BillingCtrl calls these through its observable when initialisation finishes or a purchase
 * changes.
 */
package com.lanvino.common.controller.billing

interface IBillingCtrlObserver {
    fun onInitialisationFinished()
    fun onItemPurchasedStateChange(item: EBillingItem, isPurchased: Boolean)
    fun onBillingNotificationPending()
    fun onSubscriptionStateChanged()
}
