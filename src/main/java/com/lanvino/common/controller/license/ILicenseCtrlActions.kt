package com.lanvino.common.controller.license

import com.lanvino.common.controller.license.features.EFeature

interface ILicenseCtrlActions {
    /** True only when the feature is licensed. */
    fun checkFeature(feature: EFeature): Boolean
}
