package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.core.types.SettingTypeId

/**
 * A brand-defined entry of the dialer's quick start menu (ESetting.CustomQuickStartMenuItems):
 * the [code] dialled when it is chosen, the [displayText] shown for it and the name of its [icon]
 * (QuickStartCustomItemIconMap; an unknown or missing name shows none).
 */
class CustomQuickStartMenuItem @JvmOverloads constructor(
    @JvmField @SettingTypeId("STR") var code: String = "",
    @JvmField @SettingTypeId("STR") var displayText: String = "",
    @JvmField @SettingTypeId("STR") var icon: String? = null
)
