/*
 * Assembles PttConversations from many graph services, a string lookup that wraps the graph, and
 * the SIP stack manager observable. The result is returned directly and not registered for
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object PttConversationsProvider : () -> PttConversations {

    override fun invoke(): PttConversations {
        // The buddy name formatter is taken once through blockingFirst, which waits on the calling
        // thread for the observable's first emission. This instance keeps that one formatter and
        // never sees later emissions.
        return PttConversations(
            BriaGraph.application,
            PttConversationsStringGetter(BriaGraph),
            BriaGraph.pushToTalk,
            SipStackManagerInstanceObservable.getObservable(),
            BriaGraph.pttService,
            BriaGraph.settings,
            BriaGraph.toaster,
            BriaGraph.phoneCtrl,
            BriaGraph.accounts,
            BriaGraph.pttCallLog,
            BriaGraph.systemServices,
            BriaGraph.pttChannels,
            BriaGraph.pttMute,
            BriaGraph.pttAudioDevice,
            BriaGraph.permissionChecker,
            BriaGraph.backgroundOrForegroundObservable,
            BriaGraph.xmppBuddies,
            BriaGraph.xmppBuddyNameFormatter.blockingFirst(),
            BriaGraph.notificationPtt
        )
    }
}
