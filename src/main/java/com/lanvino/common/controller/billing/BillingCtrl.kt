package com.lanvino.common.controller.billing

import android.app.Activity
import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * In-app purchases. Every answer comes from the store implementation: the one of this build
 * (UnavailableBillingImpl) says billing is unavailable and nothing is purchased. Observers are told
 * when initialisation finishes and when a purchase changes.
 */
class BillingCtrl(private val context: Context, private val impl: IBillingImpl) : IBillingCtrlActions {

    constructor(context: Context) : this(context, UnavailableBillingImpl())

    private val mObservable = SyncObservableDelegate<IBillingCtrlObserver>()

    val observable: IObservable<IBillingCtrlObserver>
        get() = mObservable

    /** Null while the store has not answered; true or false afterwards. */
    val isBillingSupported: Boolean?
        get() = impl.isAvailable

    override fun isPurchased(item: EBillingItem): Boolean = impl.isAvailable && impl.isPurchased(item)

    fun getInfo(item: EBillingItem): BillingItemInfo? = if (impl.isAvailable) impl.getInfo(item) else null

    /** A subscription licence is offered only when the branding turns it on and billing works. */
    fun isSubscriptionLicensingEnabled(): Boolean =
        impl.isAvailable && Settings.get(context).getBool(ESetting.FeatureSubscriptionLicensing)

    /** Starts buying an item; an owned item is never bought again. */
    fun purchase(item: EBillingItem, activity: Activity): IBillingImpl.PurchaseResult {
        if (!impl.isAvailable) return IBillingImpl.PurchaseResult.NotReady
        if (isPurchased(item)) return IBillingImpl.PurchaseResult.AlreadyOwned
        Log.d(TAG, "Purchasing $item")
        return impl.purchase(item, activity)
    }

    /** Called by the store implementation when it learns a purchase state. */
    fun onPurchaseStateChanged(item: EBillingItem, purchased: Boolean) {
        mObservable.notifyObservers { it.onItemPurchasedStateChange(item, purchased) }
        if (item.isSubscription) mObservable.notifyObservers { it.onSubscriptionStateChanged() }
    }

    fun onInitialisationFinished() = mObservable.notifyObservers { it.onInitialisationFinished() }

    fun destroy() = impl.destroy()

    companion object {
        private const val TAG = "BillingCtrl"
    }
}
