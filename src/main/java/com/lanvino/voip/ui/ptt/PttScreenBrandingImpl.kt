package com.lanvino.voip.ui.ptt

import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum

/**
 * The push-to-talk activity has no branded variants of its screens: each is shown as it is.
 */
class PttScreenBrandingImpl : IScreenBranding {
    override fun brand(screen: IScreenEnum): IScreenEnum = screen
}
