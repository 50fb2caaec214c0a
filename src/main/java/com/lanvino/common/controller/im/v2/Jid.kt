package com.lanvino.common.controller.im.v2

import java.util.Locale

/**
 * An XMPP address, "[user@]domain[/resource]". The user and domain parts compare without case
 * (they are stored lower-cased), the resource keeps its case. Strings that are no address give
 * [InvalidJid], never null, so a Jid can stand as a key in entities and maps.
 */
open class Jid protected constructor(
    /** The address as parsed: lower-cased user and domain, resource as given. */
    val rawValue: String
) {
    /** "user@domain" without the resource. */
    val userAtDomain: String
        get() = rawValue.substringBefore('/')

    /** The resource after '/', or "" when there is none. */
    val resource: String
        get() = rawValue.substringAfter('/', "")

    /** The whole address, resource included; the form stored in databases. */
    val fullJid: String
        get() = rawValue

    override fun equals(other: Any?): Boolean = other is Jid && other.rawValue == rawValue

    override fun hashCode(): Int = rawValue.hashCode()

    override fun toString(): String = rawValue

    companion object {
        /**
         * Parses [value]: blanks around it are dropped; it is invalid when empty, when it holds
         * white space, when the user part before '@' or the domain is empty, or when a '/' is
         * not followed by a resource.
         */
        @JvmStatic
        fun fromString(value: String?): Jid {
            val text = value?.trim() ?: return InvalidJid
            if (text.isEmpty() || text.any { it.isWhitespace() }) {
                return InvalidJid
            }
            val slash = text.indexOf('/')
            val bare = if (slash < 0) text else text.substring(0, slash)
            val resource = if (slash < 0) null else text.substring(slash + 1)
            if (resource != null && resource.isEmpty()) {
                return InvalidJid
            }
            val at = bare.indexOf('@')
            val user = if (at < 0) null else bare.substring(0, at)
            val domain = if (at < 0) bare else bare.substring(at + 1)
            if (user != null && user.isEmpty() || domain.isEmpty() || domain.contains('@')) {
                return InvalidJid
            }
            val normalized = StringBuilder()
            if (user != null) {
                normalized.append(user.lowercase(Locale.ROOT)).append('@')
            }
            normalized.append(domain.lowercase(Locale.ROOT))
            if (resource != null) {
                normalized.append('/').append(resource)
            }
            return Jid(normalized.toString())
        }
    }
}

/**
 * The address of something that has none yet or could not be parsed, e.g. a room not stored yet.
 */
object InvalidJid : Jid("")
