/*
 * Runs chat features end to end under Robolectric: one-to-one messages, the conversation list with
 * filters and search, group rooms, notification replies and file transfer. Each test starts on the
 * messages tab with ann's XMPP account and a second account, bob, on a domain fresh to the test.
 * The test drives ann through the app's views and bob directly through the SDK. Bob's side is
 * observed through dynamic-proxy handlers that record what he receives into lists. Since the work
 * is asynchronous, most steps poll a condition with GraphTestKit.waitFor rather than asserting at
 * once.
 */
package com.lanvino.voip.ui.main.im

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seraphim.chips.ChipsView
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.pb.Xmppfiletransfer
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.uireusable.dataprovider.FilterOnWorker
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import com.lanvino.voip.ui.main.im.chatroom.details.ChatRoomDetailsPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/**
 * Chat jobs from the start: the launcher, the messages tab, then the app's own buttons, with a far
 * end on the SDK stand-in's server that is a buddy of the app's XMPP account.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [FilterOnWorker::class])
class ChatJobTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own domain and accounts.
     */
    private val domain = GraphTestKit.freshDomain()
    private lateinit var activity: Activity
    private lateinit var bob: XmppAccount
    /**
     * Message bodies bob's chat handler has received, in arrival order; filled on the SDK callback
     * and polled by waitFor.
     */
    private val received = ArrayList<String>()
    /**
     * Key of the conversation with bob as seen from ann's account, used to find it in the IM
     * store.
     */
    private val bobKey get() = Participant("bob@$domain", EAccountType.Xmpp, "ann@$domain").key

    /** Launches on the messages tab with ann's account and bob as her buddy; bob's chats are heard. */
    private fun startOnTheMessagesTab() {
        // ChatStart hands back the activity and bob's account as a pair.
        ChatStart.onTheMessagesTab(domain).let { (a, b) -> activity = a; bob = b }
        // The dynamic proxy implements the handler interface. Only onNewMessage is acted on,
        // taking its second argument as the event, and every call returns null.
        XmppApiChat.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppChatHandler::class.java)) { _, method, args ->
            if (method.name == "onNewMessage") received.add((args[1] as NewMessageEvent).messageContent)
            null
        } as XmppChatHandler)
    }

    /** Leaves an open conversation, so its message list does not outlive the graph the test ends. */
    @After
    fun leaveTheConversation() {
        // A conversation is left only if its compose field is on screen, and waitFor then blocks
        // until it is gone.
        if (::activity.isInitialized && activity.findViewById<View>(R.id.compose_message_text)?.isShown == true) {
            activity.onBackPressed()
            GraphTestKit.waitFor("conversation left") { activity.findViewById<View>(R.id.compose_message_text)?.isShown != true }
        }
    }

    /**
     * Each call opens a new chat to ann and sends one message. The chat is returned so a caller
     * can send more on it, as the unread-count test does.
     */
    private fun bobWrites(text: String) = XmppApiChat.get(bob).newChat().apply {
        addParticipant("ann@$domain")
        start()
        sendMessage(text)
    }

    /** The first view of each row is what takes the tap (see AbstractRecyclerAdapter). */
    private fun tapRow(list: RecyclerView, index: Int) =
        list.getChildAt(index).findViewById<ViewGroup>(R.id.recycler_item_container).getChildAt(0).performClick()

    /**
     * Walks depth-first in child order. A hidden view's whole subtree and blank texts are left
     * out, so the result holds only what is on screen.
     */
    private fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Up to 10 messages from offset 0 of bob's conversation; empty while that conversation does
     * not exist.
     */
    private fun storedMessages() = BriaGraph.imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)
        ?.let { BriaGraph.imData.getNMessageWithOffsetForConversation(it.id, 0, 10) }.orEmpty()

    @Test
    fun aNewChatSendsTypedTextToTheBuddyAndShowsTheAnswer() {
        startOnTheMessagesTab()
        // The new-conversation button opens the buddy picker dialog.
        activity.findViewById<View>(R.id.conversation_list_new_fab).performClick()
        GraphTestKit.waitFor("buddy picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The server has a conference service, so the picker takes several buddies: pick one, then done.
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        val buddies = picker.findViewById<RecyclerView>(R.id.picker_screen_recycler_view)
        // Bob is ann's only buddy, so exactly one row is expected.
        GraphTestKit.waitFor("buddy listed") { buddies.childCount == 1 }
        val chips = picker.findViewById<ChipsView<*>>(R.id.picker_screen_chips_view)
        // A tap the list drops (its data was being refreshed) is tapped again while the picker shows.
        GraphTestKit.waitFor("picked") {
            // Succeeds once a chip is added or the conversation is already open. Otherwise, while
            // the picker shows, it taps the first row again and yields false so waitFor polls once
            // more.
            chips.chips.isNotEmpty() || activity.findViewById<View>(R.id.compose_message_text)?.isShown == true ||
                false.also { if (ShadowDialog.getLatestDialog()?.isShowing == true) tapRow(buddies, 0) }
        }
        // Done on the keyboard of the picker's search field.
        picker.findEditText()!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        GraphTestKit.waitFor("conversation") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        val input = activity.findViewById<EditText>(R.id.compose_message_text)
        val send = activity.findViewById<View>(R.id.compose_message_send_message)

        // Blank text is not sent.
        input.setText("   ")
        send.performClick()
        // A condition true at once: a single waitFor pass lets pending work run before the store
        // is checked.
        GraphTestKit.waitFor("settled") { true }
        assertTrue(storedMessages().isEmpty())

        input.setText("hello bob")
        send.performClick()
        // Waits until the one stored message has status 2 and bob's handler has recorded a
        // message.
        GraphTestKit.waitFor("sent") { storedMessages().singleOrNull()?.status == 2 && received.isNotEmpty() }
        assertEquals(listOf("hello bob"), received)
        // A successful send clears the compose field.
        assertEquals("", input.text.toString())

        bobWrites("hi ann")
        val messages = activity.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)
        GraphTestKit.waitFor("answer shown") { "hi ann" in texts(messages) }
        assertTrue("hello bob" in texts(messages))
        // The sent message carries the sent mark.
        GraphTestKit.waitFor("sent mark") {
            // findViewById returns the first status view in the list, so the first row that has
            // one is checked.
            val status = messages.findViewById<ImageView>(R.id.im_message_item_message_status)
            // The mark is recognised by the drawable resource the view's image was created from.
            shadowOf(status.drawable).createdFromResId == R.drawable.ic_im_status_sent_white_24dp
        }
    }

    @Test
    fun theListShowsAnIncomingConversationWithItsUnreadCountUnderItsFilter() {
        startOnTheMessagesTab()
        // Two messages on one chat should give the unread count "2"; the wait includes that text
        // because the count may show after the row.
        bobWrites("are you there?").sendMessage("call me")
        val list = activity.findViewById<RecyclerView>(R.id.conversation_list_screen_recycler_view)
        GraphTestKit.waitFor("conversation listed") { list.childCount == 1 && "2" in texts(list) }
        val row = list.getChildAt(0)
        // The row previews the latest message.
        assertEquals("call me", row.findViewById<TextView>(R.id.conversation_list_item_last_message).text.toString())
        assertEquals("2", row.findViewById<TextView>(R.id.conversation_list_item_unread_count).text.toString())

        // The SMS filter hides it, the people filter shows it again.
        val tabs = activity.findViewById<ViewGroup>(R.id.conversation_list_screen_tabs).getChildAt(0) as ViewGroup
        tabs.getChildAt(1).performClick()
        GraphTestKit.waitFor("SMS filter") { list.childCount == 0 }
        tabs.getChildAt(0).performClick()
        GraphTestKit.waitFor("people filter") { list.childCount == 1 }
        // The search finds it by its name; closed, the list is whole again.
        Ui.menu(activity, R.id.conversation_list_search)
        val search = activity.findViewById<ViewGroup>(R.id.conversation_list_search_view).findEditText()!!
        search.setText("nobody")
        GraphTestKit.waitFor("no match") { list.childCount == 0 }
        // "bo" matches bob's name, while "nobody" matched nothing.
        search.setText("bo")
        GraphTestKit.waitFor("found by name") { list.childCount == 1 }
        // The search view's first child closes the search.
        activity.findViewById<ViewGroup>(R.id.conversation_list_search_view).getChildAt(0).performClick()

        // Tapping it opens the conversation with its messages.
        tapRow(list, 0)
        GraphTestKit.waitFor("conversation") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        val messages = activity.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)
        GraphTestKit.waitFor("messages shown") { texts(messages).containsAll(listOf("are you there?", "call me")) }

        // Opened, its messages count as read: back on the list the row shows no unread count.
        activity.onBackPressed()
        GraphTestKit.waitFor("read on the list") {
            val rows = activity.findViewById<RecyclerView>(R.id.conversation_list_screen_recycler_view)
            rows.isShown && rows.childCount == 1 && !rows.getChildAt(0).findViewById<View>(R.id.conversation_list_item_unread_count).isShown
        }
        val conversation = BriaGraph.imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!
        assertEquals(0, BriaGraph.imData.getNumberOfUnreadMessagesForConversation(conversation.id))
    }

    @Test
    fun aPublicRoomIsJoinedFromTheRoomsTabAndCarriesMessages() {
        // Provisioning turns persistent chat rooms on (the rooms tab).
        BriaGraph.settings.set(ESetting.FeaturePersistentChatRooms, true)
        startOnTheMessagesTab()
        // Bob opens a public room on the server's conference service.
        val lobby = XmppApiMultiUserChat.get(bob).createChat("lobby@conference.$domain")
        // bob creates and joins lobby, then sales, so the join screen has two rooms to list.
        lobby.join(false, true, "bob", "", "", emptyList<Any>())
        XmppApiMultiUserChat.get(bob).createChat("sales@conference.$domain").join(false, true, "bob", "", "", emptyList<Any>())
        val heard = ArrayList<String>()
        // Records the plain text of every room message bob hears, from either room.
        XmppApiMultiUserChat.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppMultiUserChatHandler::class.java)) { _, method, args ->
            if (method.name == "onMultiUserChatNewMessage") heard.add((args[1] as MultiUserChatNewMessageEvent).plain)
            null
        } as XmppMultiUserChatHandler)

        val tabs = activity.findViewById<ViewGroup>(R.id.conversation_list_screen_tabs).getChildAt(0) as ViewGroup
        // After choosing the rooms filter, the floating button opens a small menu with join and
        // create entries.
        tabs.getChildAt(2).performClick()
        activity.findViewById<View>(R.id.conversation_list_new_fab).performClick()
        val joinFab = activity.findViewById<View>(R.id.conversation_list_join_room)
        GraphTestKit.waitFor("room menu") { joinFab.isShown }
        joinFab.performClick()
        GraphTestKit.waitFor("join screen") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.join_room_list)?.childCount == 2 }
        val join = ShadowDialog.getLatestDialog()
        // Each row shows its name, then its address, so texts reads name and address per room in
        // list order.
        assertEquals(listOf("lobby", "lobby@conference.$domain", "sales", "sales@conference.$domain"), texts(join.findViewById(R.id.join_room_list)))
        // Join with no room picked does nothing.
        join.findViewById<View>(R.id.join_room_join).performClick()
        GraphTestKit.waitFor("settled") { true }
        assertTrue(join.isShowing)
        // Tapping rows 0 and 1 selects both rooms before Join.
        join.findViewById<RecyclerView>(R.id.join_room_list).getChildAt(0).performClick()
        join.findViewById<RecyclerView>(R.id.join_room_list).getChildAt(1).performClick()
        join.findViewById<View>(R.id.join_room_join).performClick()

        // Two rooms joined at once, the app stays on the list (it opens a room only when one is
        // joined), where the search finds rooms by name.
        val list = activity.findViewById<RecyclerView>(R.id.conversation_list_screen_recycler_view)
        GraphTestKit.waitFor("both rooms listed") { list.isShown && list.childCount == 2 }
        // A settling pass, so an opened room would show before the next check.
        GraphTestKit.waitFor("settled") { true }
        assertFalse(activity.findViewById<View>(R.id.compose_message_text)?.isShown == true)
        Ui.menu(activity, R.id.conversation_list_search)
        val search = activity.findViewById<ViewGroup>(R.id.conversation_list_search_view).findEditText()!!
        // (a room update may refilter with the query before the one typed last: it is typed again)
        fun searchFor(text: String, found: () -> Boolean) {
            var polls = 0
            // polls starts at 0, so the first poll retypes the query, and after that every 50th
            // poll (50, 100, ...) does. The retype expression is always false, so only found()
            // ends the wait.
            GraphTestKit.waitFor("search for $text") { found() || (polls++ % 50 == 0 && search.setText(text) == Unit && false) }
        }
        // Upper-case "SAL" must match sales and drop lobby.
        searchFor("SAL") { texts(list).let { "sales" in it && "lobby" !in it } }
        searchFor("nothing like it") { list.childCount == 0 }
        // Closing the search brings all rooms back; it opens again empty.
        activity.findViewById<ViewGroup>(R.id.conversation_list_search_view).getChildAt(0).performClick()
        GraphTestKit.waitFor("all rooms back") { list.childCount == 2 }
        Ui.menu(activity, R.id.conversation_list_search)
        searchFor("lob") { list.childCount == 1 && "lobby" in texts(list) }
        // The only row left after the "lob" search is the lobby.
        tapRow(list, 0)
        GraphTestKit.waitFor("lobby opened") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        activity.findViewById<EditText>(R.id.compose_message_text).setText("hello room")
        activity.findViewById<View>(R.id.compose_message_send_message).performClick()
        GraphTestKit.waitFor("heard in the room") { "hello room" in heard }
        // bob posts into the room, and ann's open room must show it.
        lobby.sendMessage("welcome", "")
        val messages = activity.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)
        GraphTestKit.waitFor("answer shown") { "welcome" in texts(messages) }

        // Leaving from the room's details: the room is gone from the app, bob sees ann go.
        Ui.menu(activity, R.id.mi_chat_room_configuration)
        GraphTestKit.waitFor("details") { activity.findViewById<TextView>(R.id.chat_room_details_name)?.text?.toString() == "lobby" }
        // Ui.texts reads the whole activity, where bob's address appears among the members.
        GraphTestKit.waitFor("bob among the members") { "bob@$domain" in Ui.texts(activity) }
        Ui.tap(activity, activity.getString(R.string.tChatRoomLeave))
        // The chat repository is polled until only sales is left.
        GraphTestKit.waitFor("room left") { BriaGraph.getCHAT_REPO().getAllChatRooms().map { it.name } == listOf("sales") }
        GraphTestKit.waitFor("back on the list") { activity.findViewById<View>(R.id.conversation_list_screen_recycler_view)?.isShown == true }
    }

    @Test
    fun aNewMessageShowsItsNotificationWhichRepliesAndMarksRead() {
        startOnTheMessagesTab()
        bobWrites("ping")
        // Notifications are read from the shadow of the system NotificationManager.
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // The notification whose text contains "ping"; null until it is posted.
        fun shown() = notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains("ping") == true }
        GraphTestKit.waitFor("notification") { shown() != null }
        val conversation = BriaGraph.imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!
        // The store counts the one message as unread.
        assertEquals(1, BriaGraph.imData.getNumberOfUnreadMessagesForConversation(conversation.id))

        // Reply from the notification, as the system hands in the typed text.
        val reply = shown()!!.actions.first { it.title == activity.getString(R.string.tReply) }
        val replyText = Intent()
        // addResultsToIntent packs "pong" under the input's result key into a fill-in intent, as
        // the system does for a typed reply.
        RemoteInput.addResultsToIntent(reply.remoteInputs, replyText, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "pong") })
        // The action's PendingIntent is sent with that fill-in intent.
        reply.actionIntent.send(activity, 0, replyText)
        Launcher.startServices()
        // The reply must reach bob as a normal chat message.
        GraphTestKit.waitFor("reply reached bob") { "pong" in received }

        bobWrites("again?")
        GraphTestKit.waitFor("new notification") { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains("again?") == true } }
        val notification = notifications.allNotifications.first { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains("again?") == true }
        // The mark-as-read action is found by its title and sent with no extra data.
        notification.actions.first { it.title == activity.getString(R.string.tMarkAsRead) }.actionIntent.send()
        Launcher.startServices()
        // Marked read through the action, the store's unread count must drop to zero.
        GraphTestKit.waitFor("read") { BriaGraph.imData.getNumberOfUnreadMessagesForConversation(conversation.id) == 0 }
    }

    /** Rooms on, from the start: the Rooms tab's new-room screen. */
    private fun newRoomScreen(): android.app.Dialog {
        // The feature is set before startOnTheMessagesTab, so the launched screen has the rooms
        // tab.
        BriaGraph.settings.set(ESetting.FeaturePersistentChatRooms, true)
        startOnTheMessagesTab()
        val tabs = activity.findViewById<ViewGroup>(R.id.conversation_list_screen_tabs).getChildAt(0) as ViewGroup
        tabs.getChildAt(2).performClick()
        activity.findViewById<View>(R.id.conversation_list_new_fab).performClick()
        // The create entry opens the room configuration dialog; its name field being shown marks
        // it ready.
        val createFab = activity.findViewById<View>(R.id.conversation_list_create_room)
        GraphTestKit.waitFor("room menu") { createFab.isShown }
        createFab.performClick()
        GraphTestKit.waitFor("new room screen") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.chat_room_conf_name)?.isShown == true }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun aRoomIsCreatedConfiguredSharedWithABuddyAndDeleted() {
        val conf = newRoomScreen()
        // A room needs a name.
        conf.findViewById<View>(R.id.chat_room_conf_save).performClick()
        // Saving without a name shows the missing-name error in the dialog instead of creating the
        // room.
        assertEquals(activity.getString(R.string.tChatRoomNameMissing), conf.findViewById<TextView>(R.id.chat_room_conf_error).text.toString())
        conf.findViewById<EditText>(R.id.chat_room_conf_name).setText("Team")
        conf.findViewById<EditText>(R.id.chat_room_conf_description).setText("Our plans")
        // Once saved with a name and description, the room is expected to open as a conversation.
        conf.findViewById<View>(R.id.chat_room_conf_save).performClick()

        // Made, the app opens the room; its details come from the conversation's menu.
        GraphTestKit.waitFor("room conversation") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        Ui.menu(activity, R.id.mi_chat_room_configuration)
        GraphTestKit.waitFor("details") { activity.findViewById<TextView>(R.id.chat_room_details_name)?.text?.toString() == "Team" }
        assertTrue("Our plans" in Ui.texts(activity))

        // Invite bob: a public room sends him its link.
        Ui.tap(activity, activity.getString(R.string.tChatRoomInvite))
        // The picker is expected to list bob as the one buddy.
        GraphTestKit.waitFor("buddy picker") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.picker_screen_recycler_view)?.childCount == 1 }
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        tapRow(picker.findViewById(R.id.picker_screen_recycler_view), 0)
        picker.findEditText()!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        // The invitation reaches bob as a chat message; it counts if it names the room or the
        // conference domain.
        GraphTestKit.waitFor("invitation") { received.any { "Team" in it || "conference.$domain" in it } }

        // Configure: the owner changes the topic.
        Ui.tap(activity, activity.getString(R.string.tChatRoomConfigure))
        // The configure dialog opens filled with the room's name.
        GraphTestKit.waitFor("configure screen") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.chat_room_conf_name)?.text?.toString() == "Team" }
        val edit = ShadowDialog.getLatestDialog()
        edit.findViewById<EditText>(R.id.chat_room_conf_topic).setText("Friday release")
        edit.findViewById<View>(R.id.chat_room_conf_save).performClick()
        GraphTestKit.waitFor("topic shown") { activity.findViewById<TextView>(R.id.chat_room_details_topic)?.text?.toString() == "Friday release" }

        // Delete: the owner's room is gone from the list and the server.
        Ui.tap(activity, activity.getString(R.string.tChatRoomDelete))
        // Deleting returns to the list, and the chat repository must lose the room.
        GraphTestKit.waitFor("back on the list") { activity.findViewById<View>(R.id.conversation_list_screen_recycler_view)?.isShown == true }
        GraphTestKit.waitFor("room gone") { BriaGraph.getCHAT_REPO().getAllChatRooms().none { it.name == "Team" } }
    }

    @Test
    fun aPrivateRoomListsTheBuddyItInvites() {
        val conf = newRoomScreen()
        conf.findViewById<EditText>(R.id.chat_room_conf_name).setText("Secret")
        // One tap on the public switch before saving; the rest of the test expects bob to be
        // listed as a member.
        conf.findViewById<View>(R.id.chat_room_conf_public).performClick()
        conf.findViewById<View>(R.id.chat_room_conf_save).performClick()
        GraphTestKit.waitFor("room conversation") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        Ui.menu(activity, R.id.mi_chat_room_configuration)
        GraphTestKit.waitFor("details") { activity.findViewById<TextView>(R.id.chat_room_details_name)?.text?.toString() == "Secret" }
        // The info line must end with the creator's name.
        GraphTestKit.waitFor("creator named") { activity.findViewById<TextView>(R.id.chat_room_details_info).text.endsWith(" by ann") }

        // Invite bob: he is listed among the members, and no failure is reported.
        Ui.tap(activity, activity.getString(R.string.tChatRoomInvite))
        GraphTestKit.waitFor("buddy picker") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.picker_screen_recycler_view)?.childCount == 1 }
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        val chips = picker.findViewById<ChipsView<*>>(R.id.picker_screen_chips_view)
        // (a tap the list drops while its data is refreshed is tapped again)
        GraphTestKit.waitFor("picked") { chips.chips.isNotEmpty() || false.also { tapRow(picker.findViewById(R.id.picker_screen_recycler_view), 0) } }
        picker.findEditText()!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        // (the app checks the members a few seconds later, on a worker thread)
        fun checking() = Thread.getAllStackTraces().values.any { trace -> trace.any { it.className.startsWith(ChatRoomDetailsPresenter::class.java.name) } }
        // Waiting for the check to start, then to end, makes sure any failure toast has been shown
        // before the assert.
        GraphTestKit.waitFor("invitation being checked") { checking() }
        GraphTestKit.waitFor("bob among the members") { "bob@$domain" in texts(activity.findViewById(R.id.chat_room_details_members)) }
        GraphTestKit.waitFor("invitation checked") { !checking() }
        GraphTestKit.waitFor("settled") { true }
        // The failure toast, formatted with the room name, must not have been shown.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.tChatRoomFailedToAddMembersToRoom, "Secret")))
    }

    @Test
    fun aFileIsPickedAndSentAndAnIncomingOneIsAcceptedAndOpened() {
        // File transfer is turned on before launch so the compose bar offers attachments.
        BriaGraph.settings.set(ESetting.FeatureFileTransfer, true)
        startOnTheMessagesTab()
        // The user lets the app at the device's storage.
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A known file in external storage for the file picker to list.
        val doc = java.io.File(android.os.Environment.getExternalStorageDirectory(), "plan.txt").apply { parentFile!!.mkdirs(); writeText("the plan") }
        // Where bob's handler saves what he accepts.
        val got = java.io.File.createTempFile("got", ".txt")
        val bobsEnds = ArrayList<Int>()
        // Accepts every item of each incoming transfer into got and records the end reason of each
        // item that ends, in order.
        XmppApiFileTransfer.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppFileTransferHandler::class.java)) { _, method, args ->
            if (method.name == "onNewFileTransferEvent") {
                val t = args[0] as XmppFileTransfer
                val e = args[1] as XmppFileTransferEvents.NewFileTransferEvent
                if (e.fileTransferType == Xmppfiletransfer.FileTransferType_Incoming) e.fileItemsList.forEach { t.getXmppFileTransferItem(it.fileTransferItemHandle).acceptItem(got) }
            }
            if (method.name == "onFileTransferItemEndedEvent") bobsEnds.add((args[1] as XmppFileTransferEvents.FileTransferItemEndedEvent).endReason)
            null
        } as XmppFileTransferHandler)
        bobWrites("send me the plan")
        val list = activity.findViewById<RecyclerView>(R.id.conversation_list_screen_recycler_view)
        // Bob's row (the IM store keeps conversations of earlier tests' far ends).
        fun bobsRow() = (0 until list.childCount).firstOrNull { "bob@$domain" in texts(list.getChildAt(it)) }
        GraphTestKit.waitFor("conversation listed") { bobsRow() != null }
        tapRow(list, bobsRow()!!)
        GraphTestKit.waitFor("conversation") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        // The compose bar's attach button opens the file panel.
        assertTrue(activity.findViewById<View>(R.id.compose_message_send_file).isShown)
        assertFalse(activity.findViewById<View>(R.id.compose_message_send_doc).isShown)
        activity.findViewById<View>(R.id.compose_message_send_file).performClick()
        assertTrue(activity.findViewById<View>(R.id.compose_message_send_doc).isShown)
        activity.findViewById<View>(R.id.compose_message_send_doc).performClick()
        GraphTestKit.waitFor("file picker") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.file_picker_screen_list)?.let { it.childCount > 0 } == true }
        val picker = ShadowDialog.getLatestDialog()
        val files = picker.findViewById<RecyclerView>(R.id.file_picker_screen_list)
        val row = (0 until files.childCount).map { files.getChildAt(it) }.first { "plan.txt" in texts(it) }
        // A long press selects the file; the check button then sends it.
        row.performLongClick()
        GraphTestKit.waitFor("picked") { picker.findViewById<View>(R.id.file_picker_screen_item_check).isShown }
        picker.findViewById<View>(R.id.file_picker_screen_item_check).performClick()
        // Waits until bob's copy holds the file's text and his handler has seen the item end.
        GraphTestKit.waitFor("bob got the file") { got.readText() == "the plan" && bobsEnds.isNotEmpty() }
        assertEquals(listOf(Xmppfiletransfer.EndReason_Complete), bobsEnds)
        val messages = activity.findViewById<RecyclerView>(R.id.conversation_screen_recycler_view)
        // The first message row with a text containing name; null until such a row is laid out.
        fun row(name: String) = (0 until messages.childCount).map { messages.getChildAt(it) }.firstOrNull { v -> texts(v).any { name in it } }
        // The row's status text, or null when the row or its status view is missing or hidden.
        fun status(row: View?) = row?.findViewById<TextView>(R.id.im_message_item_image_status_text)?.takeIf { it.isShown }?.text?.toString()
        val complete = activity.getString(R.string.tTransferComplete)
        GraphTestKit.waitFor("sent file's status") { status(row("plan.txt")) == complete }

        // Bob sends two files: ann declines one and accepts the other, then opens it.
        val notes = java.io.File.createTempFile("notes", ".txt").apply { writeText("my notes") }
        val junk = java.io.File.createTempFile("junk", ".txt").apply { writeText("junk") }
        // junk is offered before notes, each as its own transfer to ann.
        listOf(junk, notes).forEach { f ->
            XmppApiFileTransfer.get(bob).newXmppFileTransfer().apply { addParticipant("ann@$domain"); newXmppFileTransferItem(f); start() }
        }
        // Waits until notes shows its accept/decline controls and junk has a row.
        GraphTestKit.waitFor("offers shown") { row(notes.name)?.findViewById<View>(R.id.im_message_item_accept_decline)?.isShown == true && row(junk.name) != null }
        row(junk.name)!!.findViewById<View>(R.id.im_message_item_decline_text).performClick()
        row(notes.name)!!.findViewById<View>(R.id.im_message_item_accept_text).performClick()
        GraphTestKit.waitFor("received") {
            // Both rows lose their accept/decline controls once answered.
            listOf(notes, junk).all { row(it.name)?.findViewById<View>(R.id.im_message_item_accept_decline)?.isShown == false }
        }
        GraphTestKit.waitFor("statuses") { status(row(notes.name)) == complete && status(row(junk.name)) == activity.getString(R.string.tTransferRejected) }
        // Bob's side: the declined file ends cancelled by ann, the accepted one complete.
        GraphTestKit.waitFor("bob told") { bobsEnds.size == 3 }
        // Expected order: the plan sent earlier completes, then junk is cancelled from ann's side,
        // then notes completes.
        assertEquals(listOf(Xmppfiletransfer.EndReason_Complete, Xmppfiletransfer.EndReason_RemoteCancel, Xmppfiletransfer.EndReason_Complete), bobsEnds)
        // Tapping the received file hands it to a viewer through the app's FileProvider.
        // (the row opens its file once it shows the file as received)
        var opened: Intent? = null
        // Each poll taps the bubble again and reads the next started activity; the first one found
        // ends the wait.
        GraphTestKit.waitFor("file opened") {
            row(notes.name)!!.findViewById<View>(R.id.im_message_item_bubble).performClick()
            opened = shadowOf(activity.application).nextStartedActivity
            opened != null
        }
        val view = opened!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // A content scheme means a provider URI rather than a file path; reading it through the
        // resolver must yield the file's text.
        assertEquals("content", view.data!!.scheme)
        assertEquals("my notes", activity.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    /**
     * Depth-first search for the first EditText in this view's tree, or null if there is none.
     */
    private fun View.findEditText(): EditText? = when (this) {
        is EditText -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findEditText() }
        else -> null
    }
}
