package com.lanvino.common.controller.im

data class Server(val address: String) {

    companion object {
        fun tryCreateFromString(s: String?): Server? {
            // Null or blank input yields no server rather than an empty address.
            if (s == null || s.isBlank())
                return null
            val withoutSpaces = s.trim()
            val numberOfColons = withoutSpaces.fold(0) { acc, c -> if (c == ':') acc + 1 else acc }
            val cleaned = when {
                // two or more colons: treated as IPv6 ("::1", "[::1]:5222"); a bracketed address
                // keeps everything up to and including "]", anything else is kept as is
                numberOfColons >= 2 -> {
                    val indexOfClosingBrace = withoutSpaces.indexOf(']')
                    if (withoutSpaces.first() == '[' && indexOfClosingBrace >= 0)
                        withoutSpaces.substring(0, indexOfClosingBrace + 1)
                    else
                        withoutSpaces
                }
                // One colon is read as host:port and the port is dropped, e.g. "Example.com:5222"
                // gives "example.com".
                numberOfColons == 1 -> withoutSpaces.split(':').first()
                else -> withoutSpaces
            }.toLowerCase()
            // The address is lowercased first, so data-class equality ignores case.
            return Server(cleaned)
        }
    }
}
