/*
 * Tests PttChannels over the Settings keys it reads. Channels come from the provisioned list, with
 * their pinned flag taken from the pinned list. Toggling moves a channel in and out of the
 * disabled list. Removing the default channel from the provisioned list makes it unprovisioned and
 * empties both defaultChannel and its observable. removeDefaultChannel then clears the stored
 * default to an empty string.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PttChannelsTest {
    /**
     * Each test instance writes the same start: ops and sales provisioned, sales pinned, none
     * disabled, ops the default.
     */
    private val settings = Settings.get(RuntimeEnvironment.getApplication()).apply {
        set(ESetting.PttChannels, listOf("ops", "sales"))
        set(ESetting.PttPinnedChannels, listOf("sales"))
        set(ESetting.PttDisabledChannels, listOf<String>())
        set(ESetting.PttDefaultChannel, "ops")
    }

    @Test
    fun channelsCarryPinnedStateAndDisablingToggles() {
        val channels = PttChannels(settings)
        // Channels come out in the provisioned list's order; the second argument is pinned, the
        // third disabled.
        assertEquals(listOf(PttChannel("ops", false, false), PttChannel("sales", true, false)), channels.allChannels)

        // A newly built PttChannel equal to ops is enough to toggle it, and the default channel
        // returned afterwards reports disabled too.
        channels.toggleDisabledState(PttChannel("ops", false, false))
        assertTrue(channels.isDisabled("ops"))
        assertTrue(channels.getDefaultChannel()!!.disabled)

        // Toggling the disabled copy returned by getDefaultChannel enables ops again.
        channels.toggleDisabledState(channels.getDefaultChannel()!!)
        assertFalse(channels.isDisabled("ops"))
    }

    @Test
    fun defaultChannelMustStillBeProvisioned() {
        val channels = PttChannels(settings)
        // Subscribing before the settings change lets values() record the emission that change
        // causes.
        val observed = channels.defaultChannelObservable.test()

        settings.set(ESetting.PttChannels, listOf("sales"))

        assertFalse(channels.isProvisioned("ops"))
        assertNull(channels.defaultChannel)
        // The last emitted value holds nothing once ops is no longer provisioned.
        assertFalse(observed.values().last().hasValue)

        channels.removeDefaultChannel()
        assertEquals("", settings.getStr(ESetting.PttDefaultChannel))
    }
}
