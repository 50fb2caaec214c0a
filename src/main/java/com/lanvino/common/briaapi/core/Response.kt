package com.lanvino.common.briaapi.core

/** The answer to a request; [Body] holds a simple-xml annotated object. */
class Response(val header: Header, val body: Body? = null) {
    class Body(val content: Any)

    fun format(): String = formatMessage(header, body?.content)
}
