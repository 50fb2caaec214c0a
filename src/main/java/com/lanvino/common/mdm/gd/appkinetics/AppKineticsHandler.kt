// Stand-in for Good Dynamics AppKinetics (links opened by a managed service app), which is not part of
// this build: no service app is ever found.
package com.lanvino.common.mdm.gd.appkinetics

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.lanvino.common.R
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException

/**
 * Opens links through a Good Dynamics service app (AppKinetics), so that they stay inside the
 * managed container.
 */
object AppKineticsHandler {

    /**
     * A dialog that hands the url to a GD browser app. Without the GD library no such app can be
     * reached, so this build always throws [NoGoodServiceAppFoundException].
     */
    @JvmStatic
    @Throws(NoGoodServiceAppFoundException::class)
    fun createDialogForBrowserHandler(activity: Activity?, url: String?): Dialog {
        throw NoGoodServiceAppFoundException("no Good Dynamics browser app can open $url: not a Good Dynamics build")
    }

    /** Tells the user that no app was found to open the link. */
    @JvmStatic
    fun createNotFoundErrorDialog(activity: Activity?): Dialog =
            AlertDialog.Builder(activity)
                    .setTitle(R.string.tGoodServiceAppNotFoundTitle)
                    .setMessage(R.string.tGoodServiceAppNotFound)
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .create()
}
