/*
 * Drives the app under Robolectric through the buddies list of the Contacts tab, using an XMPP
 * account "ann" and far XMPP users on a fresh domain. start buys the IM feature, launches, and
 * waits for ann to register. It then has each named far user add ann to its roster, so ann
 * receives one subscription request per user. far keeps each user's XmppAccount so a test can
 * later publish presence from it or disable it. Every step is checked by polling the UI or
 * BriaGraph with waitFor, not by assuming that one settle was enough.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.app.NotificationManager
import android.widget.EditText
import android.widget.TextView
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.modules.buy
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

/** On the buddies tab (IM is bought by the test alone): buddy requests answered, buddies added, a buddy's vCard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class BuddiesJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private val domain = GraphTestKit.freshDomain()
    /**
     * Far XMPP accounts by user name, filled by start. Tests read them with getValue, which throws
     * for a name that start was not given.
     */
    private val far = HashMap<String, XmppAccount>()

    /** Launches with IM bought; far XMPP users [who] ask to see ann's presence. */
    private fun start(vararg who: String): Activity {
        GraphTestKit.buy(EBillingItem.IMPSFeature)
        val a = Launcher.launch()
        val ann = GraphTestKit.account(EAccountType.Xmpp, "ann", domain)
        GraphTestKit.waitFor("ann registered") { ann.state == ERegistrationState.Registered }
        who.forEach { XmppApiRoster.get(GraphTestKit.farXmpp(it, domain).also { xmpp -> far[it] = xmpp }).createRoster().addRosterItem("ann@$domain", it) }
        // Waits until the count of pending requests equals the number of users, e.g. two for "bob"
        // and "carol", so the list is complete before any tab is opened.
        GraphTestKit.waitFor("requests") { BriaGraph.xmppBuddies.subscriptionRequests.size == who.size }
        return a
    }

    /** Taps the request's row until its choices show, then the choice. */
    private fun answer(a: Activity, request: String, choice: Int) {
        // The tap is inside the polled lambda, so it is repeated on every poll until the choice's
        // text appears. The lambda's result is only the check made after the tap.
        Ui.waitFor("$request's choices", a) { Ui.tap(a, request); app.getString(choice) in Ui.texts(a) }
        Ui.tap(a, app.getString(choice))
    }

    @Test
    fun requestsAreAnsweredBuddiesAddedAndABuddysVCardShows() {
        val a = start("bob", "carol")
        Ui.described(a, app.getString(R.string.tMainTabContacts)).performClick()
        Ui.settle()
        Ui.described(a, app.getString(R.string.tSwitchToBuddies)).performClick()
        Ui.waitFor("both requests", a) { Ui.texts(a).containsAll(listOf("bob@$domain", "carol@$domain", app.getString(R.string.lbl_accept_all))) }
        answer(a, "bob@$domain", R.string.tApprove)
        answer(a, "carol@$domain", R.string.tDecline)
        // Both conditions are needed: the request list empties once both answers are handled, and
        // the approved buddy must also have arrived in allBuddies.
        Ui.waitFor("answered", a) { BriaGraph.xmppBuddies.subscriptionRequests.isEmpty() && BriaGraph.xmppBuddies.allBuddies.isNotEmpty() }
        // Only bob remains, so the declined carol must not be among the buddies.
        assertEquals(listOf("bob@$domain"), BriaGraph.xmppBuddies.allBuddies.map { it.key.jid.rawValue })

        // The add button: bob again is refused (the mistake), dave is added.
        GraphTestKit.farXmpp("dave", domain)
        Ui.shownId(a, R.id.buddy_list_add_button).performClick()
        Ui.waitFor("the add screen", a) { Ui.texts(a).contains(app.getString(R.string.tAddBuddy)) }
        val address = Ui.shownId(a, R.id.xmpp_buddy_add_address) as EditText
        address.setText("bob@$domain")
        Ui.shownId(a, R.id.xmpp_buddy_add_button).performClick()
        // The latest toast is the only sign of the refusal that is checked.
        Ui.waitFor("bob refused", a) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tXmppBuddyAddAlreadyBuddy) }
        address.setText("dave@$domain")
        Ui.shownId(a, R.id.xmpp_buddy_add_button).performClick()
        Ui.waitFor("dave added", a) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tXmppBuddyAdded, "dave@$domain") }
        // The group header carries its member count. Once dave joins bob, it reads the tOthers
        // label followed by " (2)".
        val others = app.getString(R.string.tOthers) + " (2)"
        Ui.waitFor("both buddies", a) { others in Ui.texts(a) }

        // The buddy's vCard: the name bob's server keeps for him, his address and the editable display name.
        val details = app.getString(R.string.tBuddyDetails)
        // Taps are repeated until they take (a row being replaced takes none).
        Ui.waitFor("bob's row", a) { "bob@$domain" in Ui.texts(a) || Ui.tap(a, others) && false }
        // While the details title is absent, bob's row is tapped again. Once the title shows, the
        // loop only waits for the name "bob" that his vCard carries. "&& false" keeps a successful
        // tap from ending the wait.
        Ui.waitFor("bob's vCard", a) { Ui.texts(a).containsAll(listOf(details, "bob")) || details !in Ui.texts(a) && Ui.tap(a, "bob@$domain") && false }
        assertEquals("bob@$domain", (Ui.shownId(a, R.id.view_vcard_tvUsername) as TextView).text.toString())
        // The editable display name starts out as the bare address.
        assertEquals("bob@$domain", (Ui.shownId(a, R.id.view_vcard_etDisplayName) as EditText).text.toString())
    }

    /** A buddy is shown with the status it publishes, and offline once it disconnects. */
    @Test
    fun aBuddyIsShownAwayAsItPublishesThenOfflineWhenItGoes() {
        val a = start("bob")
        Ui.described(a, app.getString(R.string.tMainTabContacts)).performClick()
        Ui.settle()
        Ui.described(a, app.getString(R.string.tSwitchToBuddies)).performClick()
        answer(a, "bob@$domain", R.string.tApprove)
        val others = app.getString(R.string.tOthers) + " (1)"
        // The group may be collapsed, so its header is tapped until bob's row appears. The header
        // is tapped only when it is on screen.
        Ui.waitFor("bob's row", a) { "bob@$domain" in Ui.texts(a) || others in Ui.texts(a) && Ui.tap(a, others) && false }

        // Away is published from bob's own far account and reaches ann as his presence.
        far.getValue("bob").publishCannedPresence(Xmpp.CannedPresence_Away, "")
        Ui.waitFor("bob away", a) { app.getString(R.string.pr_status_away) in Ui.texts(a) }
        far.getValue("bob").disable()
        // Requires both that offline shows and that away has gone, so a leftover away label cannot
        // satisfy the wait.
        Ui.waitFor("bob offline", a) { Ui.texts(a).let { app.getString(R.string.pr_status_offline) in it && app.getString(R.string.pr_status_away) !in it } }
    }

    @Test
    fun theRequestNotificationOpensTheBuddiesTab() {
        val a = start("dan")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Looks for a notification whose content intent carries the new-buddy-request action.
        // Notifications without a content intent are skipped before shadowOf is applied.
        Ui.waitFor("the request's notification") { notifications.allNotifications.any { it.contentIntent != null && shadowOf(it.contentIntent).savedIntent.action == "NOTIFICATION_NEW_BUDDY_REQUEST" } }
        // Takes the intent this notification would deliver when tapped.
        val tap = shadowOf(notifications.allNotifications.first { shadowOf(it.contentIntent).savedIntent.action == "NOTIFICATION_NEW_BUDDY_REQUEST" }.contentIntent).savedIntent
        // The system hands the (singleTask) main activity the notification's intent.
        ShadowInstrumentation.getInstrumentation().apply { callActivityOnPause(a); callActivityOnNewIntent(a, tap); callActivityOnResume(a) }
        Ui.waitFor("dan's request on the buddies tab", a) { "dan@$domain" in Ui.texts(a) }
    }
}
