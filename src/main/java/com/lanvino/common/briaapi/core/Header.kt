package com.lanvino.common.briaapi.core

/**
 * The HTTP-like head of an API message. A request or event starts with "<METHOD> <route>", a
 * response with "HTTP/1.1 <code> <reason>"; then come "Name: value" lines (User-Agent,
 * Transaction-ID, Content-Type, Content-Length) and an empty line before the XML body.
 */
class Header(
    var method: Method? = null,
    var route: String? = null,
    var statusCode: StatusCode? = null,
    var userAgent: String? = null,
    var transactionId: String? = null
) {
    enum class Method { GET, POST, PUT, DELETE }

    enum class StatusCode(val code: Int, val reason: String) {
        OK_200(200, "OK"),
        BAD_REQUEST_400(400, "Bad Request"),
        BAD_REQUEST_401(401, "Unauthorized"),
        NOT_FOUND_404(404, "Not Found")
    }

    /** The head lines, without the blank line that ends them; [contentLength] is the body's size. */
    fun format(contentLength: Int): String {
        val lines = ArrayList<String>()
        val status = statusCode
        if (status != null) {
            lines.add("$PROTOCOL ${status.code} ${status.reason}")
        } else {
            lines.add("${method ?: Method.GET} ${route.orEmpty()}")
        }
        userAgent?.let { lines.add("$USER_AGENT: $it") }
        transactionId?.let { lines.add("$TRANSACTION_ID: $it") }
        if (contentLength > 0) {
            lines.add("$CONTENT_TYPE: application/xml")
            lines.add("$CONTENT_LENGTH: $contentLength")
        }
        return lines.joinToString("\n")
    }

    override fun toString(): String = format(0)

    object Parser {
        /**
         * Reads the head lines of a message. The first line gives the method and route (or the
         * status of a response); later "Name: value" lines are matched by name ignoring case.
         * Unknown names, unknown methods and malformed lines are skipped.
         */
        @JvmStatic
        fun parse(text: String): Header {
            val header = Header()
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val first = lines.firstOrNull() ?: return header
            val parts = first.split(Regex("\\s+"))
            if (parts[0].startsWith("HTTP/")) {
                val code = parts.getOrNull(1)?.toIntOrNull()
                header.statusCode = StatusCode.values().firstOrNull { it.code == code }
            } else {
                header.method = Method.values().firstOrNull { it.name.equals(parts[0], ignoreCase = true) }
                header.route = parts.getOrNull(1)
            }
            for (line in lines.drop(1)) {
                val colon = line.indexOf(':')
                if (colon <= 0) continue
                val name = line.substring(0, colon).trim()
                val value = line.substring(colon + 1).trim()
                when {
                    name.equals(USER_AGENT, ignoreCase = true) -> header.userAgent = value
                    name.equals(TRANSACTION_ID, ignoreCase = true) -> header.transactionId = value
                }
            }
            return header
        }
    }

    companion object {
        const val PROTOCOL = "HTTP/1.1"
        const val USER_AGENT = "User-Agent"
        const val TRANSACTION_ID = "Transaction-ID"
        const val CONTENT_TYPE = "Content-Type"
        const val CONTENT_LENGTH = "Content-Length"
    }
}
