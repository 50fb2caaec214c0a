/*
 * Checks Jid parsing: surrounding spaces are trimmed, user and domain are lower-cased while the
 * resource keeps its case, and text that is no address gives InvalidJid.
 */
package com.lanvino.common.controller.im.v2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class JidTest {
    @Test
    fun userAndDomainLoseTheirCaseButTheResourceKeepsIt() {
        // Equality follows the normalized form, so this Jid equals one parsed from the lower-case
        // text.
        val jid = Jid.fromString(" Alice@Example.COM/Phone ")
        assertEquals("alice@example.com/Phone", jid.fullJid)
        assertEquals("alice@example.com", jid.userAtDomain)
        assertEquals(Jid.fromString("alice@example.com/Phone"), jid)
    }

    @Test
    fun textThatIsNoAddressGivesInvalidJid() {
        // assertSame shows that every invalid input gives the one shared InvalidJid object.
        listOf(null, "", "  ", "@host", "user@", "a b@host", "user@host/", "a@b@c").forEach {
            assertSame("for '$it'", InvalidJid, Jid.fromString(it))
        }
    }
}
