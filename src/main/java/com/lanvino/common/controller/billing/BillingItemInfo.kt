package com.lanvino.common.controller.billing

/** What the store says about an item: shown on the premium features screen. */
data class BillingItemInfo(val type: EBillingItem, val title: String, val description: String, val price: String)
