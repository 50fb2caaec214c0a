/*
 * Checks XMPP accounts created through GraphTestKit: an account on a fresh domain is expected to
 * reach Registered with its SDK XMPP account connected, passing the XMPP and IM filters but not
 * the SIP or SMS ones. An account with an empty domain is expected to end in RegistrationFailed
 * with the SDK's host-not-found error code.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.GraphTestKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XMPP accounts enabled through the app's store register through their XMPP channel and the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class XmppRegistrationChannelTest {
    @Test
    fun enabledXmppAccountRegistersAndPassesTheImFiltersButNotTheSipOne() {
        val xmpp = GraphTestKit.account(EAccountType.Xmpp, "ann", GraphTestKit.freshDomain())
        // The assertions below need the Registered state, so the test waits on it instead of
        // reading it once.
        GraphTestKit.waitFor("registered") { xmpp.state == ERegistrationState.Registered }

        assertTrue(xmpp.sdkXmppAccount!!.isConnected)
        assertTrue(AccountsFilter.ACTIVE_XMPP.pass(xmpp))
        assertTrue(AccountsFilter.ACTIVE_IM.pass(xmpp))
        assertFalse(AccountsFilter.ACTIVE_SIP.pass(xmpp))
        assertFalse(AccountsFilter.ACTIVE_SMS.pass(xmpp))
    }

    @Test
    fun accountWithoutADomainFailsWithTheServersError() {
        val xmpp = GraphTestKit.account(EAccountType.Xmpp, "ann", "")
        GraphTestKit.waitFor("failed") { xmpp.state == ERegistrationState.RegistrationFailed }

        // The code is compared with the SDK constant Xmpp.Error_HostNotFound, and a failed account
        // is outside the active IM filter.
        assertEquals(Xmpp.Error_HostNotFound, (xmpp.error as RegistrationChannelError).code)
        assertFalse(AccountsFilter.ACTIVE_IM.pass(xmpp))
    }
}
