/*
 * Drives chat notifications end to end under Robolectric. ChatStart opens the messages tab with
 * ann registered and bob as her buddy. Bob then sends a message or offers files, and the test taps
 * actions on the notification the app posts. Notifications are found by text in their title or
 * body through the shadow NotificationManager. Tapping an action sends its PendingIntent and then
 * starts the app's services. Bob records each transfer item's end reason through a dynamic proxy
 * handler.
 */
package com.lanvino.voip.ui.main.im

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.pb.Xmppfiletransfer
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** What the user does from a chat notification: snooze it, accept or reject an offered file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ChatNotificationJobTest {
    /**
     * A domain of this test's own, so accounts and conversations of other tests do not match here.
     */
    private val domain = GraphTestKit.freshDomain()
    private lateinit var activity: Activity
    private lateinit var bob: XmppAccount

    /**
     * Must run first in each test: it fills activity and bob, which every helper below reads.
     */
    private fun start() = ChatStart.onTheMessagesTab(domain).let { (a, b) -> activity = a; bob = b }

    /**
     * All notifications the app has posted and not cancelled, as recorded by Robolectric's shadow
     * manager.
     */
    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Checks each notification's body, then its title, and gives null when none matches, which the
     * waits below use to tell that a notification is gone.
     */
    private fun shownWith(text: String) = notifications().firstOrNull { n ->
        listOf(Notification.EXTRA_TEXT, Notification.EXTRA_TITLE).any { n.extras.getCharSequence(it)?.contains(text) == true }
    }
    /**
     * Throws NoSuchElementException if the notification has no action whose title is that string.
     */
    private fun tapAction(n: Notification, title: Int) {
        n.actions.first { it.title == activity.getString(title) }.actionIntent.send()
        // Starts the app's services after each tap; the waits that follow depend on the action
        // having been handled.
        Launcher.startServices()
    }

    @Test
    fun aSnoozedMessageNotificationComesBackAfterTheSnoozeTime() {
        start()
        // Bob opens a one-to-one chat with ann and sends the text her notification should show.
        XmppApiChat.get(bob).newChat().apply { addParticipant("ann@$domain"); start(); sendMessage("lunch?") }
        GraphTestKit.waitFor("notification") { shownWith("lunch?") != null }
        tapAction(shownWith("lunch?")!!, R.string.tSnooze)
        GraphTestKit.waitFor("snoozed") { shownWith("lunch?") == null }
        // A wait whose condition is already true, there only so pending work such as the snooze
        // timer gets to run before time is advanced.
        GraphTestKit.waitFor("snooze timer set (on the IM thread)") { true }
        // Still unread when the snooze time is up, it shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BriaGraph.settings.getInt(ESetting.NotificationsSnoozeTime).toLong()))
        GraphTestKit.waitFor("back") { shownWith("lunch?") != null }
    }

    @Test
    fun anOfferedFileIsRejectedOrAcceptedFromItsNotification() {
        // Turned on before start, so the app is launched with file transfer enabled.
        BriaGraph.settings.set(ESetting.FeatureFileTransfer, true)
        start()
        // End reasons of bob's items in the order they end: index 0 is the rejected file, index 1
        // the accepted one.
        val ends = ArrayList<Int>()
        // The proxy stands in for every handler method, records only item-ended events and returns
        // null for all.
        XmppApiFileTransfer.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppFileTransferHandler::class.java)) { _, method, args ->
            if (method.name == "onFileTransferItemEndedEvent") ends.add((args[1] as XmppFileTransferEvents.FileTransferItemEndedEvent).endReason)
            null
        } as XmppFileTransferHandler)
        // Each offer is a fresh transfer from bob to ann with one file item, started at once.
        fun offer(f: File): XmppFileTransfer =
            XmppApiFileTransfer.get(bob).newXmppFileTransfer().apply { addParticipant("ann@$domain"); newXmppFileTransferItem(f); start() }
        // Temp files get unique names, so shownWith(name) matches only that file's notification.
        val junk = File.createTempFile("junk", ".txt").apply { writeText("junk") }
        val notes = File.createTempFile("notes", ".txt").apply { writeText("my notes") }

        offer(junk)
        // Waiting for both actions keeps the tap from landing before accept and reject are added.
        GraphTestKit.waitFor("junk offered") { shownWith(junk.name)?.actions?.size == 2 }
        tapAction(shownWith(junk.name)!!, R.string.tReject)
        // Both the end event and the notification's removal are awaited, so ends[0] exists when
        // read.
        GraphTestKit.waitFor("junk turned down") { ends.size == 1 && shownWith(junk.name) == null }
        // Ann's rejection is seen by bob, the sender, as a cancel from the remote end.
        assertEquals(Xmppfiletransfer.EndReason_RemoteCancel, ends[0])

        offer(notes)
        GraphTestKit.waitFor("notes offered") { shownWith(notes.name)?.actions?.size == 2 }
        tapAction(shownWith(notes.name)!!, R.string.tAccept)
        // A notification that is gone or left without actions both pass.
        GraphTestKit.waitFor("notes received") { ends.size == 2 && shownWith(notes.name)?.actions.isNullOrEmpty() }
        assertEquals(Xmppfiletransfer.EndReason_Complete, ends[1])
        // The conversation's key is built from bob's address, the account type and ann's address,
        // as Participant computes it.
        val bobKey = Participant("bob@$domain", EAccountType.Xmpp, "ann@$domain").key
        val conversation = BriaGraph.imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!
        // The latest ten messages of that conversation, kept only where they carry a file path.
        val got = BriaGraph.imData.getNMessageWithOffsetForConversation(conversation.id, 0, 10).mapNotNull { it.filePath?.let(::File) }
        // Exactly one of those paths is an existing file, and it holds the offered text.
        assertEquals(listOf("my notes"), got.filter { it.isFile }.map { it.readText() })
    }
}
