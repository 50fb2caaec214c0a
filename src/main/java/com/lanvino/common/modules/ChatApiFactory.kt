/*
 * Builds a ChatApi from BriaGraph's shared objects plus two function objects, ChatApiStringLookup
 * and ChatApiTransportType, and registers it with ChatApiDestroyer.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ChatApi

object ChatApiFactory : () -> ChatApi {
    /**
     * Both lookups are stateless objects that call into BriaGraph only when ChatApi invokes them,
     * not while the ChatApi is being constructed.
     */
    override fun invoke(): ChatApi = BriaGraph.registerForShutdown(
        ChatApi(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.imExecutorService,
            BriaGraph.imData,
            BriaGraph.groupChat,
            ChatApiStringLookup,
            BriaGraph.networkModule,
            ChatApiTransportType,
            BriaGraph.isComposingSource
        ),
        ChatApiDestroyer
    )
}
