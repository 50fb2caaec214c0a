/*
 * Builds the permission helper for the given presenter on first access and then reuses that one
 * instance, checking grants with the presenter's permission checker.
 */
package com.lanvino.common.uiframework.presenters

/**
 * Holds lazily created helpers of an [AbstractPresenter].
 */
class AbstractPresenterLazies(internal val abstractPresenter: AbstractPresenter) {
    val permissionHelper: AbstractPresenterPermissionHelper by lazy {
        // Permission requests are passed unchanged to the presenter's requestMultiplePermissions.
        AbstractPresenterPermissionHelper(abstractPresenter.permissionChecker) { neededPermissions, requestCode, explanation ->
            abstractPresenter.requestMultiplePermissions(neededPermissions, requestCode, explanation)
        }
    }
}
