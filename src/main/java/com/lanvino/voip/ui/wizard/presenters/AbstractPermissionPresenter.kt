/*
 * Base for wizard permission screens: subclasses supply title, description, two button labels and
 * a logo drawable id. The client config decides whether the left button and the checkbox are
 * shown.
 */
package com.lanvino.voip.ui.wizard.presenters

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.uiframework.presenters.AbstractPresenter

abstract class AbstractPermissionPresenter : AbstractPresenter() {

    abstract val tittle : String
    abstract val description : String
    abstract val labelLeft : String
    abstract val labelRight : String
    abstract fun getLogo() : Int

    /**
     * Any visibility other than Hidden counts as shown.
     */
    fun shoudShowLeftButton() : Boolean {
        return ClientConfig.get().guiVisibilities.get(EGuiElement.WizardLeftButton) != EGuiVisibility.Hidden
    }

    fun shoudShowCheckBoxButton() : Boolean {
        return ClientConfig.get().guiVisibilities.get(EGuiElement.WizardCheckBox) != EGuiVisibility.Hidden
    }
}
