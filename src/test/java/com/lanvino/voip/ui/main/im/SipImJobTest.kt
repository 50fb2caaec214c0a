package com.lanvino.voip.ui.main.im

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipInstantMessage
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.SipConversationApi
import com.counterpath.sdk.handler.SipConversationHandler
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipInstantMessageHandler
import com.counterpath.sdk.pb.Account
import com.counterpath.sdk.pb.Im
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.add
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

/**
 * Chat over SIP (SIMPLE MESSAGE) and SMS over SIP from the start: the launcher, the messages tab,
 * then the app's own buttons, with a far SIP phone on the SDK stand-in's server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SipImJobTest {
    private val domain = GraphTestKit.freshDomain()
    private lateinit var device: DeviceContacts
    private lateinit var adaId: String
    private val received = ArrayList<Pair<String, String>>()

    @Before
    fun device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        device = DeviceContacts.install()
        adaId = device.add("Ada", "Lovelace")
    }

    /** Ann's SIP account with IM on (SMS is on for SIP accounts). */
    private fun ann() = BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
        set(EAccountSetting.UserName, "ann"); set(EAccountSetting.Domain, domain)
        set(EAccountSetting.Enabled, true); set(EAccountSetting.IsIMPresence, true)
    }).account!!.also { a -> GraphTestKit.waitFor("ann registered") { a.state == ERegistrationState.Registered } }

    /** A far phone on the server that takes every message it is sent. */
    private fun farPhone(user: String): SipAccount {
        val far = SipAccount.create(SipPhoneAndroid(BriaGraph.application), Account.AccountSettings().apply { username = user; this.domain = this@SipImJobTest.domain })
        far.enable()
        SipInstantMessageApi.get(far).apply {
            acceptMimeType(Im.MimeType_TextPlain)
            addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SipInstantMessageHandler::class.java)) { _, method, args ->
                if (method.name == "onIncomingInstantMessageEvent") {
                    val e = args[1] as Im.ImEvents.IncomingInstantMessageEvent
                    received.add(e.messageType to e.content)
                    (args[0] as SipInstantMessage).acceptIncoming()
                }
                null
            } as SipInstantMessageHandler)
        }
        return far
    }

    private fun messagesTab(): Activity = Launcher.launch().also {
        activity = it
        Ui.described(it, it.getString(R.string.tMainTabChat)).performClick()
        Ui.settle()
    }

    private lateinit var activity: Activity

    /** Ends calls and leaves an open conversation, so its message list does not outlive the graph the test ends. */
    @After
    fun leave() {
        BriaGraph.phoneCtrl.callListCopy.forEach { BriaGraph.phoneCtrl.callsApi.hangup(it.callId) }
        if (::activity.isInitialized && conversationShown(activity)) {
            activity.onBackPressed()
            Ui.waitFor("conversation left") { !conversationShown(activity) }
        }
        // The IM store outlives the test: its conversations go, so other tests' lists hold only theirs.
        fun mine() = listOf(ChatType.SIP, ChatType.SMS).flatMap { BriaGraph.imData.getAllConversationsByType(it) }.filter { "@$domain" in it.remoteKey }
        // (best effort: a late message may open one again, which the test itself does not depend on)
        mine().forEach { BriaGraph.imData.removeConversation(it) }
        runCatching { Ui.waitFor("conversations removed") { mine().isEmpty() } }
    }

    private fun conversationShown(a: Activity) = a.findViewById<View>(R.id.compose_message_text)?.isShown == true

    private fun send(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.compose_message_text).setText(text)
        a.findViewById<View>(R.id.compose_message_send_message).performClick()
        Ui.settle()
    }

    /** The SMS tab's new-message button, a typed number, done. */
    private fun smsTo(a: Activity, number: String) {
        (Ui.text(a, a.getString(R.string.tSMS)).parent as View).performClick()
        Ui.settle()
        Ui.shownId(a, R.id.conversation_list_new_fab).performClick()
        Ui.waitFor("the SMS picker", a) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val field = Ui.views(Ui.shownId(a, R.id.picker_screen_chips_view)).filterIsInstance<EditText>().first()
        field.setText(number)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.waitFor("the conversation", a) { conversationShown(a) }
    }

    private fun storedStatuses(type: ChatType) = BriaGraph.imData.getAllConversationsByType(type).filter { "@$domain" in it.remoteKey }
        .flatMap { BriaGraph.imData.getNMessageWithOffsetForConversation(it.id, 0, 10) }.map { it.message to it.status }

    @Test
    fun aSipChatWithABuddyCarriesMessagesBothWaysAndCallsThePeer() {
        val bob = farPhone("bob")
        val bobId = device.add("Bob", "Sipper")
        // Bob is a SIP buddy: a contact with his softphone extension, as the contact editor stores it.
        BriaGraph.contactsDB.insertExtension(bobId, "bob", domain, "")
        val a = messagesTab()
        ann()
        Ui.shownId(a, R.id.conversation_list_new_fab).performClick()
        Ui.waitFor("the buddy picker", a) { "Bob Sipper" in Ui.texts(a) }
        // A SIP buddy cannot join a group chat: one pick opens the conversation.
        Ui.tap(a, "Bob Sipper")
        Ui.waitFor("the conversation", a) { conversationShown(a) }

        // Blank text is not sent.
        send(a, "  ")
        assertTrue(storedStatuses(ChatType.SIP).isEmpty())
        send(a, "hello bob")
        Ui.waitFor("bob's 200 OK", a) { storedStatuses(ChatType.SIP) == listOf("hello bob" to 2) }
        assertEquals(listOf("IM" to "hello bob"), received)
        val messages = a.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)
        Ui.waitFor("the sent mark", a) {
            messages.findViewById<ImageView>(R.id.im_message_item_message_status)?.let { shadowOf(it.drawable).createdFromResId } == R.drawable.ic_im_status_sent_white_24dp
        }
        SipInstantMessageApi.get(bob).sendMessage("sip:ann@$domain", "hi ann", Im.MimeType_TextPlain, "IM")
        Ui.waitFor("the answer", a) { "hi ann" in Ui.texts(a) }

        // The conversation's call item calls bob through ann's account.
        var ringing = false
        SipConversationApi.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SipConversationHandler::class.java)) { _, method, _ ->
            if (method.name == "onNewConversation") ringing = true
            null
        } as SipConversationHandler)
        Ui.menu(a, R.id.mi_chat_call)
        Ui.waitFor("bob's phone rings", a) { ringing }
        assertTrue(BriaGraph.phoneCtrl.callListCopy.single().remoteAddress.contains("bob@$domain"))
    }

    @Test
    fun anSmsGoesToATypedNumberOverSipAndItsAnswerIsShown() {
        val far = farPhone("5550999")
        val a = messagesTab()
        ann()
        smsTo(a, "5550999")
        send(a, "running late")
        Ui.waitFor("the 200 OK", a) { storedStatuses(ChatType.SMS) == listOf("running late" to 2) }
        assertEquals(listOf("SMS" to "running late"), received)
        SipInstantMessageApi.get(far).sendMessage("sip:ann@$domain", "no problem", Im.MimeType_TextPlain, "SMS")
        // The answer joins the conversation of that number.
        Ui.waitFor("the answer", a) { Ui.texts(a).containsAll(listOf("running late", "no problem")) }
    }

    /** A message the far end refuses stays, marked failed, in red. */
    @Test
    fun anSmsTheFarEndRefusesIsMarkedFailed() {
        // This phone takes no text.
        SipAccount.create(SipPhoneAndroid(BriaGraph.application), Account.AccountSettings().apply { username = "5550111"; this.domain = this@SipImJobTest.domain }).enable()
        val a = messagesTab()
        ann()
        smsTo(a, "5550111")
        send(a, "are you there")
        Ui.waitFor("the refusal", a) { storedStatuses(ChatType.SMS) == listOf("are you there" to 3) }
        Ui.waitFor("shown in red", a) { runCatching { (Ui.text(a, "are you there") as TextView).currentTextColor == a.getColor(R.color.red) }.getOrDefault(false) }
    }

    @Test
    fun aStrangersNumberIsAddedToAnExistingContactThroughTheContactPicker() {
        // (the IM store keeps the conversations of earlier tests: carol's name is her own)
        val name = "carol" + domain.filter { it.isDigit() }.takeLast(6)
        val carol = farPhone(name)
        val a = messagesTab()
        ann()
        SipInstantMessageApi.get(carol).sendMessage("sip:ann@$domain", "it's carol, new number", Im.MimeType_TextPlain, "IM")
        Ui.waitFor("carol's conversation", a) { name in Ui.texts(a) }
        Ui.tap(a, name)
        Ui.waitFor("the conversation", a) { conversationShown(a) }
        // Carol is no contact or buddy: her conversation offers to add her, or to add her to a contact.
        val menu = Ui.views(a.window.decorView).filterIsInstance<Toolbar>().first { it.menu.findItem(R.id.mi_chat_call) != null }.menu
        assertTrue(menu.findItem(R.id.mi_chat_add_buddy) != null && menu.findItem(R.id.mi_chat_add_to_existing) != null)
        Ui.menu(a, R.id.mi_chat_add_to_existing)
        Ui.waitFor("the contact picker", a) { "Lovelace" in Ui.texts(a) }
        // One contact is asked for: the pick returns at once, to that contact's editor with carol's address.
        Ui.tap(a, "Lovelace")
        Ui.waitFor("the editor", a) { "$name@$domain" in Ui.texts(a) }
        Ui.menu(a, R.id.mi_edit_save)
        Ui.waitFor("the address stored on ada", a) { BriaGraph.contactsDB.getExtension(adaId) == name }
        assertEquals(listOf("$name@$domain"), BriaGraph.contactsDB.getAllSoftphones(adaId).map { it.number })
    }
}
