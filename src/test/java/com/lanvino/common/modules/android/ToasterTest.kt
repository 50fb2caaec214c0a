/*
 * Shows that Toaster asks its state supplier on each call. With the state held at Background, the
 * foreground-only toast never reaches the toast queue, while the background-or-foreground one
 * does.
 */
package com.lanvino.common.modules.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToasterTest {
    @Test
    fun foregroundOnlyToastIsDroppedInBackgroundButTheOtherOneShows() {
        var state = BackgroundOrForegroundState.Background
        // Both arguments are lambdas, so assigning state later would change what the following
        // calls see.
        val toaster = Toaster({ RuntimeEnvironment.getApplication() }, { state })

        toaster.toastLongWhenInForeground("hidden")
        // Toasts are posted to the main looper, so it must be idled before ShadowToast can report
        // them.
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getTextOfLatestToast())

        toaster.toastLongWhenInBackgroundOrForeground("shown")
        ShadowLooper.idleMainLooper()
        assertEquals("shown", ShadowToast.getTextOfLatestToast())
    }
}
