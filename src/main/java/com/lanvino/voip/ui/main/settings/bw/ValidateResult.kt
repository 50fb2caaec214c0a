package com.lanvino.voip.ui.main.settings.bw

/**
 * The verdict on a value the user entered in a settings screen: valid (the default), or not, with
 * the [message] telling the user what to fix.
 */
class ValidateResult {
    @JvmField
    var valid: Boolean = true

    @JvmField
    var message: String? = null
}
