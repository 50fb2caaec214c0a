/*
 * Handles the positive button of the permission explanation dialog: it logs and reports the
 * acceptance, closes the dialog, records the permissions as asked for, then shows Android's
 * prompt.
 */
package com.lanvino.common.permission

import android.content.DialogInterface
import androidx.core.app.ActivityCompat
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

/**
 * OK on the explanation dialog: asks Android for the permissions; the answer comes back to the
 * activity's onRequestPermissionsResult with the same request code.
 */
class PermissionExplanationOkListener(
        private val permissionDescriptions: String,
        private val permissionsToExplain: Array<String>,
        private val activity: AbstractActivity,
        private val permissionsToRequest: Array<String>,
        private val requestCode: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        Log.d(TAG, "Explanation accepted ($permissionDescriptions), requesting ${permissionsToRequest.joinToString()}")
        // Analytics gets the permissions that were explained, which need not be the same array as
        // the ones requested below.
        PermissionExplanationDialogBuilder.sendAnalyticsForExplanationDialog(true, permissionsToExplain)
        dialog.dismiss()
        // This must come before the request: isPermissionNeverAskChecked reads a denied permission
        // with no rationale as "never ask" only when it was marked as requested, so without it a
        // later silent refusal would look like a permission never asked for.
        PermissionHandler.markRequested(activity, permissionsToRequest)
        ActivityCompat.requestPermissions(activity, permissionsToRequest, requestCode)
    }

    private companion object {
        const val TAG = "PermissionExplanationOk"
    }
}
