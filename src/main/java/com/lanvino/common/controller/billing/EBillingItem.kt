package com.lanvino.common.controller.billing

/** What can be bought in the app; subscriptions are the base licence by month or by year. */
enum class EBillingItem(val isSubscription: Boolean) {
    G729Codec(false),
    AMRWBCodec(false),
    IMPSFeature(false),
    VideoFeature(false),
    BroadWorksFeature(false),
    SubscriptionLicenseMonthly(true),
    SubscriptionLicenseAnnual(true)
}
