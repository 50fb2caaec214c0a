package com.lanvino.voip.ui.wizard.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.CallHeadPresenter

/**
 * Offers call heads: Show turns them on and opens the system's page that lets the app draw over
 * other apps; Skip goes on without them. Both store the "never show again" box.
 */
@Layout(R.layout.wizard_permission_layout)
class CallHeadScreen : AbstractPermissionScreen<CallHeadPresenter>() {

    override fun getPresenterClass(): Class<CallHeadPresenter> = CallHeadPresenter::class.java

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> {
                presenter.setUseCallHeads(true)
                activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)))
            }
            R.id.wizard_button_left -> Unit
            else -> return
        }
        presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {}
}
