/*
 * Checks mention suggestions in a chat room end to end. ChatStart gives the launched activity and
 * bob, bob creates and joins a room, and ann joins it through the rooms tab's join dialog. Bob's
 * multi-user chat handler, a dynamic proxy, collects the plain text of each room message he hears.
 * Text typed into the compose field drives its adapter, read back as the addresses of offered
 * members, and the first suggestion is clicked in the popup list. The sent text must reach bob
 * with the picked mention written in.
 */
package com.lanvino.voip.ui.main.im

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.MultiAutoCompleteTextView
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.uireusable.dataprovider.FilterOnWorker
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

/**
 * Mentions: in a room, "@" and the start of a member's name offer that member; the
 * picked member is mentioned in the message the room receives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp", shadows = [FilterOnWorker::class])
class MentionsJobTest {
    /**
     * A fresh domain, so the room and the buddy are this test's own.
     */
    private val domain = GraphTestKit.freshDomain()

    @Test
    fun typingTheStartOfAMembersNameOffersTheMemberWhoseMentionTheRoomReceives() {
        // Set before ChatStart launches the app, so it starts with persistent rooms on.
        BriaGraph.settings.set(ESetting.FeaturePersistentChatRooms, true)
        // Bob, ann's buddy, has opened a room ann then joins from the rooms tab.
        val (activity, bob) = ChatStart.onTheMessagesTab(domain)
        // Bob creates the plans room on the domain's conference service and joins it under the
        // nickname bob.
        XmppApiMultiUserChat.get(bob).createChat("plans@conference.$domain").join(false, true, "bob", "", "", emptyList<Any>())
        // Plain texts of room messages bob receives, in arrival order; the final check expects
        // exactly one.
        val heard = ArrayList<String>()
        // The proxy records only new-message events and returns null for every handler method.
        XmppApiMultiUserChat.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppMultiUserChatHandler::class.java)) { _, method, args ->
            if (method.name == "onMultiUserChatNewMessage") heard.add((args[1] as MultiUserChatNewMessageEvent).plain)
            null
        } as XmppMultiUserChatHandler)
        ((activity.findViewById<ViewGroup>(R.id.conversation_list_screen_tabs).getChildAt(0) as ViewGroup).getChildAt(2)).performClick()
        // The new-conversation button reveals the join-room entry; the wait lets it become shown
        // before it is clicked.
        activity.findViewById<View>(R.id.conversation_list_new_fab).performClick()
        val joinFab = activity.findViewById<View>(R.id.conversation_list_join_room)
        GraphTestKit.waitFor("room menu") { joinFab.isShown }
        joinFab.performClick()
        // Waits for the dialog's list to hold exactly one row, bob's room, since the next line
        // clicks row 0.
        GraphTestKit.waitFor("join screen") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.join_room_list)?.childCount == 1 }
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.join_room_list).getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.join_room_join).performClick()
        // The compose field being shown marks the room conversation as open.
        GraphTestKit.waitFor("room conversation") { activity.findViewById<View>(R.id.compose_message_text)?.isShown == true }

        // Ann types: a word without "@" offers nobody, "@bo" offers bob. (Robolectric leaves the window
        // not visible to the app, where AutoCompleteTextView keeps its drop-down closed: it is opened as
        // a device would open it once the suggestions are there.)
        val input = activity.findViewById<MultiAutoCompleteTextView>(R.id.compose_message_text)
        // Addresses of the members offered now; rows without a buddy are dropped.
        fun offered() = (0 until input.adapter.count).mapNotNull { (input.adapter.getItem(it) as ChatRoomMentionItem).buddy?.imAddress }
        // A word without "@" must offer nobody, even though "bo" starts bob's name.
        input.append("see bo")
        // An always-true wait, there only to let the filtering pass run before the adapter is
        // read.
        GraphTestKit.waitFor("filtered") { true }
        assertEquals(emptyList<String>(), offered())
        // Appended, so the field reads "see bo @bo" and only the part after "@" is matched.
        input.append(" @bo")
        GraphTestKit.waitFor("bob offered") { offered() == listOf("bob@$domain") }
        input.showDropDown()
        // The drop-down is the latest popup window; its first ListView holds the suggestion rows.
        val list = Ui.views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        // Picking row 0 turns "see bo @bo" into "see bo @bob " with a trailing space, so the
        // appended "at noon" gives "see bo @bob at noon".
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        input.append("at noon")
        activity.findViewById<View>(R.id.compose_message_send_message).performClick()
        GraphTestKit.waitFor("heard in the room") { heard.isNotEmpty() }
        // Exactly one message arrives, with the mention as plain text.
        assertEquals(listOf("see bo @bob at noon"), heard)

        // Leaves the room and waits until the compose field is no longer shown.
        activity.onBackPressed()
        GraphTestKit.waitFor("conversation left") { activity.findViewById<View>(R.id.compose_message_text)?.isShown != true }
    }
}
