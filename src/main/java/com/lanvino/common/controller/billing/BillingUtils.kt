package com.lanvino.common.controller.billing

/** Billing questions that need no controller. */
object BillingUtils {
    private const val STORE_CLIENT_CLASS = "com.android.billingclient.api.BillingClient"

    /** Whether this build carries a store billing library; without one nothing can be bought. */
    @JvmStatic
    fun isBillingAvailable(): Boolean = try {
        Class.forName(STORE_CLIENT_CLASS, false, BillingUtils::class.java.classLoader)
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}
