package com.lanvino.common.sdkwrapper

import com.lanvino.common.sip.EStandardSipStatus
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.pb.Account
import com.counterpath.sdk.pb.Conversation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CallManagerTest {

    /** Records what the manager reports, as "new", state names and "ended <code>". */
    private class Recorder : CallManager.ICallManagerObserver {
        val events = ArrayList<String>()
        val calls = ArrayList<CallData>()
        override fun onNewCall(call: CallData) { calls.add(call); events.add("new") }
        override fun onCallStateChanged(call: CallData, previous: CallData.ECallState) { events.add(call.state.name) }
        override fun onCallEnded(call: CallData, statistics: Conversation.ConversationStatistics?) { events.add("ended ${call.statusCode}") }
    }

    private lateinit var stack: SipStackManager
    private lateinit var alice: SipAccount
    private lateinit var bob: SipAccount
    private val recorder = Recorder()

    private fun settings(user: String) = Account.AccountSettings().apply {
        username = user
        domain = "calls.test"
        displayName = user.replaceFirstChar { it.uppercase() }
    }

    @Before
    fun setUp() {
        stack = SipStackManager(RuntimeEnvironment.getApplication())
        stack.callManager.attachWeakObserver(recorder)
        alice = stack.createSipAccount("alice-acc", settings("alice"))
        bob = stack.createSipAccount("bob-acc", settings("bob"))
        alice.enable()
        bob.enable()
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() {
        stack.destroy()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun placedCallIsAnsweredConnectsAndEnds() {
        val manager = stack.callManager
        val outgoing = manager.placeCall(alice, "sip:bob@calls.test", "Bob")!!
        ShadowLooper.idleMainLooper()

        assertEquals(CallData.ECallState.RINGING, outgoing.state)
        val incoming = recorder.calls.single { it.direction == CallData.DIRECTION_INCOMING }
        assertEquals("bob-acc", incoming.accountNickname)
        assertEquals("alice", incoming.remoteUser)
        assertEquals(CallData.ECallState.INCOMING, incoming.state)

        assertTrue(manager.answer(incoming.callId))
        ShadowLooper.idleMainLooper()
        assertEquals(CallData.ECallState.CONNECTED, outgoing.state)
        assertTrue(outgoing.callAnswerTimestamp > 0)

        assertTrue(manager.end(outgoing.callId))
        ShadowLooper.idleMainLooper()

        assertEquals(CallData.ECallState.ENDED, outgoing.state)
        assertEquals(EStandardSipStatus.SC_OK.code, outgoing.statusCode)
        assertEquals(EStandardSipStatus.SC_OK.code, incoming.statusCode)
        assertTrue(manager.calls.isEmpty())
        // Caller and callee events, in the order the SDK reported them.
        assertEquals(listOf("new", "RINGING", "new", "CONNECTED", "CONNECTED", "ended 200", "ended 200"), recorder.events)
    }

    @Test
    fun holdAndTransferAreReportedAndTheTransferredCallEndsAsGone() {
        val manager = stack.callManager
        val outgoing = manager.placeCall(alice, "sip:bob@calls.test")!!
        ShadowLooper.idleMainLooper()
        manager.answer(recorder.calls.single { it.direction == CallData.DIRECTION_INCOMING }.callId)
        ShadowLooper.idleMainLooper()

        assertTrue(manager.hold(outgoing.callId))
        ShadowLooper.idleMainLooper()
        assertTrue(outgoing.onHold)
        assertFalse(manager.hold(outgoing.callId))
        assertTrue(manager.unhold(outgoing.callId))
        ShadowLooper.idleMainLooper()
        assertEquals(CallData.ECallState.CONNECTED, outgoing.state)

        // Bob is sent on to a far end that no local account holds, which answers by itself.
        assertTrue(manager.transfer(outgoing.callId, "sip:carol@far.test"))
        ShadowLooper.idleMainLooper()

        assertEquals(EStandardSipStatus.SC_GONE.code, outgoing.statusCode)
        assertEquals(CallData.TRANSFER_COMPLETED, outgoing.transferStatus)
        val onward = manager.calls.single()
        assertEquals("bob-acc", onward.accountNickname)
        assertEquals("carol", onward.remoteUser)
        assertEquals(CallData.ECallState.CONNECTED, onward.state)
    }

    @Test
    fun unansweredAndUnreachableCallsEndWithTheirStatus() {
        val manager = stack.callManager
        val cancelled = manager.placeCall(alice, "sip:bob@calls.test")!!
        ShadowLooper.idleMainLooper()
        manager.end(cancelled.callId)
        ShadowLooper.idleMainLooper()
        assertEquals(EStandardSipStatus.SC_REQUEST_TERMINATED.code, cancelled.statusCode)

        val rejected = manager.placeCall(alice, "sip:bob@calls.test")!!
        ShadowLooper.idleMainLooper()
        assertTrue(manager.reject(manager.calls.single { it.direction == CallData.DIRECTION_INCOMING }.callId))
        ShadowLooper.idleMainLooper()
        assertEquals(EStandardSipStatus.SC_BUSY_HERE.code, rejected.statusCode)

        val unreachable = manager.placeCall(alice, "not an address")!!
        ShadowLooper.idleMainLooper()
        assertEquals(EStandardSipStatus.SC_NOT_FOUND.code, unreachable.statusCode)
        assertEquals(0L, unreachable.callAnswerTimestamp)
    }

    @Test
    fun callsFromAccountsNotManagedHereAreRefused() {
        stack.removeSipAccount("bob-acc")
        assertNull(stack.callManager.placeCall(bob, "sip:alice@calls.test"))
        assertNotNull(stack.callManager.placeCall(alice, "sip:someone@calls.test"))
        assertFalse(stack.callManager.answer(12345))
    }
}
