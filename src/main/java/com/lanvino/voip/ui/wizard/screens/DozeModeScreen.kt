package com.lanvino.voip.ui.wizard.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.DozeModePresenter

/**
 * Asks to leave the app out of battery optimizations, so calls reach it while the device dozes:
 * Show opens the system's request; Skip goes on. Both store the "never show again" box.
 */
@Layout(R.layout.wizard_permission_layout)
class DozeModeScreen : AbstractPermissionScreen<DozeModePresenter>() {

    override fun getPresenterClass(): Class<DozeModePresenter> = DozeModePresenter::class.java

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.wizard_button_right -> activity.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)))
            R.id.wizard_button_left -> Unit
            else -> return
        }
        presenter.storeNeverShowScreen(mCheckBox!!.isChecked)
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {}
}
