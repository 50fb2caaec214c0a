package com.lanvino.voip.ui.wizard

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList

/**
 * The first-run wizard's host: its coordinator shows the pages WizardManager lists, then the
 * screen the start was for (the intent in Intent.EXTRA_INTENT, else the main activity).
 */
class WizardActivity : AbstractActivity() {

    override fun getScreenBranding(): IScreenBranding = WizardScreenBranding

    override fun determineCoordinatorDescriptor(): IScreenEnum = EWizardScreenList.WIZARD_COORDINATOR

    override fun getLayoutResourceId(): Int = R.layout.activity_layout_wrapper_v2
}
