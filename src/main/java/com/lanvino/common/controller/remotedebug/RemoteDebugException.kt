package com.lanvino.common.controller.remotedebug

/** A remote debug command that could not be carried out. */
class RemoteDebugException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
