package com.lanvino.voip.ui.call

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl

/**
 * The activity of the call screens (CallActivityStarter starts it through ModuleClassFinder): it
 * opens on the call coordinator for phones or tablets, branded as the main screens are.
 */
class CallActivity : AbstractActivity() {

    override fun getScreenBranding(): IScreenBranding = ScreenBrandingImpl(this, BriaGraph.settings)

    override fun getLayoutResourceId() = R.layout.activity_layout_wrapper_v2

    override fun determineCoordinatorDescriptor(): IScreenEnum =
        if (AndroidUtils.Screen.isPhone(this)) ECallScreenList.CALL_COORDINATOR_PHONE else ECallScreenList.CALL_COORDINATOR_TABLET
}
