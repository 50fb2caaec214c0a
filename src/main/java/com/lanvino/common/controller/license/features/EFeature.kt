package com.lanvino.common.controller.license.features

import com.lanvino.common.controller.billing.EBillingItem

/** Features that need a licence, each with the purchase that licenses it. */
enum class EFeature(val billingItem: EBillingItem) {
    IMPS(EBillingItem.IMPSFeature),
    Video(EBillingItem.VideoFeature),
    G729(EBillingItem.G729Codec),
    AMRWB(EBillingItem.AMRWBCodec)
}
