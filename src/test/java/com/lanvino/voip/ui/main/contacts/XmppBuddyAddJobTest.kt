/*
 * Covers adding a stranger as an XMPP buddy from their chat. An XMPP account "ann" registers, and
 * a remote XMPP endpoint "carol" on the same domain sends ann a chat. A long tap on carol's chat
 * row opens a popup menu whose Add buddy item leads to a form prefilled with carol's address.
 * Submitting the form with an empty address only raises a toast. A real address and name add
 * exactly one buddy, and the form closes afterwards.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.view.View
import android.widget.EditText
import com.counterpath.sdk.XmppApiChat
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Someone who is not a buddy writes; their chat's menu adds them as an XMPP buddy. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class XmppBuddyAddJobTest {

    @Test
    fun aStrangersChatAddsThemAsABuddyOnceTheAddressIsValid() {
        val app = RuntimeEnvironment.getApplication()
        // Only the audio and phone state permissions are granted; no contacts permission is needed
        // here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val domain = GraphTestKit.freshDomain()
        val a = Launcher.launch()
        val ann = GraphTestKit.account(EAccountType.Xmpp, "ann", domain)
        val carol = GraphTestKit.farXmpp("carol", domain)
        // ann must be registered before carol writes, or the chat would have no account to arrive
        // on.
        GraphTestKit.waitFor("ann registered") { ann.state == ERegistrationState.Registered }
        // The chat is started from carol's side, so ann receives a chat from someone who is not a
        // buddy.
        XmppApiChat.get(carol).newChat().apply { addParticipant("ann@$domain"); start(); sendMessage("hi ann") }
        Ui.described(a, app.getString(R.string.tMainTabChat)).performClick()
        Ui.waitFor("carol's chat", a) { Ui.texts(a).any { it.startsWith("carol") } }

        // The row is tapped once the list has settled (a tap on a row being replaced opens nothing).
        Ui.waitFor("the chat's menu", a) {
            // The long tap is inside the wait's condition, so it is repeated every 30 ms until a
            // popup with content exists. latestPopupWindow is null until the first popup is shown.
            Ui.longTap(a, Ui.texts(a).first { it.startsWith("carol") })
            shadowOf(app).latestPopupWindow?.contentView != null
        }
        Ui.popup(app.getString(R.string.tAddBuddy))
        val address = Ui.shownId(a, R.id.xmpp_buddy_add_address) as EditText
        // The form opens filled with carol's full address, taken from the chat.
        assertEquals("carol@$domain", address.text.toString())
        // The harmless mistake: no address.
        address.setText("")
        Ui.shownId(a, R.id.xmpp_buddy_add_button).performClick()
        // The toast is read right after one settle, with no waiting.
        Ui.settle()
        assertEquals(app.getString(R.string.tXmppBuddyAddInvalidAddress), ShadowToast.getTextOfLatestToast())

        address.setText("carol@$domain")
        (Ui.shownId(a, R.id.xmpp_buddy_add_name) as EditText).setText("Carol")
        Ui.shownId(a, R.id.xmpp_buddy_add_button).performClick()
        // The success toast carries the name typed, "Carol", formatted into the string resource.
        Ui.waitFor("buddy added", a) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tXmppBuddyAdded, "Carol") }
        // Exactly one buddy must exist, and its JID's raw value must be carol's address.
        assertEquals(listOf("carol@$domain"), BriaGraph.xmppBuddies.allBuddies.map { it.key.jid.rawValue })
        // The screen closes.
        assertFalse(a.findViewById<View>(R.id.xmpp_buddy_add_button)?.isShown == true)
    }
}
