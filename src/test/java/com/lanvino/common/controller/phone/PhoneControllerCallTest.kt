package com.lanvino.common.controller.phone

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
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
    private val domain = GraphTestKit.freshDomain()
    private val stack get() = SipStackManagerInstanceObservable.start(BriaGraph.application)
    private lateinit var alice: Account

    @Before
    fun setUp() {
        alice = GraphTestKit.account(EAccountType.Sip, "alice", domain)
        stack.createSipAccount("bob-$domain", SdkAccount.AccountSettings().apply { username = "bob"; domain = this@PhoneControllerCallTest.domain }).enable()
        GraphTestKit.waitFor("alice registered") { alice.state == ERegistrationState.Registered }
    }

    @Test
    fun placedCallConnectsWhenAnsweredAndEndsBackToIdle() {
        val phone = BriaGraph.phoneCtrl
        assertTrue(phone.call("bob", alice, "Bob"))
        GraphTestKit.waitFor("ringing") { phone.getIncomingCall() != null }

        assertTrue(phone.callsApi.answer())
        GraphTestKit.waitFor("connected") { phone.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall }
        val outgoing = phone.callListCopy.single { it.direction == CallData.DIRECTION_OUTGOING }
        assertEquals(CallData.ECallState.CONNECTED, outgoing.state)
        assertEquals("bob", phone.lastCalled)

        assertTrue(phone.callsApi.hangup(outgoing.callId))
        GraphTestKit.waitFor("ended") { phone.callCount == 0 }
        assertEquals(IPhoneCtrlEvents.EPhoneState.eIdle, phone.phoneState)
    }

    @Test
    fun callWithoutANumberIsRefusedWithItsError() {
        assertFalse(BriaGraph.phoneCtrl.call(" ", alice, null))
        assertEquals(BriaGraph.application.getString(R.string.tPhoneCtrlNoNumber), BriaGraph.phoneCtrl.lastError.description)
    }
}
