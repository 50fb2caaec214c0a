/*
 * Adds a Settings extension that builds a BoolSettingRxObservable for the given setting on this
 * Settings.
 */
@file:JvmName("SettingRxObservableKt")

package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

fun Settings.getBoolRxObservable(setting: ESetting): BoolSettingRxObservable {
    return BoolSettingRxObservable(this, setting)
}
