/*
 * Runs the call log screens against real calls placed through a second SipStackManager in the same
 * process, plus entries written straight into the call log repository. Helpers find shown views by
 * text, open and pick from a row's long-press menu, and deliver an intent to the running main
 * activity, with idle after most actions. One test walks the History tab's list, tabs, group
 * details, menu and search. menuWithACallUp reads the menu under branding features, and the last
 * test exchanges entries with a second remote-sync client.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.handler.SipRemoteSyncHandler
import com.counterpath.sdk.pb.Account
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings
import com.google.android.material.tabs.TabLayout
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.RecordingUtils
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast

/**
 * From the start: the call log after calls (list, filters, search, details, long-press
 * menu, recordings), the branded call logs the settings select and the remote-sync source.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class CallLogJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each round waits for queued registration-channel work, runs the main looper's pending tasks,
     * then sleeps 100 ms for background threads. Work started in one round can be finished by the
     * next, about 300 ms in all.
     */
    private fun idle() = repeat(3) {
        AbstractRegistrationChannel.awaitQueued()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }

    /**
     * TextView matches findViewsWithText by lower-cased containment, so "grace" also finds
     * "Grace". Of all matches, only the first one currently shown is returned.
     */
    private fun shown(activity: Activity, text: String): View? =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull { it.isShown }

    /**
     * Climbs from the shown text to the first ancestor with a click listener, the row card. The !!
     * fails if the text is not shown, and first() throws if no ancestor up to the root has a
     * listener.
     */
    private fun card(activity: Activity, name: String): View =
        generateSequence(shown(activity, name)!!) { it.parent as? View }.first { it.hasOnClickListeners() }

    /** Long-presses [name]'s row; the menu shows as a list dialog. */
    private fun longPress(activity: Activity, name: String): AlertDialog {
        // The list fills asynchronously, so the row is awaited before the long click.
        GraphTestKit.waitFor("$name listed") { shown(activity, name) != null }
        card(activity, name).performLongClick()
        idle()
        // The cast fails if the latest dialog is not an AlertDialog, as when the long press opened
        // no menu.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads each menu entry through the list adapter's items as strings, in display order.
     */
    private fun labels(menu: AlertDialog) = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }

    /** Picks [item] from [name]'s long-press menu. */
    private fun menu(activity: Activity, name: String, item: String) {
        val menu = longPress(activity, name)
        // The label list is repeated in the assertion message, so a missing item shows what the
        // menu offered.
        val index = labels(menu).indexOf(item)
        assertTrue("$item in ${labels(menu)}", index >= 0)
        // Clicks the entry at that index through the list's item click listener; no row view or
        // item id is needed.
        menu.listView.performItemClick(null, index, 0)
        idle()
    }

    /**
     * Tabs are matched by content description; first() throws if none matches.
     */
    private fun tab(activity: Activity, label: String): View =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()

    /**
     * Follows the lifecycle the platform uses when an intent reaches a running activity: pause,
     * onNewIntent, then resume.
     */
    private fun deliver(main: Activity, intent: Intent) {
        val instrumentation = ShadowInstrumentation.getInstrumentation()
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnNewIntent(main, intent)
        instrumentation.callActivityOnResume(main)
        idle()
    }

    /**
     * grace rings the app and gives up twice, the app calls henry, ivan's call was recorded and one
     * entry has a number that cannot be dialled; the History tab lists them, its filters, search,
     * details and long-press menu act on them.
     */
    @Test
    fun callLogListsTheCallsAndItsMenuCallsAndDeletes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val main = Launcher.launch()
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "logjob", domain)
        idle()
        val far = SipStackManager(app)
        val grace = far.createSipAccount("grace-acc", Account.AccountSettings().apply { username = "grace"; this.domain = domain })
        grace.enable()
        far.createSipAccount("henry-acc", Account.AccountSettings().apply { username = "henry"; this.domain = domain }).enable()
        idle()
        // Each round rings logjob from grace and ends the call before it is answered, giving two
        // missed calls for the grouping check.
        repeat(2) {
            val ringing = far.callManager.placeCall(grace, "sip:logjob@$domain")!!
            idle()
            far.callManager.end(ringing.callId)
            idle()
        }
        val phone = BriaGraph.phoneCtrl
        // The cast selects the call overload that takes an Account, and the null passes none.
        assertTrue(phone.call("henry", null as com.lanvino.common.controller.accounts.core.Account?, "Henry"))
        idle()
        // single() requires the call to henry to be the only one up.
        phone.callsApi.hangup(phone.callListCopy.single().callId)
        // entries as PhoneController writes them for a recorded call and for a number from elsewhere
        File(RecordingUtils.getRecordingFolder(app), "ivan-call.wav").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(16))
        for ((number, file) in listOf("ivan" to "ivan-call.wav", "ab{c}" to "")) {
            // Dated a minute ago and tagged with the settings' owner as provisioningUser.
            // blockingGet returns once the entry is stored.
            BriaGraph.callLogRepo.put(CallLogEntity(number = number, callType = CallType.INCOMING, recordFileName = file,
                date = System.currentTimeMillis() - 60_000, provisioningUser = BriaGraph.settings.owner)).blockingGet()
        }
        idle()

        tab(main, "History").performClick()
        idle()
        val tabs = main.findViewById<TabLayout>(R.id.calllog_list_screen_tabs)
        // History opens on the Missed tab. There grace's missed calls show and henry's outgoing
        // call does not.
        assertEquals("Missed", tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        assertEquals(listOf(true, false), listOf("grace", "henry").map { shown(main, it) != null })
        tabs.getTabAt(0)!!.select()
        idle()
        GraphTestKit.waitFor("all calls") { listOf("grace", "Henry", "ivan", "ab{c}").all { shown(main, it) != null } }
        // grace's two calls in a row make one group, whose details show the missed calls
        assertEquals(Launcher.visibleTexts(main).toString(), 1, Launcher.visibleTexts(main).count { it == "grace" })
        card(main, "grace").performClick()
        // Advances the main looper's clock two seconds, so tasks posted with a delay, such as an
        // expanding row, run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        assertTrue(Launcher.visibleTexts(main).toString(), shown(main, main.getString(R.string.comm_log_missed_call)) != null)
        // Clicking the card again collapses grace's group before ivan's row is checked.
        card(main, "grace").performClick()
        idle()

        // ivan's row marks the recording; its details show the recording with its buttons
        val ivan = card(main, "ivan")
        assertTrue(ivan.findViewById<View>(R.id.calllog_list_item_group_record_indicator).isShown)
        ivan.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idle()
        assertTrue(Launcher.visibleTexts(main).toString(), shown(main, "ivan-call.wav") != null)
        assertTrue(main.findViewById<View>(R.id.calllog_list_item_content_record_play_button).isShown)
        // closed again, and the list scrolled back to its top
        card(main, "ivan").performClick()
        // Scrolling back to the top keeps the rows the later menus look for within the shown part
        // of the list.
        main.findViewById<RecyclerView>(R.id.calllog_list_screen_recycler_view).scrollToPosition(0)
        idle()

        // the long-press menu: Call dials the entry; with that call up, Transfer hands henry on to grace
        menu(main, "Henry", "Call")
        // The menu's Call placed a call in the app whose remote user is henry.
        assertEquals("henry", phone.callListCopy.single().remoteUser)
        // The far stack answers henry's incoming call, so a connected call is up when grace's
        // Transfer call is picked.
        far.callManager.answer(far.callManager.calls.single { it.state == CallData.ECallState.INCOMING }.callId)
        idle()
        menu(main, "grace", "Transfer call")
        GraphTestKit.waitFor("transfer") { phone.callCount == 0 }
        // After the transfer the app holds no call, and the far stack has a new incoming call from
        // remote user henry, handed on to grace.
        assertEquals("henry", far.callManager.calls.single { it.state == CallData.ECallState.INCOMING }.remoteUser)
        // Ends every far call so later steps start with none up.
        far.callManager.calls.forEach { far.callManager.end(it.callId) }
        idle()
        // a number that cannot be dialled is refused
        menu(main, "ab{c}", "Call")
        assertEquals(0, phone.callCount)
        assertEquals(main.getString(R.string.tDialNumberIncorrect1), ShadowToast.getTextOfLatestToast())

        // search, as the call-history action opens it, then typed into
        deliver(main, Intent("com.lanvino.voip.action.SHOW_CALL_HISTORY").setPackage(app.packageName)
            .putExtra("CALL_HISTORY_FILTER_TYPE", "all").putExtra("CALL_HISTORY_TEXT_QUERY", "gra"))
        GraphTestKit.waitFor("search gra") { shown(main, "grace") != null && shown(main, "Henry") == null }
        // The search view's only EditText child; single() fails if there are none or several.
        val field = (main.findViewById<ViewGroup>(R.id.search_view)).children.filterIsInstance<EditText>().single()
        assertTrue(field.isShown)
        field.setText("Hen")
        GraphTestKit.waitFor("search Hen") { shown(main, "grace") == null && shown(main, "Henry") != null }
        field.setText("nobody")
        // A query matching nothing shows the no-results text instead of rows.
        GraphTestKit.waitFor("no match") { shown(main, "Henry") == null && shown(main, main.getString(R.string.tNoResults)) != null }
        field.setText("")
        GraphTestKit.waitFor("search cleared") { shown(main, "grace") != null && shown(main, "Henry") != null }

        // Delete removes the group from the list and the log
        menu(main, "Henry", "Delete")
        GraphTestKit.waitFor("delete") { shown(main, "Henry") == null }
        // Reads the log's current contents once and checks no entry for henry is left.
        assertTrue(BriaGraph.callLogRepo.getAll().blockingFirst().none { it.number == "henry" })
        assertTrue(shown(main, "grace") != null)
        // Destroys the far stack and its accounts.
        far.destroy()
    }

    /** The long-press menu of an entry, with a call up, in the call log that [features] select. */
    private fun menuWithACallUp(vararg features: ESetting): List<String> {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        features.forEach { BriaGraph.settings.set(it, true) }
        val main = Launcher.launch()
        // A SIP account from the generic template, enabled, with GenbandAccDisableCallTransfer
        // set. The flag is the same under every feature set, so only the brand decides whether it
        // matters.
        val me = BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "brandjob"); set(EAccountSetting.Domain, GraphTestKit.freshDomain()); set(EAccountSetting.Enabled, true)
            set(EAccountSetting.GenbandAccDisableCallTransfer, true)
        }).account!!
        // Made primary so the entry and the call to liam both belong to this account.
        BriaGraph.accounts.setPrimaryAccount(me)
        // kate's entry is tied to the account through accountId and dated now.
        BriaGraph.callLogRepo.put(CallLogEntity(number = "kate", callType = CallType.OUTGOING, accountId = me.id,
            date = System.currentTimeMillis(), provisioningUser = BriaGraph.settings.owner)).blockingGet()
        idle()
        // The menu is read while this call to liam is up.
        assertTrue(BriaGraph.phoneCtrl.call("liam", me, "Liam"))
        idle()
        tab(main, "History").performClick()
        GraphTestKit.waitFor("list") { shown(main, "kate") != null }
        // Keeps the menu's labels, dismisses the dialog, then hangs up every call before returning
        // the labels.
        return longPress(main, "kate").let { menu -> labels(menu).also { menu.dismiss() } }.also {
            BriaGraph.phoneCtrl.callListCopy.forEach { BriaGraph.phoneCtrl.callsApi.hangup(it.callId) }
            idle()
        }
    }

    /** BroadWorks' call log needs BroadWorks bought: without a purchase the plain one, with contacts and transfer, stays. */
    @Test
    fun broadWorksCallLogWaitsForThePurchase() {
        // BroadWorks is enabled but FeatureAutoBuyBW is not set, so the menu checked is that of
        // the plain call log.
        val menu = menuWithACallUp(ESetting.FeatureBroadWorks, ESetting.BroadWorksEnabled)
        assertTrue(menu.toString(), menu.containsAll(listOf("Add to contacts", "Transfer call")))
    }

    /** Genband's call log hides Transfer where the account disables it. */
    @Test
    fun genbandCallLogHidesTransferWhereTheAccountDisablesIt() {
        val menu = menuWithACallUp(ESetting.FeatureGenband)
        // Call must stay in the menu while Transfer call is gone.
        assertTrue(menu.toString(), menu.contains("Call") && !menu.contains("Transfer call"))
    }

    /**
     * With call-history sync on (its server a setting pointed at this machine), a call the user's
     * other device logged shows in the History tab, and a call made here reaches the other device.
     */
    @Test
    fun remoteSyncSharesTheCallLogWithTheUsersOtherDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val main = Launcher.launch()
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "syncjob", domain)
        idle()
        // The fresh domain in the path keeps each run's history separate on the loopback server at
        // port 8989.
        val url = "ws://127.0.0.1:8989/history/$domain"
        BriaGraph.settings.set(ESetting.CallHistoryStrettoSyncUrl, url)
        BriaGraph.settings.set(ESetting.FeatureRemoteSync, true)
        // The URL, the remote-sync feature and the call-history sync switch are all set before the
        // app is idled.
        BriaGraph.settings.set(ESetting.UseCallHistoryStrettoSync, true)
        idle()

        // A second remote-sync client in the same process plays the user's other device on the
        // same URL.
        val otherApi = SipRemoteSyncApi.get(SipPhoneAndroid(app))!!
        val reached = ArrayList<Remotesync.RemoteSyncItem>()
        // A dynamic proxy implements the handler. Only onNotificationUpdate acts, adding the items
        // of the event passed as its second argument to reached; every method returns null.
        otherApi.addHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SipRemoteSyncHandler::class.java)) { _, method, args ->
            if (method.name == "onNotificationUpdate") reached += (args[1] as Remotesync.RemoteSyncEvents.NotificationUpdateEvent).itemsList
            null
        } as SipRemoteSyncHandler)
        val other = otherApi.create().apply {
            configure(WebSocketSettings().apply { webSocketURL = url }, Remotesync.ClientDeviceInfo())
            connect()
        }
        // An item from the other device: a call from olga to syncjob, dated a minute ago, with its
        // own unique and conversation IDs.
        other.syncItems(listOf(Remotesync.RemoteSyncItem().apply {
            itemType = 1; account = "sip:syncjob@$domain"; from = "sip:olga@$domain"; to = account
            state = 3; content = "0"; clientID = "1"; uniqueID = "olga-$domain"; conversationID = "other-device"
            clientTimestamp = System.currentTimeMillis() - 60_000; itemRead = false
        }))
        idle()
        tab(main, "History").performClick()
        GraphTestKit.waitFor("olga from the other device") { shown(main, "olga") != null }
        // Tab 0 shows all calls, so the outgoing call to pete can be listed.
        main.findViewById<TabLayout>(R.id.calllog_list_screen_tabs).getTabAt(0)!!.select()

        val phone = BriaGraph.phoneCtrl
        assertTrue(phone.call("pete", null as com.lanvino.common.controller.accounts.core.Account?, "Pete"))
        idle()
        phone.callsApi.hangup(phone.callListCopy.single().callId)
        // The app's call to pete must reach the other client as an item whose to address starts
        // with sip:pete.
        GraphTestKit.waitFor("pete on the other device") { reached.any { it.to.startsWith("sip:pete") } }
        GraphTestKit.waitFor("pete listed") { shown(main, "Pete") != null }
        // Disconnects the other client once both directions are checked.
        other.disconnect()
    }
}
