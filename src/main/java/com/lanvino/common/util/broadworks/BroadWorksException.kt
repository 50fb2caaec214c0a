package com.lanvino.common.util.broadworks

/**
 * A failed exchange with the BroadWorks Xsi server: no connection, an error answer (its ErrorInfo
 * summary is the message) or a document that could not be read or written. Unchecked, because
 * account lookups that may fail with it are plain property reads.
 */
class BroadWorksException(message: String?) : RuntimeException(message)
