/*
 * Checks BareJid.from. It drops an xmpp: scheme and a /resource, trims the address and folds it to
 * lower case, and accepts a domain without a user. It returns null for null, blank or malformed
 * input.
 */
package com.lanvino.common.xmpp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BareJidTest {

    @Test
    fun resourceAndSchemeAreDroppedAndCaseIsFolded() {
        assertEquals("bob@example.com", BareJid.from("xmpp:Bob@Example.com/phone")!!.rawValue)
        assertEquals(BareJid.from("bob@example.com"), BareJid.from(" BOB@example.COM "))
        assertEquals("conference.example.com", BareJid.from("conference.example.com")!!.rawValue)
    }

    @Test
    fun malformedAddressesAreRefused() {
        listOf(null, "", "   ", "@example.com", "bob@", "a@b@c", "bob smith@example.com", "/phone").forEach {
            // The input itself is the assertion message, naming the case that failed.
            assertNull(it, BareJid.from(it))
        }
    }
}
