package com.lanvino.common.briaapi.core

/** A route name (such as "/status/phone") and the function answering requests sent to it. */
class Route(val name: String, private val handler: (Request) -> Response) {
    fun handle(request: Request): Response = handler(request)

    override fun toString(): String = "Route($name)"
}
