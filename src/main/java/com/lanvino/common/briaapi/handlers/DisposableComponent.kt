package com.lanvino.common.briaapi.handlers

/** A part of the API server holding observers or subscriptions that must be let go on stop. */
interface DisposableComponent {
    fun dispose() {}
}
