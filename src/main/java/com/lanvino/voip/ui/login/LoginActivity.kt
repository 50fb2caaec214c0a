package com.lanvino.voip.ui.login

import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.IScreenBranding
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.misc.ELoginScreenList

/**
 * The login activity: its coordinator decides between the login form, the onboarding page and
 * the profile list, and moves on to the main activity once logged in.
 */
class LoginActivity : AbstractActivity() {

    /**
     * The login screens have no branded variants.
     */
    override fun getScreenBranding(): IScreenBranding = IScreenBranding { it }

    override fun determineCoordinatorDescriptor(): IScreenEnum = ELoginScreenList.LOGIN_COORDINATOR

    override fun getLayoutResourceId(): Int = R.layout.activity_layout_wrapper_v2
}
