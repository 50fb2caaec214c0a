package com.lanvino.common.briaapi.core

/** A client's request: its head and, when it has one, its XML body (without the declaration). */
class Request(val header: Header, val body: Body? = null) {
    class Body(val xml: String)
}
