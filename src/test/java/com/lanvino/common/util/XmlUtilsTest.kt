/*
 * Checks that XmlUtils.createXmlDocument parses a plain body into a DOM document. It must throw on
 * a body that declares a DOCTYPE, so an entity it defines is never resolved.
 */
package com.lanvino.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmlUtilsTest {

    @Test
    fun parsesAStatusRequestBody() {
        val doc = XmlUtils.createXmlDocument("<?xml version=\"1.0\"?><status><type>phone</type></status>")
        assertEquals("phone", doc.getElementsByTagName("type").item(0).textContent)
    }

    @Test
    fun refusesDocumentTypesSoNoEntityIsExpanded() {
        // The DOCTYPE declares an external entity that the body then uses.
        val body = "<?xml version=\"1.0\"?><!DOCTYPE s [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><status><type>&x;</type></status>"
        // Any exception from parsing counts as the refusal; a document returned sets failed to
        // false.
        val failed = try {
            XmlUtils.createXmlDocument(body)
            false
        } catch (e: Exception) {
            true
        }
        assertTrue(failed)
    }
}
