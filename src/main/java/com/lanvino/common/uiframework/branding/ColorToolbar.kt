package com.lanvino.common.uiframework.branding

import com.lanvino.common.controller.settings.ESetting

/**
 * Marks a toolbar field whose background takes the colour of [value]; title, icons and menu items
 * take its contrast colour (see [ColorToolbarImpl.colorToolbar]).
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColorToolbar(val value: ESetting)
