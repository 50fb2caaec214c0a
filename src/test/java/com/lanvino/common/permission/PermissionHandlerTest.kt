/*
 * Tests PermissionHandler against Robolectric's permission shadows. A multi-permission check
 * returns only the permissions not yet granted. A group check on READ_CONTACTS fails while
 * WRITE_CONTACTS is ungranted. A denied permission counts as never-ask only after markRequested
 * has recorded a request for it.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHandlerTest {

    @Test
    fun onlyUngrantedPermissionsRemainToRequestAndAGroupNeedsAllItsMembers() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        // Only READ_CONTACTS is granted, so the returned set must hold WRITE_CONTACTS alone.
        val missing = PermissionHandler.checkMultiplePermissions(app,
                setOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS))

        assertEquals(setOf(Manifest.permission.WRITE_CONTACTS), missing)
        // READ_CONTACTS is itself granted, yet the group check is false because another member of
        // its group is not.
        assertFalse(PermissionHandler.checkPermissionForGroup(app, Manifest.permission.READ_CONTACTS))
    }

    @Test
    fun aRefusedPermissionIsNeverAskOnlyAfterTheAppAskedForIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val camera = Manifest.permission.CAMERA
        shadowOf(activity.application).denyPermissions(camera)

        // Denied but never requested, the camera permission is not reported as never-ask.
        assertFalse(PermissionHandler.isPermissionNeverAskChecked(activity, camera))
        PermissionHandler.markRequested(activity, arrayOf(camera))
        assertTrue(PermissionHandler.isPermissionNeverAskChecked(activity, camera))
    }
}
