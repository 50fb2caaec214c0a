/*
 * Builds a PttService from settings, rx settings, push-to-talk, accounts, XMPP buddies and the SIP
 * stack manager observable. It registers PttServiceDestroyer as the service's teardown.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object PttServiceProvider : () -> PttService {

    override fun invoke(): PttService {
        // As in PttConversationsProvider, the name formatter is read once via blockingFirst, which
        // blocks the caller until the first value arrives.
        return BriaGraph.registerForShutdown(
            PttService(
                BriaGraph.settings,
                BriaGraph.rxSettings,
                BriaGraph.rxSettingsOwner,
                BriaGraph.pushToTalk,
                BriaGraph.pttDebug,
                BriaGraph.systemServices,
                SipStackManagerInstanceObservable.getObservable(),
                BriaGraph.accountsRx,
                BriaGraph.xmppBuddies,
                BriaGraph.xmppBuddyNameFormatter.blockingFirst()
            ),
            PttServiceDestroyer
        )
    }
}
