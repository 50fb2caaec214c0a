package com.lanvino.common.uiframework.presenters

import com.lanvino.common.permission.PermissionChecker

/**
 * Use to execute code that requires one or multiple permissions.
 *
 * If all permissions are already granted, the code runs right away. Otherwise the permissions are requested
 * and the matching lambda runs once [handlePermissionResult] is called with the same request code.
 */
class AbstractPresenterPermissionHelper(
        private val permissionChecker: PermissionChecker,
        private val requestPermissions: (Set<String>, Int, String) -> Unit
) {
    private val TAG = "AbstractPresenterPermissionHelper"

    fun executeDependingOnPermission(
        neededPermission: String,
        whenGranted: () -> Unit,
        whenDenied: (() -> Unit)?,
        requestCode: Int,
        explanation: String
    ) = executeDependingOnMultiplePermissions(setOf(neededPermission), whenGranted, whenDenied, requestCode, explanation)

    fun executeDependingOnMultiplePermissions(
        neededPermissions: Set<String>,
        whenAllGranted: () -> Unit,
        whenSomeDenied: (() -> Unit)?,
        requestCode: Int,
        explanation: String
    ) {
        // An empty set counts as all granted, so whenAllGranted runs at once.
        val allGranted = neededPermissions.map { permissionChecker.isPermissionGranted(it) }.all { it }
        if(allGranted) {
            whenAllGranted()
        }
        else {
            // Only one request is pending at a time; a new request replaces an earlier one, whose
            // lambdas then never run.
            mContinuation = Holder(requestCode, whenAllGranted, whenSomeDenied)
            requestPermissions(neededPermissions, requestCode, explanation)
        }
    }

    fun handlePermissionResult(requestCode: Int, allGranted: Boolean) {
        if (mContinuation == null) {
            return
        }

        // Results with another request code are ignored. The continuation is kept afterwards, so a
        // repeated result with the same code runs a lambda again.
        if (mContinuation!!.requestCode == requestCode) {
            if(allGranted) {
                mContinuation?.whenAllGranted?.invoke()
            } else {
                // A null whenSomeDenied means a denial is silently dropped.
                mContinuation?.whenSomeDenied?.invoke()
            }
        }
    }

    private data class Holder(val requestCode: Int, val whenAllGranted: () -> Unit, val whenSomeDenied: (() -> Unit)?)

    private var mContinuation: Holder? = null
}
