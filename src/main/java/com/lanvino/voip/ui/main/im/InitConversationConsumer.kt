/*
 * Reacts to whether a conversation could be set up from a bundle, either preparing the screen or
 * leaving it. On true it starts a contact lookup for SMS conversations or subscribes to state
 * events of this chat room. It then hands the chat data to the data provider, restores draft text,
 * and acts on the INPUT_TEXT, FILES_TO_SEND and KEY_FILE_MESSAGE_ID keys, the first two being
 * those ForwardSelectedMessagesTo writes. On false it logs and calls cleanAndGoUp.
 */
package com.lanvino.voip.ui.main.im

import android.annotation.SuppressLint
import android.os.Bundle
import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

@SuppressLint("CheckResult")
internal class InitConversationConsumer(private val presenter: ConvPresenter,
                                       private val bundle: Bundle) : Consumer<Boolean> {

    override fun accept(shouldInitConversation: Boolean) {
        if (shouldInitConversation) {
            if (presenter.conversationData.isSmsType) {
                val remoteAddress: String = presenter.conversationData.remoteAddress

                // An empty remote address skips the lookup.
                if (remoteAddress.isNotEmpty()) presenter.findContactByNumberAsync(remoteAddress)
            } else if (presenter.conversationData.isChatRoom) {
                // Each event's key is compared with a Jid parsed from chatRoomKey, so only this
                // room's events arrive. The subscription joins presenter.disposables and is
                // disposed with them.
                presenter.chatApi.chatRoomApi.onChatRoomStateObservable
                    .filter { it.key == Jid.fromString(presenter.conversationData.chatRoomKey) }
                    .subscribe(initConversationChatRoomConsumer(this)) {
                        CrashInDebug.with(presenter.TAG, it)
                    }
                    .addTo(presenter.disposables)
            }

            Log.d(presenter.TAG, "Init Conversation")
            presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
            presenter.isActiveConversationPublished = false
            presenter.dataProvider.setChatData(presenter.conversationData.getChatId(), presenter.conversationData)
            presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
            // The draft falls back to an empty string when the key is absent.
            presenter.prepareInputText(bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", ""))
            if (bundle.containsKey("INPUT_TEXT")) {
                // A key that is present but holds null is only logged, and nothing is sent.
                val message = bundle.getString("INPUT_TEXT")
                Log.d(presenter.TAG, "Trying to send message")
                if (message != null) {
                    presenter.sendMessage(message)
                } else {
                    Log.d(presenter.TAG, "Message retrieved from bundle is null. Sending message failed.")
                }
            }
            if (bundle.containsKey("FILES_TO_SEND")) {
                // sendFiles runs only when the stored array is non-null.
                bundle.getStringArray("FILES_TO_SEND")?.also { presenter.sendFiles(it) }
            }
            if (bundle.containsKey("KEY_FILE_MESSAGE_ID")) {
                val messageId: Long = bundle.getLong("KEY_FILE_MESSAGE_ID")
                // An id with no stored message is ignored and no file acceptance starts.
                presenter.imData.getMessageById(messageId)?.also {
                    presenter.acceptIncomingFileClicked(MessageListItemData(it))
                }
            }
        } else {
            Log.w(presenter.TAG, "Parsing of bundle failed.")
            // A false value means the bundle could not be parsed, so the screen is cleaned up and
            // left.
            presenter.cleanAndGoUp()
        }
    }

    /**
     * Room state changes (joining, joined, synced) can change whether messages may be sent, so
     * each one refreshes the conversation's sending state.
     */
    private fun initConversationChatRoomConsumer(consumer: InitConversationConsumer): Consumer<ChatRoomStateEvent> =
            Consumer { event ->
                Log.d(consumer.presenter.TAG, "Room ${event.key} is now ${event.state}")
                consumer.presenter.firePresenterEvent(ConvPresenter.Events.CHAT_STATE_CHANGED)
            }

}
