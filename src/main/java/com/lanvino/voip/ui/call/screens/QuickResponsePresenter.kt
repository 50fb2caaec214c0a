/*
 * Supplies the quick-response strings for QuickResponseScreen.
 */
package com.lanvino.voip.ui.call.screens

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.AndroidUtils

class QuickResponsePresenter: AbstractPresenter() {

    private val settings: Settings
        get() = BriaGraph.settings

    /**
     * Re-reads the QuickResponses setting on every access and resolves each entry through
     * AndroidUtils.replaceStringResource with the presenter's context.
     */
    val responses: List<String>
        get() = settings.getList(ESetting.QuickResponses, String::class.java)
                .map { AndroidUtils.replaceStringResource(context, it) }

}
