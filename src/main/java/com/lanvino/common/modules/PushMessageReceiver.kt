package com.lanvino.common.modules

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The push receiver the manifest declares: the push service's client starts it with each push
 * message, whose data it hands to [PushMessageDispatcher] (the chat API takes its messages there).
 */
class PushMessageReceiver : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        PushMessageDispatcher.dispatch(Bundle().apply { message.data.forEach { (key, value) -> putString(key, value) } })
    }
}
