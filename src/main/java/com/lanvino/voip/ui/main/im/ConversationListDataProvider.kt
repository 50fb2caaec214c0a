/*
 * Builds the rows of a conversation list from ImData for the current filter type, and narrows them
 * by a text query. The IM and SMS filters read conversation entities, while CHAT_ROOM reads chat
 * rooms. Changing `filterType` calls `refilter()` and then emits the new value to subscribers of
 * `filterTypeFlowable`. SMS rows are added at once and patched later by a contact lookup on an io
 * thread, which calls `fireOnDataLoaded` again. `dispose()` cancels those pending lookups.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.ConversationEntity
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType.CHAT_ROOM
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType.IM
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType.SMS

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

class ConversationListDataProvider(
    val imData: ImData,
    val context: Context,
    val settings: Settings,
    val buddies: Buddies,
    private val findContactByNumber: (String) -> Contact?
) : AbstractFilterableListDataProvider<ConversationListItemData>() {

    companion object {
        private const val TAG = "ConversationListDataProvider"
    }

    enum class FilterType {
        IM, SMS, CHAT_ROOM
    }

    /**
     * Starts at IM to match the initial `filterType`, so a new subscriber gets the current filter
     * at once. `toSerialized` allows `onNext` to be called from several threads.
     */
    private val filterTypeProcessor: FlowableProcessor<FilterType> =
        BehaviorProcessor.createDefault(IM).toSerialized()


    var filterType: FilterType = IM
        set(value) {

            // Only a real change triggers a refilter and an emission, so assigning the same filter
            // again does nothing.
            if (field != value) {
                field = value
                refilter()
                filterTypeProcessor.onNext(value)
            }

        }

    val filterTypeFlowable: Flowable<FilterType>
        get() = filterTypeProcessor.hide()


    /**
     * Old entries are kept only if they have a non-empty last message date. New entries are always
     * added.
     */
    override fun provideFullDataSet(): List<ConversationListItemData> {
        val result = mutableListOf<ConversationListItemData>()

        if (filterType == CHAT_ROOM) {
            result += imData.chatRepo.getAllChatRooms().map {
                ConversationListItemData(context, it)
            }
        } else {
            val conversations = when (filterType) {
                IM -> imData.allConversationsForPeopleTab
                // SMS entities are wrapped as Old so the loop below handles them the same way as
                // the older IM conversations.
                SMS -> imData.allSmsConversationsByModTime.map { entity ->
                    ConversationEntity.Old(entity)

                }
                else -> throw IllegalArgumentException("Unexpected filter: $filterType")
            }

            for (conversation in conversations) {
                when (conversation) {
                    is ConversationEntity.Old -> {
                        val listItemData = ConversationListItemData(context, conversation.entity)

                        // The lookup starts before the date check below, so it may run for a row
                        // that is then dropped.
                        if (conversation.entity.isSMSType) {
                            findContactByNumberAsync(listItemData, ParticipantsSet(conversation.entity.participants))
                        }

                        // The `!!` throws if an Old entity has no id.
                        listItemData.noOfUnreadMsgs = imData.getNumberOfUnreadMessagesForConversation(
                                conversation.entity.id!!)
                        if(!TextUtils.isEmpty(listItemData.lastMessageDate)) {
                            result += listItemData
                        }
                    }
                    is ConversationEntity.New -> {
                        result += ConversationListItemData(context, conversation.entity)
                    }
                }
            }
        }

        return result
    }

    /**
     * Holds every contact lookup subscription. Once disposed, RxJava's CompositeDisposable also
     * disposes any later additions right away.
     */
    private val composite = CompositeDisposable()

    /**
     * Matching ignores case. A chat room matches on its name or description, and any other row
     * matches on its display name. An empty query matches every row, since `contains("")` is true.
     */
    override fun provideFilteredDataSet(fullDataSet: List<ConversationListItemData>, query: String): List<ConversationListItemData> {

        val result = fullDataSet.filter{
            val nameMatches= (it.chatRoom?.name ?: it.displayName).contains(query, true);
                    val descriptionMatches = it.chatRoom?.description?.contains(query, true) == true;
                    (nameMatches || descriptionMatches)
        }


        return result;
    }

    /**
     * Maps each participant's remote address to a (address, contact or null) pair. The mapping and
     * the handling of its result both run on io threads, not the main thread.
     */
    private fun findContactByNumberAsync(conversationListItemData: ConversationListItemData, participantsSet: ParticipantsSet) {
        composite += Single.fromCallable {
                    participantsSet.list
                            .map(Participant::getRemoteAddress)
                            .map {
                                Pair(it, findContactByNumber(it))
                            }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    Log.d(TAG, "Found '${it.size}' contact by number")

                    if (!it.isEmpty()) {

                        // With one participant, the row changes only when a contact is found. The
                        // photo is fetched with `blockingGet` on the io thread.
                        if (it.size == 1){
                            it.first().second?.let {
                                conversationListItemData.updateDisplayData(
                                        it.displayName,
                                        it.getPhotoAsMaybe(context).blockingGet())
                                conversationListItemData.setContactMatched(true)
                                // Due to delay generated
                                fireOnDataLoaded(isEmpty)
                            }
                        } else {
                            // Conversation for multiple participants
                            var displayNames = it.map { contactPair ->
                                if (contactPair.second != null) contactPair.second?.displayName else Participant.getNickName(contactPair.first)
                            }

                            // Each name comes from the participant's contact if one was found, and
                            // from its nickname otherwise. The avatar and the matched flag come
                            // only from the first participant's contact. `fireOnDataLoaded` is
                            // always called in this branch.
                            conversationListItemData.setBuddyDispplayName(ParticipantsSet.getShortParticipantList(context, displayNames))

                            it.first().second?.let {
                                conversationListItemData.setAvatar(it.getPhotoAsMaybe(context).blockingGet())
                                conversationListItemData.setContactMatched(true)
                            }

                            // Due to delay generated
                            fireOnDataLoaded(isEmpty)
                        }
                    }
                },
                {

                    // A failed lookup only logs and reports. The row keeps its initial display
                    // data.
                    Log.e(TAG, "findContactByNumberAsync RX broken $it")
                    CrashInDebug.with(TAG, it)
                })
    }

    fun dispose() {
        composite.dispose()
    }
}
