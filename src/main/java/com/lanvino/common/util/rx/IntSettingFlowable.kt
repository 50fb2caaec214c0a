/*
 * Int setting stream, built by giving SettingFlowable a reader that calls getInt for the setting.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class IntSettingFlowable(settings: Settings, setting: ESetting) : SettingFlowable<Int>(
        settings, setting, { settings.getInt(setting) }
)
