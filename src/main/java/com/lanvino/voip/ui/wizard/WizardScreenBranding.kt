/*
 * Hands every screen enum back unchanged, so wizard screens get no branding substitution.
 */
package com.lanvino.voip.ui.wizard

import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum

object WizardScreenBranding : IScreenBranding {
    override fun brand(screenEnum : IScreenEnum) : IScreenEnum {
        return screenEnum // virgin IMPL
    }
}
