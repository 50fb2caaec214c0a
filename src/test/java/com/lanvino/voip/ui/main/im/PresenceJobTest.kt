/*
 * Tests the user's own presence from the Messages tab, first with no account and then with a
 * registered XMPP account. The Messages tab's change-presence button opens the presence screen.
 * Choices made there are checked in three places: the SDK account's canned presence, what a
 * far-end buddy receives through its roster handler, and what the app's own presence manager
 * keeps. The second test disables the status note by setting and checks that only the status
 * remains. Each check that follows an action waits for its condition rather than asserting at
 * once.
 */
package com.lanvino.voip.ui.main.im

import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppRoster
import com.counterpath.sdk.handler.XmppRosterHandler
import com.counterpath.sdk.pb.Xmpp
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

/** The user's own presence, chosen on the presence screen that the Messages tab opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PresenceJobTest {

    @Test
    fun aStatusAndNoteChosenOnThePresenceScreenArePublishedToABuddy() {
        val a = Launcher.launch()
        Ui.described(a, "Messages").performClick()
        // Lets pending UI work finish, so the tab's views exist before they are looked up.
        Ui.settle()
        // Without a registered IM account there is nothing to publish on.
        Ui.described(a, "Change your presence status").performClick()
        Ui.settle()
        // The refusal is a toast, read back from Robolectric's record of the latest one.
        assertEquals(a.getString(R.string.tPresenceCannotBeChanged), ShadowToast.getTextOfLatestToast())

        // The account is created only now, after the no-account case above.
        val domain = GraphTestKit.freshDomain()
        val me = GraphTestKit.account(EAccountType.Xmpp, "me", domain)
        GraphTestKit.waitFor("registered") { me.state == ERegistrationState.Registered }
        val pal = GraphTestKit.farXmpp("pal", domain)
        // A thread-safe list, as the handler adds to it while the waits read it.
        val seen = CopyOnWriteArrayList<String>()
        // The handler is added before the roster is created, so pal's presence events for me are
        // recorded in seen.
        XmppApiRoster.get(pal).apply { addHandler(RosterNotes(seen)) }.createRoster().addRosterItem("me@$domain", "Me")

        Ui.described(a, "Change your presence status").performClick()
        Ui.waitFor("the presence screen", a) { "My presence" in Ui.texts(a) }
        // Tapping a status publishes it at once, without the save menu.
        Ui.tap(a, "Away")
        GraphTestKit.waitFor("away published") { me.sdkXmppAccount!!.cannedPresence == Xmpp.CannedPresence_Away }

        // The note has spaces around it, yet the checks below expect "at lunch", so it is trimmed
        // before it is published and kept.
        Ui.shownId(a, R.id.presence_change_note).let { (it as EditText).setText("  at lunch ") }
        // Saving through the menu is what publishes the note.
        Ui.menu(a, R.id.mi_presence_change_save)
        GraphTestKit.waitFor("the note seen by the buddy") { "at lunch" in seen }
        // Saving the note leaves the status chosen earlier, Away, in place.
        assertEquals(Xmpp.CannedPresence_Away, me.sdkXmppAccount!!.cannedPresence)
        // The app's own record is checked too; its note is awaited, its status then read once.
        GraphTestKit.waitFor("the own presence kept") { BriaGraph.ownPresenceManager.getPresence().realPresenceNote == "at lunch" }
        assertEquals(EPresenceStatus.Away, BriaGraph.ownPresenceManager.getPresence().status)
    }

    @Test
    fun withTheNoteDisabledByTheBrandOnlyTheStatusIsOffered() {
        // Set before launch, so the app starts with the note disabled.
        BriaGraph.settings.set(ESetting.FeatureDisableMyStatusNote, true)
        val a = Launcher.launch()
        Ui.described(a, "Messages").performClick()
        Ui.settle()
        val me = GraphTestKit.account(EAccountType.Xmpp, "me", GraphTestKit.freshDomain())
        GraphTestKit.waitFor("registered") { me.state == ERegistrationState.Registered }
        Ui.described(a, "Change your presence status").performClick()
        Ui.waitFor("the presence screen", a) { "My presence" in Ui.texts(a) }

        // Neither the note field nor a Save note label may be shown.
        assertFalse(a.findViewById<EditText>(R.id.presence_change_note).isShown)
        assertFalse("Save note" in Ui.texts(a))
        Ui.tap(a, "Busy")
        // Busy is published as the SDK's do-not-disturb presence.
        GraphTestKit.waitFor("busy published") { me.sdkXmppAccount!!.cannedPresence == Xmpp.CannedPresence_DoNotDisturb }
    }

    /**
     * Adds the text of each roster presence event to notes; the other roster events have empty
     * bodies and are ignored.
     */
    private class RosterNotes(val notes: MutableList<String>) : XmppRosterHandler {
        override fun onXmppRosterPresenceEvent(roster: XmppRoster, event: XmppRosterEvents.XmppRosterPresenceEvent) { notes.add(event.text) }
        override fun onXmppRosterUpdateEvent(roster: XmppRoster, event: XmppRosterEvents.XmppRosterUpdateEvent) {}
        override fun onXmppRosterSubscriptionRequestEvent(roster: XmppRoster, event: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {}
        override fun onXmppRosterErrorEvent(roster: XmppRoster, event: XmppRosterEvents.XmppRosterErrorEvent) {}
        override fun onXmppRosterUnsubscriptionRequestEvent(roster: XmppRoster, event: XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent) {}
        override fun onXmppRosterUpdateFailedEvent(roster: XmppRoster, event: XmppRosterEvents.XmppRosterUpdateFailedEvent) {}
    }
}
