package com.lanvino.common.briaapi.core

/** An unsolicited message to every client, such as "POST /statusChange" with an <event>. */
class ApiEvent(val header: Header, val body: Body? = null) {
    class Body(val content: Any)

    fun format(): String = formatMessage(header, body?.content)
}
