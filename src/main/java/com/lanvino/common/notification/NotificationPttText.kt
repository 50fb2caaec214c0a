package com.lanvino.common.notification

import com.lanvino.common.pushtotalk.PttConversations.PttSession

/**
 * The text of the push-to-talk notification: the channel of a channel session, the other party
 * (display name, else user name) of a one-to-one session, nothing without a session.
 */
fun getContentText(session: PttSession): String = when (session) {
    PttSession.None -> ""
    is PttSession.Some -> when (val kind = session.sessionKind) {
        is PttSession.Some.SessionKind.Channel -> kind.channelId
        is PttSession.Some.SessionKind.OneToOne ->
            kind.identity.displayName.ifBlank { kind.identity.username }
    }
}
