package com.lanvino.common.controller.collaboration.rx.exceptions

/** A request about a conference went wrong on this side (no such conference, no answer in time). */
class CollabConferenceException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
