package com.lanvino.common.controller.im

/** Told by ChatApi when a message could not be delivered. */
interface IChatApiObserver {
    fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long)
}
