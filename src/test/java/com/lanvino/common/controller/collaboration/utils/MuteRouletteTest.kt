/*
 * Checks what MuteRoulette.onMuteClicked returns for three boolean inputs, read through sent() as
 * the new local and network states and whether each should be sent.
 */
package com.lanvino.common.controller.collaboration.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MuteRouletteTest {
    private val roulette = MuteRoulette.builder(RuntimeEnvironment.getApplication()).create()

    /** local, network, sendLocal, sendNetwork */
    private fun MuteRoulette.MuteInfo.sent() = listOf(localMuteState, networkMuteState, shouldSendLocal, shouldSendNetwork)

    @Test
    fun clickWhenUnmutedMutesBoth() {
        assertEquals(listOf(true, true, true, true), roulette.onMuteClicked(false, false, false).sent())
    }

    @Test
    fun clickUnmutesOnlyWhatIsMuted() {
        // With only the second input true, both states end unmuted, but only the network change is
        // to be sent.
        assertEquals(listOf(false, false, false, true), roulette.onMuteClicked(false, true, false).sent())
    }

    @Test
    fun lockedNetworkMuteLeavesOnlyTheLocalMuteToChange() {
        // With the third input true, the network state stays true and is never sent; only the
        // local state toggles, to true and then back to false.
        assertEquals(listOf(true, true, true, false), roulette.onMuteClicked(false, true, true).sent())
        assertEquals(listOf(false, true, true, false), roulette.onMuteClicked(true, true, true).sent())
    }
}
