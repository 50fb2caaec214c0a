/*
 * Boolean setting stream, built by giving SettingFlowable a reader that calls getBool for the
 * setting.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class BoolSettingFlowable(settings: Settings, setting: ESetting) : SettingFlowable<Boolean>(
        settings, setting, { settings.getBool(setting) }
)
