package com.lanvino.voip.ui.main.im

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.WebSocketSettings
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * Message sync from the start: the user's SMS API or XMPP account syncs its messages with the sync
 * server (a setting pointed at this machine), where the user's other device reads and writes too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MessageSyncJobTest {
    private val domain = GraphTestKit.freshDomain()
    private val url = "ws://127.0.0.1:8990/sync/$domain"
    // Numbers of this test alone (the IM store outlives a test): the user's and two senders'.
    private val n = System.nanoTime() % 10_000_000
    private val me = "1$n"
    private val ann = "2$n"
    private val bob = "3$n"

    private lateinit var main: android.app.Activity
    private val added = ArrayList<Remotesync.RemoteSyncItem>()
    private val updated = ArrayList<Remotesync.RemoteSyncItemUpdate>()

    /** Launches on the messages tab; the user's other device connects to the same sync server. */
    private fun startWithTheOtherDevice(): SipRemoteSync {
        main = Launcher.launch()
        Ui.described(main, main.getString(R.string.tMainTabChat)).performClick()
        val otherApi = SipRemoteSyncApi.get(SipPhoneAndroid(main.application))!!
        otherApi.addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SipRemoteSyncHandler::class.java)) { _, method, args ->
            if (method.name == "onNotificationUpdate") added += (args[1] as RemoteSyncEvents.NotificationUpdateEvent).itemsList
            if (method.name == "onItemsUpdated") updated += (args[1] as RemoteSyncEvents.ItemsUpdatedEvent).updatesList
            null
        } as SipRemoteSyncHandler)
        return otherApi.create().apply {
            configure(WebSocketSettings().apply { webSocketURL = url }, Remotesync.ClientDeviceInfo())
            connect()
        }
    }

    private fun opened() = main.findViewById<View>(R.id.compose_message_text)?.isShown == true

    /** The IM store outlives the test: its conversations go, so other tests' lists hold only theirs. */
    @After
    fun removeTheConversations() {
        fun mine() = listOf(ChatType.XMPP, ChatType.SMS_API).flatMap { BriaGraph.imData.getAllConversationsByType(it) }
            .filter { !it.isDeleted && ("@$domain" in it.remoteKey || "|$me|" in it.remoteKey) }
        mine().forEach { BriaGraph.imData.removeConversation(it) }
        runCatching { Ui.waitFor("conversations removed") { mine().isEmpty() } }
    }

    @Test
    fun storedMessagesShowAfterLogInAndWhatIsReadOrSentReachesTheServer() {
        // The user's other device, on the same sync server, has two messages from two numbers.
        val other = startWithTheOtherDevice()
        other.syncItems(listOf(ann to "lunch at noon?", bob to "parcel is here").map { (from, text) ->
            Remotesync.RemoteSyncItem().apply {
                itemType = 2; account = "tel:$me"; this.from = from; to = me; state = 1; content = text
                clientID = "$from-$domain"; uniqueID = clientID; clientTimestamp = System.currentTimeMillis() - 60_000
            }
        })

        // Log-in gives the SMS API account, with sync on.
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        BriaGraph.accounts.createAccount(AccountTemplate("sms", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.SmsApi)).apply {
            set(EAccountSetting.UserName, me)
            set(EAccountSetting.RemoteSyncServer, url)
            set(EAccountSetting.RemoteSyncEnabled, true)
            set(EAccountSetting.Enabled, true)
        })
        // On the SMS filter (tapped again until the list shows the synced rows).
        val sms = main.getString(R.string.tSMS)
        fun smsTab() = (main.findViewById<ViewGroup>(R.id.conversation_list_screen_tabs)?.getChildAt(0) as? ViewGroup)?.let { tabs ->
            (0 until tabs.childCount).map { tabs.getChildAt(it) }.firstOrNull { tab -> Ui.views(tab).any { it is TextView && it.text.toString() == sms } }
        }
        fun listed() = Ui.texts(main).containsAll(listOf("lunch at noon?", "parcel is here"))
        Ui.waitFor("synced conversations", main) { listed() || run { smsTab()?.performClick(); false } }

        // Opened, the conversation is read: the server marks its message read for the other device.
        Ui.waitFor("conversation", main) { opened() || run { Ui.tap(main, "lunch at noon?"); false } }
        Ui.waitFor("read on the server") { updated.any { it.clientID == "$ann-$domain" && it.itemRead } }

        // A reply goes to the server, to the other device.
        main.findViewById<EditText>(R.id.compose_message_text).setText("see you there")
        main.findViewById<View>(R.id.compose_message_send_message).performClick()
        Ui.waitFor("reply on the server") { added.any { it.content == "see you there" && it.to == ann } }
        other.disconnect()
        main.onBackPressed()
    }

    @Test
    fun anXmppAccountWithSyncOnShowsWhatTheOtherDeviceKeptAndMarksWhatIsReadHere() {
        // The other device kept a chat message from ann to the user.
        val other = startWithTheOtherDevice()
        val id = "m-$domain:t-$domain"
        other.syncItems(listOf(Remotesync.RemoteSyncItem().apply {
            // Filed under the account as createXmppSyncAccount files the app's own chats.
            itemType = 0; account = ":me@$domain"; from = "ann@$domain"; to = "me@$domain"; state = 1; content = "meet at five?"
            clientID = id; uniqueID = id; clientTimestamp = System.currentTimeMillis() // the newest, on top of the list
        }))
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        BriaGraph.accounts.createAccount(AccountTemplate("xmpp", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Xmpp)).apply {
            set(EAccountSetting.UserName, "me")
            set(EAccountSetting.Domain, domain)
            set(EAccountSetting.RemoteSyncServer, url)
            set(EAccountSetting.RemoteSyncEnabled, true)
            set(EAccountSetting.Enabled, true)
        })
        // Signed in, the conversation shows; opened, its message is read on the server too.
        Ui.waitFor("synced conversation", main) { "meet at five?" in Ui.texts(main) }
        Ui.waitFor("conversation", main) { opened() || run { Ui.tap(main, "meet at five?"); false } }
        Ui.waitFor("read on the server") { updated.any { it.clientID == id && it.itemRead } }
        other.disconnect()
        main.onBackPressed()
    }
}
