package com.lanvino.common.briaapi.core

import org.simpleframework.xml.core.Persister
import java.io.StringWriter

/**
 * Writes a message: the head, an empty line, then the XML declaration on a line of its own (the
 * server finds the body by that line) followed by the object serialized with simple-xml.
 */
internal fun formatMessage(header: Header, payload: Any?): String {
    if (payload == null) return header.format(0) + "\n\n"
    val writer = StringWriter()
    Persister().write(payload, writer)
    val xml = XML_DECLARATION + "\n" + writer.toString()
    return header.format(xml.toByteArray(Charsets.UTF_8).size) + "\n\n" + xml
}

internal const val XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
