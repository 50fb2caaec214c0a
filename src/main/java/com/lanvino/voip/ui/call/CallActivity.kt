package com.lanvino.voip.ui.call

import android.content.res.Configuration
import android.view.ViewGroup
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.helpers.ECallScreenList
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl

/**
 * The activity of the call screens (CallActivityStarter starts it through ModuleClassFinder): it
 * opens on the call coordinator for phones or tablets, branded as the main screens are, and shows
 * the picture-in-picture coordinator while the platform keeps it in picture-in-picture.
 */
class CallActivity : AbstractActivity() {

    override fun getScreenBranding(): IScreenBranding = ScreenBrandingImpl(this, BriaGraph.settings)

    override fun getLayoutResourceId() = R.layout.activity_layout_wrapper_v2

    override fun determineCoordinatorDescriptor(): IScreenEnum = coordinatorFor(AndroidUtils.isInPictureInPictureMode(this))

    private fun coordinatorFor(inPip: Boolean): IScreenEnum = when {
        inPip -> ECallScreenList.CALL_COORDINATOR_PIP
        AndroidUtils.Screen.isPhone(this) -> ECallScreenList.CALL_COORDINATOR_PHONE
        else -> ECallScreenList.CALL_COORDINATOR_TABLET
    }

    /** The manifest keeps this activity through the size changes of picture-in-picture: its coordinator changes instead. */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val container = findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(0) as? ViewGroup ?: it }
        newScreenManager.synchronousShow<AbstractPresenter>(coordinatorFor(isInPictureInPictureMode), container, null, null)
    }
}
