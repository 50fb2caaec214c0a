/*
 * Drives the app through the Ui helpers to check that a forwarded message lands with the friend
 * picked. Another SDK client first writes two entries to the personal address book on a SOPI
 * server. The app then launches with Genband on and opens the Contacts tab, and only after that is
 * a SIP account created that points at the same server. From the Friends list, a long tap starts a
 * conversation with one friend and a message is sent. That message is then selected, forwarded,
 * and handed to the other friend through the picker. The activity is kept in a field so teardown
 * can back out of any conversation it left open.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.counterpath.sdk.SipGenbandSopiApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.Genbandsopi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contacts: the friend picker hands the friend chosen to the Genband conversation that opened it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class FriendPickerJobTest {
    /**
     * Set only once the app is launched; teardown checks isInitialized, so a test that fails
     * before launch does not throw a second time there.
     */
    private lateinit var a: Activity

    /** Leaves the conversations, so their message lists do not outlive the graph the test ends. */
    @After
    fun leaveTheConversations() {
        // Each pass of the wait ends it if no compose field shows. Otherwise the right side runs
        // onBackPressed, which makes "== Unit" true, and then "&& false" makes the result false.
        // The loop therefore keeps pressing back and settling, for up to 30 s, until no
        // conversation is shown.
        if (::a.isInitialized) Ui.waitFor("the conversations left", a) {
            a.findViewById<View>(R.id.compose_message_text)?.isShown != true || (a.onBackPressed() == Unit && false)
        }
    }

    @Test
    fun aMessageIsForwardedToTheFriendPicked() {
        // One domain feeds the SOPI URL, the address book owner and each friend's primary contact.
        val domain = GraphTestKit.freshDomain()
        val sopi = "http://sopi.$domain/sopi"
        // The user's friends, kept in the personal address book on the SOPI server by another device of the user.
        val otherDevice = SipGenbandSopiApi.get(SipPhoneAndroid(BriaGraph.application))
        // The client's user, gena@domain, is the same user name and domain the account is given
        // below.
        val client = otherDevice.createClient(Genbandsopi.GenbandSopiClientSettings().apply { serverUrl = sopi; username = "gena@$domain" })
        for ((first, last) in listOf("Fay" to "Fox", "Gil" to "Grant")) {
            otherDevice.addAddressBookEntry(client, Genbandsopi.AddressBookEntry().apply {
                // For Gil this gives the nickname "gil" and the primary contact "gil@<domain>";
                // the nickname is what the last wait looks for.
                firstName = first; lastName = last; nickName = first.lowercase(); primaryContact = "${first.lowercase()}@$domain"
            })
        }
        BriaGraph.settings.set(ESetting.FeatureGenband, true)
        a = Launcher.launch()
        // The Contacts tab is open and settled before the account exists, so the friends arrive
        // while the screen is already showing.
        Ui.described(a, "Contacts").performClick()
        Ui.settle()
        BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "gena"); set(EAccountSetting.Domain, domain); set(EAccountSetting.Enabled, true)
            set(EAccountSetting.GenbandAccEnablePersonalAddressBook, true); set(EAccountSetting.GenbandAccSopiServer, sopi)
            set(EAccountSetting.IsIMPresence, true)
        })
        Ui.described(a, "Friends").performClick()
        // The list shows last names as separate texts, so "Fox" and "Grant" are matched whole.
        Ui.waitFor("the friends", a) { Ui.texts(a).containsAll(listOf("Fox", "Grant")) }

        Ui.longTap(a, "Fox")
        Ui.popup("Send message")
        // The popup's "Send message" opens a conversation; it counts as open once the compose
        // field shows.
        Ui.waitFor("the conversation", a) { a.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        a.findViewById<EditText>(R.id.compose_message_text).setText("see you at noon")
        Ui.shownId(a, R.id.compose_message_send_message).performClick()
        Ui.waitFor("the message sent", a) { "see you at noon" in Ui.texts(a) }

        Ui.longTap(a, "see you at noon")
        // shownId throws while the button is absent, so runCatching turns each miss into a retry.
        Ui.waitFor("the selection's forward button", a) { runCatching { Ui.shownId(a, R.id.conversation_screen_msel_forward) }.isSuccess }
        Ui.shownId(a, R.id.conversation_screen_msel_forward).performClick()
        // Picker rows begin with the full name, so a count of 2 means both friends are listed.
        Ui.waitFor("the friend picker", a) { Ui.texts(a).count { it.startsWith("Fay Fox") || it.startsWith("Gil Grant") } == 2 }
        // One friend is picked: the tap hands it back.
        Ui.tap(a, Ui.texts(a).first { it.startsWith("Gil Grant") })
        Ui.waitFor("the conversation with the friend picked", a) {
            // "gil" is the picked friend's nickname; together with the message text it shows the
            // forward reached Gil.
            Ui.texts(a).let { "gil" in it && "see you at noon" in it }
        }
    }
}
