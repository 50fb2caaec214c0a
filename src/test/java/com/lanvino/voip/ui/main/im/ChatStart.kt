package com.lanvino.voip.ui.main.im

import android.app.Activity
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui

/** The start the chat job tests share. */
object ChatStart {
    /**
     * Launches and opens the messages tab, then adds ann's XMPP account on [domain] and bob, a far
     * end on the SDK stand-in's server, as her buddy; gives the activity and bob.
     */
    fun onTheMessagesTab(domain: String): Pair<Activity, XmppAccount> {
        val activity = Launcher.launch()
        Ui.described(activity, activity.getString(R.string.tMainTabChat)).performClick()
        val ann = GraphTestKit.account(EAccountType.Xmpp, "ann", domain)
        val bob = GraphTestKit.farXmpp("bob", domain)
        GraphTestKit.waitFor("ann registered") { ann.state == ERegistrationState.Registered }
        // Bob asks to be ann's buddy and she accepts.
        XmppApiRoster.get(bob).createRoster().addRosterItem("ann@$domain", "Ann")
        GraphTestKit.waitFor("buddy request") { BriaGraph.xmppBuddies.subscriptionRequests.isNotEmpty() }
        BriaGraph.xmppBuddies.acceptSubscriptionRequest(BriaGraph.xmppBuddies.subscriptionRequests.single())
        GraphTestKit.waitFor("buddy") { BriaGraph.xmppBuddies.allBuddies.isNotEmpty() }
        return activity to bob
    }
}
