/*
 * Boolean setting observable, built by giving SettingRxObservable a reader that calls getBool for
 * the setting.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

class BoolSettingRxObservable(settings: Settings, setting: ESetting) : SettingRxObservable<Boolean>(
        settings, setting, { settings.getBool(setting) }
)
