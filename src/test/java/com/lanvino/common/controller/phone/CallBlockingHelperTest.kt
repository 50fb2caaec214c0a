/*
 * Checks how CallBlockingHelper, backed by Settings, matches numbers against its block list and
 * refuses entries it already holds.
 */
package com.lanvino.common.controller.phone

import com.lanvino.common.controller.settings.core.Settings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallBlockingHelperTest {

    @Test
    fun blockedNumberMatchesWithOrWithoutSchemeAndDomain_andIsNotAddedTwice() {
        val helper = CallBlockingHelper(Settings(RuntimeEnvironment.getApplication()))
        // An entry stored with a domain also matches a sip: URI and the bare user part, but not
        // the same user at another domain.
        assertTrue(helper.addCallBlockingItem(CallBlockingItem("1234@example.com", false)))
        assertTrue(helper.isBlocked("sip:1234@example.com"))
        assertTrue(helper.isBlocked("1234"))
        assertFalse(helper.isBlocked("1234@other.com"))
        // Scheme and letter case are ignored when checking for an existing entry, so this add
        // returns false.
        assertFalse(helper.addCallBlockingItem(CallBlockingItem("SIP:1234@Example.com", false)))
        // Removing by the bare number removes the entry stored with its domain, so adding it is
        // allowed again.
        assertTrue(helper.removeCallBlockingItem("1234"))
        assertTrue(helper.shouldAddCallBlockingItem("1234@example.com"))
    }
}
