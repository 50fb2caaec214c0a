/*
 * Hosts the push-to-talk screens. It opens on the PTT call screen, applies PTT branding, and hands
 * restored instance state to the screen manager.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

class PttActivity : AbstractActivity() {

    override fun getScreenBranding(): IScreenBranding = PttScreenBrandingImpl()

    /**
     * Passes restored state only to newScreenManager and does not call the superclass
     * implementation.
     */
    override fun onRestoreInstanceState(restoredState: Bundle) = newScreenManager.onActivityRestoringState(restoredState)

    override fun determineCoordinatorDescriptor(): IScreenEnum? = EPttScreenList.PTT_CALL_SCREEN

    override fun getLayoutResourceId() = R.layout.activity_layout_wrapper_v2
}
