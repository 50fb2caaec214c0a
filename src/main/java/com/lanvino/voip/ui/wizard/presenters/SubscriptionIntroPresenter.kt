/*
 * Supplies the subscription intro pager with its page layouts and can mark the EULA as accepted in
 * settings.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.R

class SubscriptionIntroPresenter : AbstractPresenter() {
    private val pagesDataProvider = object : ISimpleDataProvider<Int> {
        override fun getItemAt(position : Int) : Int? {

            // Only position 0 maps to a layout; any other position returns null.
            when(position) {
                0 -> return R.layout.subscription_intro_page1
            }

            return null
        }

        override fun getItemsCount() : Int {
            // Fixed at 1, which matches the single position that getItemAt maps.
            return 1
        }

        // Does nothing because the provider holds no state.
        override fun clean() {}
    }

    fun getPagesDataProvider() : ISimpleDataProvider<Int> {
        return pagesDataProvider
    }

    fun setEulaAccepted() {
        // Writes the same EulaAccepted flag as EulaPresenter.storeEula.
        settings[ESetting.EulaAccepted] = true
    }

    private val settings : ISettings<ESetting>
        get() = BriaGraph.settings
}
