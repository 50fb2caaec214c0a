/*
 * Asks for microphone access as a wizard step that can be skipped. Presenter flags decide in
 * onCreate whether the skip button and the "never show" checkbox appear. The right button requests
 * RECORD_AUDIO with an explanatory string, and the result callback decides whether to advance.
 * Both skipping and answering the request store the checkbox state through the presenter.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_CALL_MICROPHONE
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.MicrophonePermissionPresenter

@Layout(R.layout.wizard_permission_layout)
class MicrophonePermissionScreen : AbstractPermissionScreen<MicrophonePermissionPresenter>() {

    public override fun getPresenterClass(): Class<MicrophonePermissionPresenter> {
        return MicrophonePermissionPresenter::class.java
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (presenter.shoudShowLeftButton()) {
            mLeftButton!!.setVisibility(View.VISIBLE)
        } else {
            mLeftButton!!.setVisibility(View.GONE)
        }
        if (presenter.shoudShowCheckBoxButton()) {
            mCheckBox!!.setVisibility(View.VISIBLE)
        } else {
            mCheckBox!!.setVisibility(View.GONE)
        }
    }

    public override fun onClick(v: View) {
        super.onClick(v)
        if (v.getId() == R.id.wizard_button_right) {
            // This goes through the base class helper, which takes the permission, its request
            // code and the text shown for it.
            requestPermission(Manifest.permission.RECORD_AUDIO, CP_PERMISSION_CALL_MICROPHONE,
                    getString(R.string.tPermissionMicrophone))
        } else if (v.getId() == R.id.wizard_button_left) {
            // Skipping saves the checkbox state before leaving, so a checked box marks the screen
            // as never to be shown again.
            presenter.storeNeverShowScreen(mCheckBox!!.isChecked())
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                                   grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only microphone results are handled here.
        if (requestCode == CP_PERMISSION_CALL_MICROPHONE) {
            if (grantResults.size > 0 && permissions.size > 0
                    && Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                } else if (!shouldShowPermissionRationale()) {
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
                }
                // This runs after any navigation above and on every microphone result, granted or
                // denied.
                presenter.storeNeverShowScreen(mCheckBox!!.isChecked())
            }
        }
    }

    private fun shouldShowPermissionRationale(): Boolean {
        return getActivity().shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
    }

    protected override fun getTitle(): String? {
        return null
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
    }
}
