/*
 * Base for API handlers: each subclass lists the routes it serves and publishes events through the
 * shared eventHandler.
 */
package com.lanvino.common.briaapi.handlers

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Route

abstract class HandlerBase(val eventHandler: EventHandler): DisposableComponent {
    abstract val routes: List<Route>
    override fun dispose() {
        super.dispose()
    }
}
