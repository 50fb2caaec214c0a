/*
 * Sets feature settings before launch, then checks which tabs the contact root's TabLayout carries
 * and in what order. contactsTab grants the contacts, audio and phone permissions, installs the
 * device contacts provider, launches, and opens the Contacts tab. tabs reads each tab's tag from
 * the first shown TabLayout. The settings are set and the SIP account registered before
 * contactsTab runs, so the tab set is built with all of them in force.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Contacts: the contact root's tabs that settings switch on (Genband, teams, PTT). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ContactTabsJobTest {

    private fun contactsTab(): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        DeviceContacts.install()
        return Launcher.launch().also {
            Ui.described(it, "Contacts").performClick()
            Ui.settle()
        }
    }

    /** The contact root's tabs, by their filter type. */
    private fun tabs(a: Activity) = Ui.views(a.window.decorView).filterIsInstance<TabLayout>().first { it.isShown }
        .let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.tag.toString() } }

    @Test
    fun eachTabShowsWhenItsSettingsEnableIt() {
        // Genband: friends and, once the SIP account is registered, the Genband directory.
        BriaGraph.settings.set(ESetting.FeatureGenband, true)
        // Built from the generic SIP template, with the personal address book enabled and a SOPI
        // server set. The directory tab depends on this account's registration.
        val account = BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "gena"); set(EAccountSetting.Domain, GraphTestKit.freshDomain()); set(EAccountSetting.Enabled, true)
            set(EAccountSetting.GenbandAccEnablePersonalAddressBook, true); set(EAccountSetting.GenbandAccSopiServer, "http://localhost:8080/sopi")
        }).account!!
        // Registration must finish before the launch, because the directory tab is expected only
        // for a registered account.
        Ui.waitFor("registration") { account.state == ERegistrationState.Registered }
        // Teams wants IM, whose licence stays unpaid: neither the team tab nor the buddies tab shows.
        BriaGraph.settings.set(ESetting.FeatureX, true)
        // Both IM-dependent settings are on, but the IM licence is never bought here, so the
        // expected tab list contains neither tab.
        BriaGraph.settings.set(ESetting.ImPresence, true)
        // Push-to-talk with channels: the channels tab comes first and takes the favorites' place.
        BriaGraph.settings.set(ESetting.FeaturePushToTalk, true)
        BriaGraph.settings.set(ESetting.PushToTalkEnabled, true)
        // Two channel names, and each must show on the channels tab.
        BriaGraph.settings.set(ESetting.PttChannels, listOf("ops", "sales"))
        val a = contactsTab()
        // Order matters: PTT first, then contacts, friends and directory, with no favorites tab.
        assertEquals(listOf("PTT", "CONTACTS", "FRIENDS", "DIRECTORY"), tabs(a))
        Ui.described(a, "Friends").performClick()
        // The friends list is empty, so its empty-list text is what appears.
        Ui.waitFor("the friends list", a) { "No friends" in Ui.texts(a) }
        Ui.described(a, "Channels").performClick()
        Ui.waitFor("the channels", a) { Ui.texts(a).containsAll(listOf("ops", "sales")) }
    }
}
