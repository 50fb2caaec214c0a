package com.lanvino.common.xmpp

/**
 * An XMPP address without its resource: "user@domain" (or a bare "domain"), in lower case, so
 * two spellings of one address compare equal.
 */
class BareJid private constructor(val rawValue: String) {

    override fun equals(other: Any?): Boolean = other is BareJid && other.rawValue == rawValue

    override fun hashCode(): Int = rawValue.hashCode()

    override fun toString(): String = rawValue

    companion object {
        /**
         * Parses [jid], dropping an "xmpp:" scheme and a "/resource". Null for a blank value, an
         * empty user or domain part, more than one "@" or any white space.
         */
        @JvmStatic
        fun from(jid: String?): BareJid? {
            if (jid == null) return null
            var value = jid.trim()
            if (value.startsWith("xmpp:", ignoreCase = true)) value = value.substring(5)
            val slash = value.indexOf('/')
            if (slash >= 0) value = value.substring(0, slash)
            if (value.isEmpty() || value.any { it.isWhitespace() }) return null
            val parts = value.split('@')
            if (parts.size > 2 || parts.any { it.isEmpty() }) return null
            return BareJid(value.lowercase())
        }
    }
}
