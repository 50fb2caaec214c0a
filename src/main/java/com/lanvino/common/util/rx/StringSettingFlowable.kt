/*
 * SettingFlowable for string settings; every emitted value is read through getStr on the given
 * setting.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class StringSettingFlowable(
        settings: Settings,
        setting: ESetting
) : SettingFlowable<String>(settings, setting, { settings.getStr(setting) })
