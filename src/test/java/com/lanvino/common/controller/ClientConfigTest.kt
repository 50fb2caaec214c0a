/*
 * Checks how the app's debuggable flag and the developer-mode switch combine into
 * ClientConfig.isDebugMode: each test sets the flag on the Robolectric application, builds the
 * config with init, then flips developer mode and reads the result.
 */
package com.lanvino.common.controller

import android.content.pm.ApplicationInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientConfigTest {

    @Test
    fun developerModeCannotOpenDebugModeInAReleaseBuild() {
        val app = RuntimeEnvironment.getApplication()
        // Clears only FLAG_DEBUGGABLE by AND with its inverse, before init, so the config is built
        // for a release-like app.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val config = ClientConfig.init(app)

        config.allowDevMode(true)

        assertFalse(config.isDebugMode)
    }

    @Test
    fun debuggableBuildIsInDebugModeUntilDeveloperModeIsTurnedOff() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val config = ClientConfig.init(app)
        assertTrue(config.isDebugMode)

        config.allowDevMode(false)

        assertFalse(config.isDebugMode)
    }
}
