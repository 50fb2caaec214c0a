package com.lanvino.common.controller.im.chatroom

/** Rules for where a mention ("@name") may start and end in message text. */
object MentionsFinder {

    /** Punctuation that ends a word as white space does. '@' and name characters are not in it. */
    private const val PUNCTUATION = ",.;:!?()[]{}\"'"

    /**
     * True for the characters that separate a mention from the text around it: white space and
     * [PUNCTUATION]. A mention starts at an '@' that begins the text or follows such a character,
     * so "mail@host" holds none, and typing one of them after a name completes the mention.
     */
    @JvmStatic
    fun isMentionDelimiter(c: Char): Boolean = c.isWhitespace() || PUNCTUATION.indexOf(c) >= 0
}
