/*
 * Asks for fine location access as an optional wizard step. The right button starts the system
 * permission request, and the left button skips to the next page. The result callback always
 * advances once a location result arrives, and on denial it first asks the presenter to remember
 * whether the screen should stay hidden.
 */
package com.lanvino.voip.ui.wizard.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat

import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_ACCESS_FINE_LOCATION
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.LocationServicePresenter

@Layout(R.layout.wizard_permission_layout)
class LocationServiceScreen : AbstractPermissionScreen<LocationServicePresenter>() {

    public override fun getPresenterClass(): Class<out LocationServicePresenter> {
        return LocationServicePresenter::class.java
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mCheckBox!!.setVisibility(View.GONE)
    }

    public override fun onClick(v: View) {
        super.onClick(v)
        if (v.getId() == R.id.wizard_button_right) {
            // The answer arrives in onRequestPermissionsResult below, which moves the wizard on.
            ActivityCompat.requestPermissions(getActivity(),
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    CP_PERMISSION_ACCESS_FINE_LOCATION)
        } else if (v.getId() == R.id.wizard_button_left) {
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                                   grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so any result whose first permission is fine location
        // is handled here, while empty result arrays are ignored.
        if (grantResults.size > 0 && permissions.size > 0
                && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denial that the system will no longer explain (rationale false) stores true,
                // and a denial that can still be explained stores false.
                presenter.storeNeverShowScreen(
                        !getActivity().shouldShowRequestPermissionRationale(permissions[0]))
            }
            // The wizard advances whether access was granted or denied.
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    protected override fun getTitle(): String? {
        return null
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
    }
}
