package com.lanvino.common.controller.license

/** The app's base licence; eInvalid when no licence was found. */
enum class EBaseLicenseType(val licenseTypeString: String) {
    eInvalid("Invalid"),
    eFree("Free"),
    eTrial("Trial"),
    eAndroidMarket("Android Market")
}
