package com.lanvino.common.controller.collaboration.rx.exceptions

/** A conference (VCCS) account could not be created, set up, enabled or removed. */
class CollabAccountException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
