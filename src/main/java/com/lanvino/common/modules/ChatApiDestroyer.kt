/*
 * Destroy callback that ChatApiFactory registers with each ChatApi; it calls destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ChatApi

object ChatApiDestroyer : (ChatApi) -> Unit {
    override fun invoke(chatApi: ChatApi) = chatApi.destroy()
}
