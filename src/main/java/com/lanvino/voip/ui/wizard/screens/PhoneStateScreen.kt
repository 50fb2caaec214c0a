/*
 * Requests phone state access as a required wizard step, since declining ends the wizard through
 * the kill page. The right button takes one of three routes: a rationale dialog whose OK button
 * re-requests, the app's system settings page if the presenter reports the permission was already
 * presented, or a direct system request. A granted result publishes the new state, registers the
 * onboarding device and advances. A denial is recorded through the presenter, which feeds the
 * permissionPresented check on the next tap. In debug mode an extra view activates a presenter
 * option before requesting the permission.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_PHONE_STATE
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.PhoneStatePresenter

@Layout(R.layout.wizard_permission_layout)
class PhoneStateScreen : AbstractPermissionScreen<PhoneStatePresenter>() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckBox?.setVisibility(View.GONE)
        if (presenter.shoudShowLeftButton()) {
            mLeftButton!!.setVisibility(View.VISIBLE)
        } else {
            mLeftButton!!.setVisibility(View.GONE)
        }
        // The extra view is visible only when the presenter reports debug mode.
        if (presenter.isDebugMode) {
            mBackdoor!!.setVisibility(View.VISIBLE)
        } else {
            mBackdoor!!.setVisibility(View.GONE)
        }
    }

    public override fun getPresenterClass(): Class<PhoneStatePresenter> {
        return PhoneStatePresenter::class.java
    }

    public override fun onClick(v: View) {
        super.onClick(v)
        if (v.getId() == R.id.wizard_button_right) {
            // The rationale check comes first, so the settings route is taken only when the system
            // would not show a rationale.
            if (shouldShowPermissionRationale()) {
                showDialog(DIALOG)
            } else if (presenter.permissionPresented()) {
                toastLong(getString(R.string.tPleaseAllowPhoneState))
                propagateToSettingsActivity()
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
                        CP_PERMISSION_READ_PHONE_STATE)
            }
        } else if (v.getId() == R.id.wizard_button_left) {
            // Declining this permission ends the wizard instead of skipping the step.
            coordinator.flow().goTo(EWizardScreenList.PAGE_KILL)
        } else if (v.getId() == R.id.backdoor) {
            presenter.activateBackdoor()
            ActivityCompat.requestPermissions(getActivity(),
                    arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
                    CP_PERMISSION_READ_PHONE_STATE)
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                                   grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not compared, so a result is handled only by matching the first
        // permission name, and empty arrays are ignored.
        if (grantResults.size > 0 && permissions.size > 0
                && Manifest.permission.READ_PHONE_STATE.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Observers are told the permission is now held before the device is registered
                // and the flow advances.
                PhoneStatePermissionObservable.setNewValue(true)
                presenter.registerOnboardingDevice()
                coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
            } else {
                // The screen stays open after a denial, so the user has to press the right button
                // again to retry.
                presenter.storeRequestPermission()
            }
        }
    }

    protected override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG) {
            // The dialog cannot be cancelled, so its only exit is OK, which starts the system
            // request.
            return AlertDialog.Builder(getActivity()).setTitle(R.string.tPhonePermission)
                    .setMessage(LocalString.getExtStr(getActivity(), R.string.tPhoneStateDescription))
                    .setCancelable(false)
                    .setPositiveButton(R.string.tOk, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
                                    CP_PERMISSION_READ_PHONE_STATE)
                        }
                    }).create()
        }
        // Any other dialog id is left to the base class.
        return super.createDialog(which, data)
    }

    private fun shouldShowPermissionRationale(): Boolean {
        return getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
    }

    private fun propagateToSettingsActivity() {
        val i: Intent = Intent()
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val activity: Activity = getActivity()
        // The package URI makes the system open this app's own details page.
        i.setData(Uri.parse("package:" + activity.getPackageName()))
        activity.startActivity(i)
        // Finishing the activity after starting settings means coming back does not return to this
        // screen.
        activity.finish()
    }

    protected override fun getTitle(): String? {
        return null
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
    }

    companion object {
        /**
         * This id is passed to showDialog and matched in createDialog.
         */
        private val DIALOG: Int = 13631590
    }
}
