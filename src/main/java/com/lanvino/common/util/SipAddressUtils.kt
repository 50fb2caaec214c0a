package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.settings.EAccountSetting
import java.util.Locale

/**
 * Reading and building SIP addresses ("user@domain", "sip:user@domain:5060;transport=tcp",
 * "Name <sip:user@domain>"). All functions take null as "" and never return null.
 */
object SipAddressUtils {
    private val SCHEME = Regex("^sips?:", RegexOption.IGNORE_CASE)
    private val PORT = Regex(":\\d*$")

    /**
     * The bare "user@domain[:port]" of an address: the part inside angle brackets if there are
     * any, without the "sip:"/"sips:" scheme, URI parameters (";...") and headers ("?...").
     */
    @JvmStatic
    fun unSipify(address: String?): String {
        var result = address.orEmpty().trim()
        val open = result.indexOf('<')
        if (open >= 0) {
            val close = result.indexOf('>', open + 1)
            result = if (close > open) result.substring(open + 1, close) else result.substring(open + 1)
        }
        result = result.trim().replace(SCHEME, "")
        val end = result.indexOfFirst { it == ';' || it == '?' }
        return if (end >= 0) result.substring(0, end) else result
    }

    /** The address as a SIP URI: "sip:" is put in front unless it has a sip: or sips: scheme. */
    @JvmStatic
    fun sipify(address: String?): String {
        val trimmed = address.orEmpty().trim()
        return if (SCHEME.containsMatchIn(trimmed)) trimmed else "sip:$trimmed"
    }

    /** The part before '@' of the bare address; the whole bare address when it has no '@'. */
    @JvmStatic
    fun removeDomain(address: String?): String {
        val bare = unSipify(address)
        val at = bare.indexOf('@')
        return if (at >= 0) bare.substring(0, at) else bare
    }

    /** The user of an address, as [removeDomain]. */
    @JvmStatic
    fun getUser(address: String?): String = removeDomain(address)

    /** The part after '@' of the bare address, "" when there is none. */
    @JvmStatic
    @JvmOverloads
    fun getDomain(address: String?, omitPort: Boolean = false): String {
        val bare = unSipify(address)
        val at = bare.indexOf('@')
        if (at < 0) return ""
        val domain = bare.substring(at + 1)
        return if (omitPort) removePort(domain) else domain
    }

    /**
     * [domainOrAddress] without a trailing ":port". A bracketed IPv6 host keeps its brackets
     * ("[::1]:5060" gives "[::1]"); a bare IPv6 host (more than one ':') is left as it is.
     */
    @JvmStatic
    fun removePort(domainOrAddress: String?): String {
        val text = domainOrAddress.orEmpty().trim()
        val hostStart = text.lastIndexOf('@') + 1
        val host = text.substring(hostStart)
        val strippedHost = when {
            host.startsWith("[") -> host.substringBefore(']', host) + (if (host.contains(']')) "]" else "")
            host.count { it == ':' } == 1 -> host.replace(PORT, "")
            else -> host
        }
        return text.substring(0, hostStart) + strippedHost
    }

    /**
     * "user@domain" from a user (whose own domain, if any, is replaced) and a domain; just the user
     * when [domain] is empty. With [sipify] the result gets the "sip:" scheme.
     */
    /** The account's own address, "user@domain". */
    @JvmStatic
    fun getAddress(account: Account): String =
        getAddress(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain))

    @JvmStatic
    @JvmOverloads
    fun getAddress(user: String?, domain: String?, sipify: Boolean = false): String {
        val name = removeDomain(user)
        val host = domain.orEmpty().trim()
        val address = if (host.isEmpty()) name else "$name@$host"
        return if (sipify) sipify(address) else address
    }

    /**
     * Whether two addresses name the same party. Scheme, display name, parameters and ports do not
     * count, nor does the case of the domain. The users are compared alone when [userOnly] is set
     * or when either address has no domain (a bare number matches that number at any domain).
     */
    @JvmStatic
    @JvmOverloads
    fun compare(first: String?, second: String?, userOnly: Boolean = false): Boolean {
        if (removeDomain(first) != removeDomain(second)) return false
        val firstDomain = getDomain(first, true)
        val secondDomain = getDomain(second, true)
        if (userOnly || firstDomain.isEmpty() || secondDomain.isEmpty()) return true
        return firstDomain.lowercase(Locale.ROOT) == secondDomain.lowercase(Locale.ROOT)
    }
}
