/*
 * Drives the account store end to end: newStore builds an Accounts instance over a registration
 * channel factory that always hands out the one SipStackManager. Each test creates accounts from a
 * generic SIP template, enables or disables them, and waits with settle for registration results.
 * Observers record change and state events, filters are checked against the account, and fresh
 * store instances show what was persisted.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import android.os.Looper
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account store over the real SIP channel, registering with the SDK stand-in's server. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One stack per test instance; the lambda given to the factory returns this same object for
     * every store the test creates, so a reloaded store talks to the same stack.
     */
    private val stack = SipStackManager(context)

    /**
     * The provisioning callback throws "no provisioning", so a test fails loudly if the store ever
     * asks for it.
     */
    private fun newStore() = Accounts(context, RegistrationChannelFactory(context, { stack }, BriaGraph.settings, BriaGraph.networkModule, BriaGraph.brandedStrings),
        BriaGraph.settings, BriaGraph.networkModule, { error("no provisioning") }, {})

    /** Registration thread, then SDK events on the main thread, then the thread again, twice. */
    private fun settle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        // Under Robolectric, tasks posted to the main looper run only when it is idled, so without
        // this call SDK events would never reach the accounts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Starts from the app's generic SIP template, so only user name, domain and enabled differ
     * between accounts; creating one disabled lets the test decide when registration begins.
     */
    private fun template(user: String, domain: String, enabled: Boolean) =
        AccountTemplate("test", Settings.get(context).accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user)
            set(EAccountSetting.Domain, domain)
            set(EAccountSetting.Enabled, enabled)
        }

    @Test
    fun accountLifecycleTellsObserversAndIsKept() {
        val store = newStore()
        val changes = ArrayList<AccountsChangeInfo>()
        val states = ArrayList<ERegistrationState>()
        store.attachChangeObserver(IAccountsChangeObserver { changes.add(it) })
        store.attachStateObserver(object : IAccountsStateObserver {
            override fun onStateChanged(account: Account, state: ERegistrationState) { states.add(state) }
            override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId,
                                               state: IRegistrationChannelState) = Unit
        })

        // Created disabled, the account is the store's only one and is expected to become primary,
        // and the change observer's last event lists it as added.
        val account = store.createAccount(template("alice", "sip.test", false)).account!!
        assertEquals(listOf(account), changes.last().addedAccounts)
        assertTrue(store.isPrimaryAccount(account))

        // Enabling returns true at once, but settle must run before the state and the SDK account
        // show Registered.
        assertTrue(store.enableAccount(account))
        settle()
        assertEquals(ERegistrationState.Registered, account.state)
        assertTrue(account.sdkSipAccount!!.isRegistered)
        // The last change event reports only the Enabled setting as changed for this account.
        assertEquals(setOf(EAccountSetting.Enabled), changes.last().getChangedSettings(account))
        assertTrue(AccountsFilter.ACTIVE_SIP.pass(account))

        // A new instance reads the stored account back with its settings.
        val reloaded = newStore().getAccount(account.identifier)!!
        assertEquals("alice", reloaded.getStr(EAccountSetting.UserName))
        assertTrue(reloaded.isEnabled)

        assertTrue(store.disableAccount(account))
        settle()
        assertEquals(ERegistrationState.Unregistered, states.last())
        assertFalse(AccountsFilter.ENABLED_SIP.pass(account))

        // Deleting the only account also changes the primary account, and a new store no longer
        // finds it by identifier.
        assertTrue(store.deleteAccount(account))
        assertEquals(listOf(account), changes.last().removedAccounts)
        assertTrue(changes.last().isPrimaryAccountChanged)
        assertNull(newStore().getAccount(account.identifier))
    }

    @Test
    fun failedRegistrationIsReportedWithItsError() {
        val store = newStore()
        // The stand-in's server refuses an account without a domain with 400.
        val account = store.createAccount(template("nodomain", "", true)).account!!
        settle()

        // The failed state keeps the server's refusal as a RegistrationChannelError whose code is
        // 400 here, and the active filter rejects the account.
        assertEquals(ERegistrationState.RegistrationFailed, account.state)
        assertEquals(400, (account.error as RegistrationChannelError).code)
        assertFalse(AccountsFilter.ACTIVE_SIP.pass(account))
    }

    @Test
    fun secondAccountForTheSameUserIsRefused() {
        val store = newStore()
        assertNotNull(store.createAccount(template("bob", "sip.test", false)).account)
        // Same user and domain as the first account: the result carries no account and an error
        // whose source is the create action.
        val again = store.createAccount(template("bob", "sip.test", false))
        assertNull(again.account)
        assertEquals(IAccountError.EAccountErrorSource.ActionCreate, again.error.source)
    }

    @Test
    fun accountIsFoundByIdAndTunnelFlagNeedsAnEnabledSipAccount() {
        val store = newStore()
        val tunnelled = store.createAccount(template("carol", "sip.test", false).apply {
            set(EAccountSetting.StrettoTunnelEnabled, true)
        }).account!!
        assertEquals(tunnelled, store.getAccount(tunnelled.id))
        // An id that no account has yields null rather than an exception.
        assertNull(store.getAccount(tunnelled.id + 100))

        // Disabled, the account does not use the tunnel; enabled, it does.
        assertFalse(tunnelled.isStrettoTunnelAccountEnabled)
        assertTrue(store.enableAccount(tunnelled))
        assertTrue(tunnelled.isStrettoTunnelAccountEnabled)
    }
}
