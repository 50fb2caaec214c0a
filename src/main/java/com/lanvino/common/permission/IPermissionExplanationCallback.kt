package com.lanvino.common.permission

/** Told when the user cancels the dialog that explains why permissions are needed. */
interface IPermissionExplanationCallback {
    fun explanationDialogCancelled(requestCode: Int)
}
