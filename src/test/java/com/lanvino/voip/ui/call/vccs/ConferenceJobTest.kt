/*
 * Robolectric tests of conference calls. The calls start from conference links sent to Launcher as
 * ACTION_VIEW intents, from the quick-start menu's own-conference entry, and from the conference
 * toolbar on the call screen's second page. Participant plays the other people in a conference:
 * each one joins through its own SipVccsAccountApi on a separate SIP phone and records the
 * details, participant names and end reason that the service sends it. Before each test,
 * collaboration() turns the feature on and grants audio permissions, and endCalls clears leftover
 * calls afterwards. Dialogs are read through dialogRoot, RecyclerViews are measured and laid out
 * by hand, and views and texts walk view trees.
 */
package com.lanvino.voip.ui.call.vccs

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.seraphim.chips.ChipsView
import com.counterpath.sdk.SipVccsAccountApi
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallScreenKit
import com.lanvino.voip.ui.call.CallScreenKit.calls
import com.lanvino.voip.ui.call.CallScreenKit.dialogRoot
import com.lanvino.voip.ui.call.CallScreenKit.openCallScreen
import com.lanvino.voip.ui.call.CallScreenKit.settle
import com.lanvino.voip.ui.main.im.ChatStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/**
 * Conferences (collaboration): a conference link opens the app, which joins the conference
 * and calls its bridge; the call screen's conference toolbar lists the other participants. The user's
 * own conference starts from the dialer's quick-start menu.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ConferenceJobTest {

    /**
     * Read on every access, so each test gets the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun collaboration() {
        // Only audio permissions; these conference tests use no camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        // The brand has collaboration; conference links are on this machine.
        BriaGraph.settings.set(ESetting.FeatureCollaboration, true)
    }

    @After
    fun endCalls() = CallScreenKit.endCalls()

    @Test
    fun aConferenceLinkJoinsTheConferenceWhoseParticipantsTheCallScreenListsUntilHangUp() {
        // The SIP account that the conference link's bridge call uses.
        GraphTestKit.account(EAccountType.Sip, "guest", GraphTestKit.freshDomain())
        // Alice, on another phone, is in the conference already.
        val room = "ROOM${System.nanoTime()}"
        // The participant joins before the link is opened, so the participant creates the
        // conference and the user joins as guest.
        val alice = Participant("https://localhost/join/$room", "Alice")
        // The app link names the same room as the participant's https link; the bridge call shows
        // in calls() under the room name.
        val main = Launcher.launch(Intent.ACTION_VIEW, "softphonecollab://localhost/join/$room")
        settle()
        assertEquals(listOf("$room:CONNECTED"), calls())
        // After settle, joining has finished, so the controller is no longer connecting.
        assertFalse(BriaGraph.collaborationController.isCollabStatusConnecting)
        val screen = openCallScreen(main)

        // The conference toolbar is on the second page; its participants item lists who is in.
        val pager = screen.findViewById<ViewPager>(R.id.call_screen_view_pager)
        // The call page plus the conference page that holds the toolbar.
        assertEquals(2, pager.adapter!!.count)
        pager.currentItem = 1
        settle()
        val toolbar = screen.findViewById<Toolbar>(R.id.video_screen_toolbar)
        // Alice created the conference and runs it: its lock is hers alone.
        assertTrue(toolbar.menu.findItem(R.id.collab_toolbar_participants).isVisible)
        // The lock item stays hidden because the user does not run this conference.
        assertFalse(toolbar.menu.findItem(R.id.collab_toolbar_lock_conference).isVisible)
        // Opens the participants dialog; true means the menu handled the item.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.collab_toolbar_participants, 0))
        settle()
        val list = dialogRoot().findViewById<RecyclerView>(R.id.vccs_participants_recycler_active)
        // A RecyclerView in a dialog here has no child rows until it is measured and laid out;
        // 1000 by 1000 gives its rows bounds.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // One active entry: the other participant, while the guest does not count itself.
        assertEquals(1, list.adapter!!.itemCount)
        // Gathers every text shown in each row, so the check doesn't depend on which view holds
        // the name.
        val names = (0 until list.childCount).flatMap { i -> texts(list.getChildAt(i)) }
        assertTrue(names.toString(), names.contains("Alice"))

        screen.findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
        // Hanging up left the conference (Alice sees the guest gone), so a second link joins its own.
        assertEquals(listOf("Alice"), alice.names)
        val next = "ROOM${System.nanoTime()}"
        // A new room name; its call being the only call shows the earlier conference no longer
        // holds the user.
        Launcher.launch(Intent.ACTION_VIEW, "softphonecollab://localhost/join/$next")
        settle()
        assertEquals(listOf("$next:CONNECTED"), calls())
    }

    @Test
    fun theModeratorChoosesTheVideoLayoutLocksTheConferenceAndTurnsItsChimeOff() {
        // The user creates the conference, so runs it; Alice joins next.
        GraphTestKit.account(EAccountType.Sip, "viewer", GraphTestKit.freshDomain())
        val room = "ROOM${System.nanoTime()}"
        // Here the user opens the link before anyone joins, so the user creates the conference and
        // runs it.
        val main = Launcher.launch(Intent.ACTION_VIEW, "softphonecollab://localhost/join/$room")
        settle()
        // Joins after the user, so it is not the host.
        val alice = Participant("https://localhost/join/$room", "Alice")
        val screen = openCallScreen(main)
        screen.findViewById<ViewPager>(R.id.call_screen_view_pager).currentItem = 1
        settle()
        val menu = screen.findViewById<Toolbar>(R.id.video_screen_toolbar).menu
        // Video settings appear only for the conference's host.
        assertTrue(menu.findItem(R.id.collab_toolbar_video_settings).isVisible)
        assertTrue(menu.performIdentifierAction(R.id.collab_toolbar_video_settings, 0))
        settle()
        // The conference's layout is checked; another choice applies to the conference.
        val layouts = dialogRoot().findViewById<RadioGroup>(R.id.collab_video_settings_layouts)
        // Grid is the layout checked when the dialog opens.
        assertEquals(R.id.collab_video_settings_grid, layouts.checkedRadioButtonId)
        layouts.findViewById<View>(R.id.collab_video_settings_focus).performClick()
        // The controller keeps the layout as the enum's ordinal, so the Focus choice reads back as
        // Focus.ordinal.
        assertEquals(VccsConference.VideoLayout.Focus.ordinal, BriaGraph.collaborationController.videoLayout)

        // Lock and chime go to the conference service: Alice sees them, and Bob, joining later, is turned away.
        assertTrue(alice.details!!.chime)
        // Both menu actions return true, and after settle the participant's details show locked
        // and the chime off.
        assertTrue(menu.performIdentifierAction(R.id.collab_toolbar_lock_conference, 0))
        assertTrue(menu.performIdentifierAction(R.id.collab_toolbar_chime_disable, 0))
        settle()
        assertTrue(alice.details!!.locked && !alice.details!!.chime)
        // A third participant joining the locked room is ended with the reason "locked".
        val bob = Participant("https://localhost/join/$room", "Bob")
        settle()
        assertEquals("locked", bob.ended)
        // The participant list still holds two names (the user and the first participant); the
        // turned-away joiner was never added.
        assertEquals(2, alice.names.size)
    }

    /** Someone in the conference of [link] on another phone, and what the conference service tells them. */
    private class Participant(link: String, name: String) : SipVccsAccountApi.Handler {
        /**
         * Null until the first update from the service arrives.
         */
        var details: VccsConference.ConferenceDetails? = null
        var names = emptyList<String>()
        /**
         * The reason given when the service ends this participant's conference, such as "locked".
         */
        var ended: String? = null

        init {
            // Builds a new SIP phone for this participant and registers the handler before
            // joinConference, so the updates that follow the join reach it.
            SipVccsAccountApi.get(SipPhoneAndroid(RuntimeEnvironment.getApplication())).apply { addHandler(this@Participant) }.joinConference(link, name)
        }

        /**
         * Each update replaces both fields with the latest snapshot; nothing is merged.
         */
        override fun onConferenceUpdated(conference: Int, details: VccsConference.ConferenceDetails, participants: List<VccsConference.ParticipantStatus>) {
            this.details = details
            names = participants.map { it.displayName }
        }

        override fun onConferenceEnded(conference: Int, reason: String) { ended = reason }
    }

    @Test
    fun aLinkThatNamesNoConferenceJoinsNothingAndSaysSo() {
        GraphTestKit.account(EAccountType.Sip, "lost", GraphTestKit.freshDomain())
        // The link has no room path, so there is no conference to join.
        Launcher.launch(Intent.ACTION_VIEW, "softphonecollab://localhost/")
        settle()
        assertEquals(emptyList<String>(), calls())
        // No conference is monitored, and no call was placed either.
        assertNull(BriaGraph.collaborationController.getMonitoredConference())
        // The user is told.
        assertEquals(app.getString(R.string.tMainCallFailed, app.getString(R.string.tCollab_Error_CouldNotConnectToTheConference)),
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theUsersOwnConferenceStartsFromTheQuickStartMenu() {
        // The user's own conference, as provisioning gives it.
        BriaGraph.settings.set(ESetting.CollabHostConferenceLink, "https://localhost/host/MYROOM")
        val main = Launcher.launch()
        GraphTestKit.account(EAccountType.Sip, "host", GraphTestKit.freshDomain())
        settle()
        // In this flow the click opens the quick-start list as a dialog.
        main.findViewById<View>(R.id.dialer_button_vm).performClick()
        settle()
        val menu = dialogRoot().findViewById<RecyclerView>(R.id.quick_start_list)
        // Lays out the list by hand, as in the participants dialog, so its rows exist.
        menu.measure(0, 0)
        menu.layout(0, 0, 1000, 1000)
        val items = (0 until menu.childCount).map { menu.getChildAt(it) }
        // single also checks that exactly one row offers to create a new conference.
        items.single { it.findViewById<TextView>(R.id.quick_start_item_text).text == app.getString(R.string.tCollab_CreateNewConference) }
            .performClick()
        settle()
        assertEquals(listOf("MYROOM:CONNECTED"), calls())
        // A conference started from the host link makes the user its host.
        assertTrue(BriaGraph.collaborationController.getMonitoredConference()!!.isHost())

        openCallScreen(main).findViewById<View>(R.id.call_screen_hangup).performClick()
        settle()
        assertEquals(0, BriaGraph.phoneCtrl.callCount)
    }

    @Test
    fun theModeratorInvitesABuddyPickedFromTheParticipantList() {
        // The user runs a conference (her own, as provisioning gives it) and has a messaging
        // account with bob as a buddy.
        val room = "ROOM${System.nanoTime()}"
        // A fresh room per run, given as the user's own host link.
        BriaGraph.settings.set(ESetting.CollabHostConferenceLink, "https://localhost/host/$room")
        // The provisioning username matches the SIP account's user.
        BriaGraph.settings.set(ESetting.ProvisioningUsername, "mod")
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "mod", domain)
        // The second part of the pair is the buddy's side of the chat, whose incoming messages are
        // watched below.
        val bob = ChatStart.onTheMessagesTab(domain).second
        val heard = ArrayList<String>()
        // A dynamic proxy stands in for XmppChatHandler; every callback returns null, and only
        // onNewMessage records anything, taking the content of its second argument.
        XmppApiChat.get(bob).addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmppChatHandler::class.java)) { _, method, args ->
            if (method.name == "onNewMessage") heard.add((args[1] as NewMessageEvent).messageContent)
            null
        } as XmppChatHandler)
        // Opening the host room's own link makes the user its moderator.
        val screen = openCallScreen(Launcher.launch(Intent.ACTION_VIEW, "softphonecollab://localhost/join/$room"))
        screen.findViewById<ViewPager>(R.id.call_screen_view_pager).currentItem = 1
        settle()
        // Opens the participants dialog, whose toolbar offers "Add participant".
        screen.findViewById<Toolbar>(R.id.video_screen_toolbar).menu.performIdentifierAction(R.id.collab_toolbar_participants, 0)
        settle()

        // Participants > Add participant opens the buddy picker: bob, then Done.
        val participants = ShadowDialog.getLatestDialog()
        // The first toolbar found in the dialog's tree carries the dialog's menu.
        assertTrue(views(dialogRoot()).filterIsInstance<Toolbar>().first().menu.performIdentifierAction(R.id.mi_add_participant, 0))
        // Waits for the picker to open with its single buddy row.
        GraphTestKit.waitFor("buddy picker") { ShadowDialog.getLatestDialog() != participants &&
            dialogRoot().findViewById<RecyclerView>(R.id.chat_room_members_picker_screen_recycler)?.childCount == 1 }
        val picker = dialogRoot()
        val chips = picker.findViewById<ChipsView<*>>(R.id.chat_room_members_picker_screen_chips_view)
        // (a tap the list drops while its data is refreshed is tapped again)
        GraphTestKit.waitFor("picked") { chips.chips.isNotEmpty() ||
            false.also { picker.findViewById<RecyclerView>(R.id.chat_room_members_picker_screen_recycler).getChildAt(0).performClick() } }
        views(picker).filterIsInstance<Toolbar>().first().menu.performIdentifierAction(R.id.picker_screen_menu_item_done, 0)
        // The invitation reaches the buddy as a chat message containing the conference link.
        GraphTestKit.waitFor("bob invited") { heard.any { "https://localhost/" in it } }

        // The IM store outlives the test: the invitation's conversation goes, so other tests' lists hold only theirs.
        fun mine() = BriaGraph.imData.getAllConversationsByType(ChatType.XMPP).filter { "@$domain" in it.remoteKey }
        // Only conversations with this test's domain are removed; other tests' conversations stay.
        mine().forEach { BriaGraph.imData.removeConversation(it) }
        GraphTestKit.waitFor("conversation removed") { mine().isEmpty() }
    }

    /**
     * Returns v, then each child's subtree in order (depth-first, parent first).
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())

    /**
     * Returns the text of every TextView under v in tree order; views that are neither a TextView
     * nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
}
