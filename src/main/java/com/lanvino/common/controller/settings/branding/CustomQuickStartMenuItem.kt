package com.lanvino.common.controller.settings.branding

import com.lanvino.common.controller.settings.core.types.SettingTypeId

/**
 * A brand-defined entry of the dialer's quick start menu (ESetting.CustomQuickStartMenuItems):
 * the [code] dialled when it is chosen and the [displayText] shown for it.
 */
class CustomQuickStartMenuItem @JvmOverloads constructor(
    @JvmField @SettingTypeId("STR") var code: String? = null,
    @JvmField @SettingTypeId("STR") var displayText: String? = null
)
