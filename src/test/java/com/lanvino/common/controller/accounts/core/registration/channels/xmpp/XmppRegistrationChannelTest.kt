package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.GraphTestKit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An XMPP account enabled through the app's store registers through its XMPP channel and the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class XmppRegistrationChannelTest {
    @Test
    fun enabledXmppAccountRegistersAndPassesTheImFiltersButNotTheSipOne() {
        val xmpp = GraphTestKit.account(EAccountType.Xmpp, "ann", GraphTestKit.freshDomain())
        GraphTestKit.waitFor("registered") { xmpp.state == ERegistrationState.Registered }

        assertTrue(xmpp.sdkXmppAccount!!.isConnected)
        assertTrue(AccountsFilter.ACTIVE_XMPP.pass(xmpp))
        assertTrue(AccountsFilter.ACTIVE_IM.pass(xmpp))
        assertFalse(AccountsFilter.ACTIVE_SIP.pass(xmpp))
        assertFalse(AccountsFilter.ACTIVE_SMS.pass(xmpp))
    }
}
