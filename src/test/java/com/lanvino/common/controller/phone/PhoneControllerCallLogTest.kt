/*
 * Drives real call flows through the app's graph and checks what the call log records for each.
 * One app SIP account, logger at log.test, is made primary, and separate SDK accounts then ring it
 * so the app sees incoming calls. The idle helper lets queued registration work and main-looper
 * callbacks run between steps. logOf reads the log back by number after all calls have ended.
 */
package com.lanvino.common.controller.phone

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.SipPhone
import com.counterpath.sdk.pb.Account.AccountSettings
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Each call that ends through the graph's PhoneController and the SDK stand-in is written to the graph's call log. */
@RunWith(RobolectricTestRunner::class)
class PhoneControllerCallLogTest {
    /**
     * Each of the three rounds waits for queued registration work, runs the main looper and sleeps
     * 150 ms. Repeating the round lets work queued by one round run in the next.
     */
    private fun idle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        ShadowLooper.idleMainLooper()
        Thread.sleep(150)
    }

    /**
     * blockingFirst takes the repository's current list, and the filter keeps only the rows for
     * one remote number.
     */
    private fun logOf(number: String): List<CallLogEntity> =
        BriaGraph.callLogRepo.getAll().blockingFirst().filter { it.number == number }

    /** [from] (an SDK account of its own) rings the app's account. */
    private fun ring(from: String): SipConversation {
        // The caller gets its own SipPhone and account in the same domain, so it is independent of
        // the app's account.
        val caller = SipAccount.create(SipPhone(), AccountSettings().apply { username = from; domain = "log.test" })
        caller.enable()
        idle()
        // The target URI is the app account, logger at log.test, that the test sets up.
        return SipConversationApi.get(caller).createConversation().apply { addParticipant("sip:logger@log.test"); start(); idle() }
    }

    @Test
    fun endedCallsAreLoggedAsPlacedAnsweredMissedOrBlocked() {
        val phone = BriaGraph.phoneCtrl
        val account = BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "logger"); set(EAccountSetting.Domain, "log.test"); set(EAccountSetting.Enabled, true)
        }).account
        BriaGraph.accounts.setPrimaryAccount(account)
        idle()

        // The cast selects the call overload that takes an Account.
        assertTrue(phone.call("carol", null as Account?, "Carol"))
        idle()
        // The placed call is the only call, so single finds it. Hanging it up ends it as an
        // outgoing call.
        phone.callsApi.hangup(phone.callListCopy.single().callId)
        // Bob ends the call before anyone answers, which the log must record as missed.
        ring("bob").end()
        val answered = ring("dave")
        // answer takes dave's ringing call. The caller then ends it after it has connected, giving
        // an incoming entry.
        assertTrue(phone.callsApi.answer())
        idle()
        answered.end()
        // Eve is on the block list before she rings, so her call must be logged as blocked rather
        // than missed.
        BriaGraph.callBlockerHelper.addCallBlockingItem(CallBlockingItem("eve", false))
        ring("eve")
        idle()

        assertEquals(listOf(CallType.OUTGOING), logOf("carol").map { it.callType })
        val missed = logOf("bob").single()
        assertEquals(CallType.MISSED, missed.callType)
        // A missed call stays unread and carries the app account's user name. An answered call is
        // not unread.
        assertTrue(missed.unread)
        assertEquals("logger", missed.accountUsername)
        val incoming = logOf("dave").single()
        assertEquals(CallType.INCOMING, incoming.callType)
        assertFalse(incoming.unread)
        assertEquals(listOf(CallType.BLOCKED), logOf("eve").map { it.callType })
    }
}
