package com.lanvino.common.controller.im.chatroom

/**
 * Mentions that name no buddy but a group of the room's occupants. [atText] is what is typed and
 * sent.
 */
enum class WellKnowMention(val atText: String) {
    /** Every member of the room. */
    ALL("@all"),
    /** The occupants in the room right now. */
    HERE("@here")
}
