/*
 * Turns the page keys that WizardManager returns into this build's wizard screens through a fixed
 * lookup table. The coordinator screen calls pages() once on creation and walks the result in
 * order.
 */
package com.lanvino.voip.ui.wizard.coordinator

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/** The wizard's pages: those WizardManager lists for this start, in its order. */
class WizardCoordinatorPresenter : AbstractPresenter() {

    /** Pages that this build has no screen for are left out. */
    fun pages(): List<IScreenEnum> = WizardManager.get(context, BriaGraph.settings).mapNotNull { PAGES[it] }

    /**
     * A page needs both a key here and an EWizardScreenList entry. A key missing from this map is
     * skipped without notice.
     */
    private companion object {
        /**
         * The order of this map does not matter, because pages() follows the order of
         * WizardManager's list.
         */
        val PAGES = mapOf(
            WizardManager.WIZARD_PHONE_STATE to EWizardScreenList.PHONE_STATE,
            WizardManager.WIZARD_SUBSCRIPTION_INTRO to EWizardScreenList.SUBSCRIPTION_INTRO,
            WizardManager.WIZARD_EULA to EWizardScreenList.EULA,
            WizardManager.WIZARD_DOZE to EWizardScreenList.DOZE_MODE,
            WizardManager.WIZARD_CALL_HEAD to EWizardScreenList.CALL_HEAD,
            WizardManager.WIZARD_MICROPHONE_PERMISSION to EWizardScreenList.MICROPHONE_PERMISSION,
            WizardManager.WIZARD_LOCATION_SERVICES to EWizardScreenList.LOCATION_SERVICE)
    }
}
