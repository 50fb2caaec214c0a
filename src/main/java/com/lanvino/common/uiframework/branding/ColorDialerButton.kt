package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.customelements.internal.views.buttons.DialerButton
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring

fun colorDialerButton(button: DialerButton, settings: ISettingsReader<ESetting>) {

    button.setContentColor(Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneText)))

    // The ripple uses the phone selection setting, the same one colorDtmfButton uses for its
    // pressed colour.
    val rippleColor = PackedColor(
        Coloring.decodeColor(
            settings.getStr(ESetting.ColorPhoneSelection)
        )
    )

    button.setRippleOnTouchUnbounded(rippleColor)
}

/**
 * Marks a DialerButton field to be colored with the phone text and phone selection colours (see [colorDialerButton]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorDialerButton
