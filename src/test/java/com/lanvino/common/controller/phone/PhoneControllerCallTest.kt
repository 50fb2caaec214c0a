/*
 * Places calls through the app's PhoneController from an app account, alice, to bob, a plain SDK
 * account on the same SIP stack, and checks call states, phone states and final SIP status codes.
 * Both legs of each call appear in PhoneController's call list, so a test finds bob's ringing leg
 * with getIncomingCall and answers or rejects it itself. setUp creates both accounts on a new
 * domain and waits for alice to register before any test dials. Each test then waits on conditions
 * with GraphTestKit.waitFor.
 */
package com.lanvino.common.controller.phone

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.sip.EStandardSipStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.counterpath.sdk.pb.Account as SdkAccount

/** Calls placed through the app's PhoneController ring a second account of the app's SIP stack. */
@RunWith(RobolectricTestRunner::class)
class PhoneControllerCallTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own domain and its own pair
     * of accounts.
     */
    private val domain = GraphTestKit.freshDomain()
    /**
     * This is a getter, so start runs on every access rather than being stored once.
     */
    private val stack get() = SipStackManagerInstanceObservable.start(BriaGraph.application)
    private lateinit var alice: Account

    @Before
    fun setUp() {
        alice = GraphTestKit.account(EAccountType.Sip, "alice", domain)
        // Bob is created directly on the stack rather than as an app account, and is enabled at
        // once.
        stack.createSipAccount("bob-$domain", SdkAccount.AccountSettings().apply { username = "bob"; domain = this@PhoneControllerCallTest.domain }).enable()
        GraphTestKit.waitFor("alice registered") { alice.state == ERegistrationState.Registered }
    }

    @Test
    fun placedCallConnectsWhenAnsweredAndEndsBackToIdle() {
        val phone = BriaGraph.phoneCtrl
        assertTrue(phone.call("bob", alice, "Bob"))
        // The call counts as ringing once bob's incoming leg appears in the controller.
        GraphTestKit.waitFor("ringing") { phone.getIncomingCall() != null }

        // answer is given no id and picks bob's ringing incoming leg.
        assertTrue(phone.callsApi.answer())
        GraphTestKit.waitFor("connected") { phone.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall }
        val outgoing = phone.callListCopy.single { it.direction == CallData.DIRECTION_OUTGOING }
        assertEquals(CallData.ECallState.CONNECTED, outgoing.state)
        // The outgoing leg records a timestamp for when it was answered.
        assertTrue(outgoing.callAnswerTimestamp > 0)
        assertEquals("bob", phone.lastCalled)

        assertTrue(phone.callsApi.hangup(outgoing.callId))
        GraphTestKit.waitFor("ended") { phone.callCount == 0 }
        assertEquals(IPhoneCtrlEvents.EPhoneState.eIdle, phone.phoneState)
        // A call that connected and was then hung up ends with SC_OK on the outgoing leg.
        assertEquals(EStandardSipStatus.SC_OK.code, outgoing.statusCode)
    }

    @Test
    fun deletingTheAccountOfAConnectedCallEndsItAndThePhoneIsIdleAgain() {
        val phone = BriaGraph.phoneCtrl
        assertTrue(phone.call("bob", alice, "Bob"))
        GraphTestKit.waitFor("ringing") { phone.getIncomingCall() != null }
        assertTrue(phone.callsApi.answer())
        GraphTestKit.waitFor("connected") { phone.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall }
        val outgoing = phone.callListCopy.single { it.direction == CallData.DIRECTION_OUTGOING }

        // Alice's account is deleted while her call is still connected.
        assertTrue(BriaGraph.accounts.deleteAccount(alice))
        // Bob's side hears the hang-up; alice's own call must end too, though her account is gone.
        GraphTestKit.waitFor("bob's side ended") { phone.callListCopy.none { it.direction == CallData.DIRECTION_INCOMING } }
        assertEquals(0, phone.callCount)
        assertEquals(IPhoneCtrlEvents.EPhoneState.eIdle, phone.phoneState)
        // The CallData object read before the deletion is updated in place and now shows ENDED.
        assertEquals(CallData.ECallState.ENDED, outgoing.state)
    }

    @Test
    fun unansweredAndUnreachableCallsEndWithTheirStatus() {
        val phone = BriaGraph.phoneCtrl
        // As soon as call returns true, the outgoing leg is already in the list, so single can
        // read it before any wait.
        fun placed(number: String): CallData {
            assertTrue(phone.call(number, alice, null))
            return phone.callListCopy.single { it.direction == CallData.DIRECTION_OUTGOING }
        }
        val cancelled = placed("bob")
        GraphTestKit.waitFor("ringing") { phone.getIncomingCall() != null }
        // Hanging up before bob answers cancels the call, which ends with SC_REQUEST_TERMINATED.
        phone.callsApi.hangup(cancelled.callId)
        GraphTestKit.waitFor("cancelled") { phone.callCount == 0 }
        assertEquals(EStandardSipStatus.SC_REQUEST_TERMINATED.code, cancelled.statusCode)

        val rejected = placed("bob")
        GraphTestKit.waitFor("ringing") { phone.getIncomingCall() != null }
        // The stack's call manager rejects bob's leg directly, and alice's leg sees this as
        // SC_BUSY_HERE.
        assertTrue(stack.callManager.reject(phone.getIncomingCall()!!.callId))
        GraphTestKit.waitFor("rejected") { phone.callCount == 0 }
        assertEquals(EStandardSipStatus.SC_BUSY_HERE.code, rejected.statusCode)

        // Text that is no address ends with SC_NOT_FOUND. Because it was never answered, it keeps
        // an answer timestamp of 0.
        val unreachable = placed("not an address")
        GraphTestKit.waitFor("unreachable") { phone.callCount == 0 }
        assertEquals(EStandardSipStatus.SC_NOT_FOUND.code, unreachable.statusCode)
        assertEquals(0L, unreachable.callAnswerTimestamp)
    }

    @Test
    fun callWithoutANumberIsRefusedWithItsError() {
        // A blank number is refused at once, and lastError holds the matching resource text.
        assertFalse(BriaGraph.phoneCtrl.call(" ", alice, null))
        assertEquals(BriaGraph.application.getString(R.string.tPhoneCtrlNoNumber), BriaGraph.phoneCtrl.lastError.description)
    }
}
