/*
 * Forwards the presenter's selected messages and forwardable file transfers to a set of buddies
 * when run as a Runnable. It checks the buddy list through the presenter, then builds a Bundle
 * with buddy ids, files, text and conversation type and fires FORWARD_MESSAGES. With more than one
 * buddy it first creates a group chat through the chat room API and fires a separate bundle
 * carrying the room id. With one buddy it picks the conversation type from that buddy's account
 * type. Results reach the UI only through presenter events and toasts.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.StartNewGroupChatResult
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

private class ForwardSelectedMessagesTo(
                                   private val presenter: ConvPresenter,
                                   private val buddyList: Collection<Buddy>) : Runnable {
    override fun run() {
        // An invalid buddy list ends the forward with a toast, and no bundle is built.
        if (!presenter.isBuddyListValid(buddyList)) {
            presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST,
                    R.string.tUnableToCreateSessionForBuddies)
        } else {
            val selectedFileTransferMessages = presenter.dataProvider.selectedFileTransferMessages
            // Only transfers flagged valid for forwarding are kept, and a null path becomes an
            // empty string, so each kept transfer yields one entry.
            val files: List<String> = selectedFileTransferMessages
                    .filter { it -> it.isTransferValidForForwarding }
                    .map { it -> it.filePath ?: "" }

            var tempMessage = presenter.dataProvider.selectedMessagesAsString.text
            val bundle = Bundle()
            // putStringArrayList needs an ArrayList, so the mapped identifiers are copied into
            // one.
            ArrayList<String>().also { list ->
                list.addAll(buddyList.map { it.uniqueIdentifier })
                bundle.putStringArrayList("BUDDY_IDS", list)
            }
            // FILES_TO_SEND is written only when a file remains, and the receiver tests for the
            // key's presence.
            if (files.isNotEmpty()) {
                bundle.putStringArray("FILES_TO_SEND", files.toTypedArray())
            }

            // Long messages are cut down to 1000 characters before forwarding
            if (tempMessage.length > 1000) {
                // A 1500-character text is cut with a limit of 1000 and the user is told by toast,
                // while a text of exactly 1000 characters passes untouched.
                tempMessage = SdkStringCutter.truncate(tempMessage, 1000)
                presenter.firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaxMeassage)
            }
            // XMPP stays the type when the list is empty or the first buddy is neither Sip nor
            // SmsApi.
            var typeId: Int = ChatType.XMPP.typeId
            if (buddyList.isNotEmpty()) {
                if (buddyList.size > 1) {
                    // Disposing the previous subscription leaves only the newest group creation
                    // live, so an earlier request cannot fire a second forward.
                    presenter.forwardToGroupChatDisposable?.dispose()
                    presenter.forwardToGroupChatDisposable = presenter.chatApi.chatRoomApi
                        .createGroupChat(buddyList.map { it.uniqueIdentifier })
                        .subscribe({ result ->
                            when (result) {
                                is StartNewGroupChatResult.Success -> {
                                    // This bundle is new, so it carries only the text and room id,
                                    // not the buddy ids, files or type built above.
                                    val chatRoomBundle = Bundle()
                                    if (tempMessage.isNotBlank()) {
                                        chatRoomBundle.putString("INPUT_TEXT", tempMessage)
                                    }

                                    chatRoomBundle.putLong("CHAT_ROOM", result.chatRoom.id)
                                    presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, chatRoomBundle)
                                    return@subscribe
                                }
                                is StartNewGroupChatResult.Error -> {
                                    presenter.toaster.toastLongWhenInForeground(result.message)
                                    return@subscribe
                                }
                                is StartNewGroupChatResult.Timeout -> {
                                    presenter.toaster
                                        .toastLongWhenInForeground(presenter.getString(R.string.tOperationHasTimedOut))
                                    return@subscribe
                                }
                            }
                        }) {
                            // Stream errors are passed to CrashInDebug under the presenter's tag.
                            CrashInDebug.with(presenter.TAG, it)
                        }
                    // Returning here stops the single-buddy path from firing its own event, and
                    // the group result arrives later through the subscription.
                    return
                }

                // The type comes from the first buddy's identifier parsed by Participant: Sip maps
                // to SIP and SmsApi maps to SMS_API.
                buddyList.first().uniqueIdentifier.let { uid ->
                    val accountType = Participant(uid).type
                    if (accountType == EAccountType.Sip) {
                        typeId = ChatType.SIP.typeId
                    } else if (accountType == EAccountType.SmsApi) {
                        typeId = ChatType.SMS_API.typeId
                    }
                }
            }

            // Blank text is left out, and InitConversationConsumer sends INPUT_TEXT only when the
            // key is present.
            if (tempMessage.isNotBlank()) {
                bundle.putString("INPUT_TEXT", tempMessage)
            }

            bundle.putInt("CONVERSATION_TYPE", typeId)
            presenter.firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, bundle)
        }
    }
}
