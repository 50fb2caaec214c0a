/*
 * Handles the negative button of the permission explanation dialog: it logs and reports the
 * refusal to analytics, closes the dialog, then passes the request code back to the activity.
 */
package com.lanvino.common.permission

import android.content.DialogInterface
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.Log

/** Cancel on the explanation dialog: nothing is requested and the activity's screens are told. */
class PermissionExplanationCancelListener(
        private val permissionDescriptions: String,
        private val permissionsToExplain: Array<String>,
        private val activity: AbstractActivity,
        private val requestCode: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        Log.d(TAG, "Explanation cancelled ($permissionDescriptions)")
        PermissionExplanationDialogBuilder.sendAnalyticsForExplanationDialog(false, permissionsToExplain)
        dialog.dismiss()
        // Passing the same request code the dialog was built with lets the activity match this
        // cancellation to the request it belongs to.
        activity.explanationDialogCancelled(requestCode)
    }

    private companion object {
        const val TAG = "PermissionExplanationCancel"
    }
}
