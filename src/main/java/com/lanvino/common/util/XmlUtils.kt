package com.lanvino.common.util

import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

object XmlUtils {

    /**
     * Parses XML text (for example a request body received by the local web API) into a DOM
     * document. Such text comes from outside, so a document type declaration is refused and no
     * external entity or schema is ever fetched. Malformed text throws the parser's SAXException.
     */
    @JvmStatic
    fun createXmlDocument(xml: String): Document {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        factory.isExpandEntityReferences = false
        factory.isXIncludeAware = false
        trySetFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true)
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false)
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false)
        trySetFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true)
        val builder = factory.newDocumentBuilder()
        // Parsers that ignore the features above still get no DTD or entity from anywhere.
        builder.setEntityResolver { _, _ -> throw org.xml.sax.SAXException("DOCTYPE is not allowed") }
        return builder.parse(InputSource(StringReader(xml)))
    }

    private fun trySetFeature(factory: DocumentBuilderFactory, feature: String, value: Boolean) {
        try {
            factory.setFeature(feature, value)
        } catch (e: Exception) {
            // Not every parser knows every feature; the entity resolver still blocks outside data.
            Log.d("XmlUtils", "XML parser feature not supported: $feature")
        }
    }
}
