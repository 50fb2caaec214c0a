/*
 * Checks that friends show at startup for a Genband account that already exists before the app
 * launches. Two address book entries are written to the SOPI server first. The account is then
 * created through a separate Accounts instance whose channel factory opens no registration
 * channels. Genband is enabled only after that, and the app is launched, the Contacts tab opened
 * and the Friends tab opened. The test passes when both seeded last names are shown.
 */
package com.lanvino.voip.ui.main.contacts

import com.counterpath.sdk.SipGenbandSopiApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Genbandsopi
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IRegistrationChannelFactory
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contacts for a returning Genband user: the friends of the account stored earlier show from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class GenbandFriendsJobTest {
    @Test
    fun aStoredAccountsFriendsShowAtTheStart() {
        val domain = GraphTestKit.freshDomain()
        val sopi = "http://sopi.$domain/sopi"
        val otherDevice = SipGenbandSopiApi.get(SipPhoneAndroid(BriaGraph.application))
        val client = otherDevice.createClient(Genbandsopi.GenbandSopiClientSettings().apply { serverUrl = sopi; username = "gena@$domain" })
        // The nicknames become "ida" and "jon", and the primary contacts become ida@<domain> and
        // jon@<domain>.
        for ((first, last) in listOf("Ida" to "Irwin", "Jon" to "Jones")) {
            otherDevice.addAddressBookEntry(client, Genbandsopi.AddressBookEntry().apply {
                firstName = first; lastName = last; nickName = first.lowercase(); primaryContact = "${first.lowercase()}@$domain"
            })
        }
        // The account an earlier run of the app stored (that run's registration is over: no channels).
        val noChannels = object : IRegistrationChannelFactory {
            // Every account gets an empty channel list, so the account is created without starting
            // a registration.
            override fun createChannels(accountData: AccountData, observer: IRegistrationChannelObserver) = emptyList<AbstractRegistrationChannel>()
        }
        // This Accounts is built beside the graph's own, over the same application, settings and
        // network module. Its provisioning callback fails the test through error() if it is ever
        // called, and its last callback does nothing.
        Accounts(BriaGraph.application, noChannels, BriaGraph.settings, BriaGraph.networkModule, { error("no provisioning") }, {}).createAccount(
            AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
                set(EAccountSetting.UserName, "gena"); set(EAccountSetting.Domain, domain); set(EAccountSetting.Enabled, true)
                set(EAccountSetting.GenbandAccEnablePersonalAddressBook, true); set(EAccountSetting.GenbandAccSopiServer, sopi)
            })
        // The feature flag is set after the account is stored but before launch, so the app starts
        // with both already in place.
        BriaGraph.settings.set(ESetting.FeatureGenband, true)

        val a = Launcher.launch()
        Ui.described(a, "Contacts").performClick()
        // Contacts must settle before its Friends tab can be found by its description.
        Ui.settle()
        Ui.described(a, "Friends").performClick()
        // "Irwin" and "Jones" come only from the server's address book, so seeing them proves the
        // stored account's friends were loaded.
        Ui.waitFor("the stored account's friends", a) { Ui.texts(a).containsAll(listOf("Irwin", "Jones")) }
    }
}
