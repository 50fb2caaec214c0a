package com.lanvino.common.uiframework.presenters

import com.lanvino.common.controller.settings.ESetting

/**
 * Told, on the main thread, which branding colour settings changed.
 */
interface IColorChangedObserver {

    /** Java implementers (the screens) take a plain Set<ESetting>, hence no wildcard. */
    fun onColorsChanged(changedSettingKeys: Set<@JvmSuppressWildcards ESetting>)
}
