/*
 * Checks SipAddressUtils string handling by example. The cases cover stripping a display name,
 * scheme, angle brackets and parameters, and taking or replacing the domain. They also cover
 * removing a port without cutting an IPv6 address, and comparing addresses written in different
 * forms.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SipAddressUtilsTest {
    @Test
    fun bareAddressDropsDisplayNameSchemeAndParameters() {
        // The quoted name, the brackets, the sips: scheme and the ;transport parameter go, but the
        // port stays.
        assertEquals("1001@pbx.example:5060", SipAddressUtils.unSipify("\"Front Desk\" <sips:1001@pbx.example:5060;transport=tls>"))
        assertEquals("1001", SipAddressUtils.removeDomain("sip:1001@pbx.example"))
        // With the second argument true, the port is dropped from the domain as well.
        assertEquals("pbx.example", SipAddressUtils.getDomain("sip:1001@pbx.example:5060", true))
        // With no @ there is no domain, and the result is empty.
        assertEquals("", SipAddressUtils.getDomain("1001"))
    }

    @Test
    fun portIsRemovedButIpv6HostsStayWhole() {
        assertEquals("alice@pbx.example", SipAddressUtils.removePort("alice@pbx.example:5070"))
        // A bracketed IPv6 host loses only the port after the bracket; an unbracketed one is
        // returned unchanged, its colons not read as a port.
        assertEquals("[2001:db8::1]", SipAddressUtils.removePort("[2001:db8::1]:5060"))
        assertEquals("2001:db8::1", SipAddressUtils.removePort("2001:db8::1"))
    }

    @Test
    fun addressReplacesTheUsersDomainAndSkipsAnEmptyOne() {
        assertEquals("1001@b.example", SipAddressUtils.getAddress("1001@a.example", "b.example"))
        // An empty domain leaves the user part as given.
        assertEquals("1001", SipAddressUtils.getAddress("1001", ""))
        // The third argument adds the sip: scheme.
        assertEquals("sip:1001@b.example", SipAddressUtils.getAddress("1001", "b.example", true))
    }

    @Test
    fun compareIgnoresFormAndMatchesABareNumberAtAnyDomain() {
        assertTrue(SipAddressUtils.compare("<sip:1001@PBX.example:5060>", "1001@pbx.example"))
        // A bare number matches the same user at any domain. When both sides have a domain, the
        // domains must agree unless the third argument is true.
        assertTrue(SipAddressUtils.compare("1001", "1001@pbx.example"))
        assertFalse(SipAddressUtils.compare("1001@a.example", "1001@b.example"))
        assertTrue(SipAddressUtils.compare("1001@a.example", "1001@b.example", true))
        // Even with domains ignored, the user parts must still match.
        assertFalse(SipAddressUtils.compare("1001@a.example", "1002@a.example", true))
    }
}
