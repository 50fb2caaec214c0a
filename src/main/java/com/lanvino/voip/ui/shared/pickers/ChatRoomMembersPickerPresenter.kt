/*
 * Builds the contact list for a screen that picks new chat room members and tracks which contacts
 * are selected. The buddy stream, an availability filter, the name formatter and the search query
 * are combined into one pipeline that drops current room members, filters, colorizes and sorts the
 * rest, and emits items with index sections. Filter and query live in processors that always hold
 * a value, so setters push changes into the pipeline and getters read the latest value. Each
 * emitted list and the selection are both stored in adapterState.
 */
package com.lanvino.voip.ui.shared.pickers

import android.annotation.SuppressLint
import android.graphics.Bitmap

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.QueryFilter

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * I'm a presenter for a screen that shows a list of contacts, and allows to select/de-select
 * them.
 * The full list data (collection of {@link Item}) is cached in the adapter state.
 */
@SuppressLint("CheckResult")
class ChatRoomMembersPickerPresenter : AbstractPresenter() {
    enum class Event : IPresenterEventTypeEnum

    sealed class Item {
        data class Buddy(
            val buddyKey: XmppChatParticipantKey,
            val avatar: Bitmap?,
            val presenceIcon: Int,
            val presenceString: Int,
            val name: CharSequence,
            val presenceNote: String
        ) : Item() {
            /**
             * The "B" prefix keeps buddy keys distinct from the "NB" and "NM" placeholder keys.
             */
            override fun getKeyForDiffUtil() = "B$buddyKey"

            // Those are not used for comparison, and this saves re-running the formatter logic
            lateinit var sortKey: String
            lateinit var buddy: XmppBuddy
        }

        object NoBuddies : Item() {
            override fun getKeyForDiffUtil() = "NB"
        }

        object NoMatches : Item() {
            override fun getKeyForDiffUtil() = "NM"
        }

        abstract fun getKeyForDiffUtil(): String
    }

    class ListData(var items: List<Item>, val sections: Sections)

    class AdapterState(var cachedData: ListData, var selectedBuddies: MutableSet<XmppChatParticipantKey>)

    val adapterState = AdapterState(ListData(listOf(), Sections(listOf())),
            mutableSetOf())

    /**
     * Starts with All so combineLatest can emit without waiting for a filter choice; toSerialized
     * serializes onNext calls made from different threads.
     */
    private val buddyAvailabilityProcessor: FlowableProcessor<BuddyAvailability> = BehaviorProcessor.createDefault(BuddyAvailability.All).toSerialized()

    /**
     * Returns at once because a BehaviorProcessor created with a default always holds a current
     * value.
     */
    fun getBuddyAvailability(): BuddyAvailability = buddyAvailabilityProcessor.blockingFirst()

    fun setOnlineStatusFilter(buddyAvailability: BuddyAvailability) {
        buddyAvailabilityProcessor.onNext(buddyAvailability)
    }

    private var mChatRoomMembers = emptySet<XmppChatParticipantKey>()

    /**
     * Keys that BuddyKeyUtils cannot convert are dropped. The set is replaced whole and is only
     * read when the pipeline next emits, so it does not trigger a rebuild by itself.
     */
    fun setChatRoomsMembers(chatRoomMembers : Set<String>) {
        val participantKeySet = mutableSetOf<XmppChatParticipantKey>()
        for (key in chatRoomMembers) {
            val buddyKey = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(key)
            if (buddyKey != null) participantKeySet.add(buddyKey)
        }
        mChatRoomMembers = participantKeySet.toSet()
    }

    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()

    fun getSearchQuery(): String = searchProcessor.blockingFirst()

    fun setSearchQuery(queryForSearch: String) {
        searchProcessor.onNext(queryForSearch)
    }

    /**
     * The section indexer shows only while the query is empty, emitting again on every query
     * change.
     */
    fun isIndexerVisible(): Flowable<Boolean> = searchProcessor.map { it.isEmpty() }

    private val xmppBuddies: XmppBuddies get() = BriaGraph.xmppBuddies
    private val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter> get() = BriaGraph.xmppBuddyNameFormatter
    private val networkModule: NetworkModule get() = BriaGraph.networkModule
    private val branding: Branding get() = BriaGraph.branding

    fun isNetworkAvailable() = networkModule.connectionType != INetworkObserver.ENetworkType.NONE

    /**
     * Selected keys whose buddy is not found in xmppBuddies are skipped.
     */
    val selectedBuddies: List<XmppBuddy> get() = adapterState.selectedBuddies.mapNotNull { participantKey ->
        xmppBuddies.getBuddy(participantKey)
    }

    /**
     * Replaces the whole selection; unconvertible keys are dropped and duplicates collapse in the
     * set.
     */
    fun setSelectedBuddies(selectedIds: ArrayList<String>) {
        val participantKeyList = mutableListOf<XmppChatParticipantKey>()
        for (key in selectedIds) {
            val buddyKey = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(key)
            if (buddyKey != null) participantKeyList.add(buddyKey)
        }
        adapterState.selectedBuddies = participantKeyList.toMutableSet()
    }

    /**
     * Each read builds a new chain. combineLatest waits for a first value from all four sources,
     * and the 200 ms debounce turns a burst of keystrokes into one rebuild 200 ms after the last
     * change.
     */
    val dataFlowable: Flowable<ListData> get() = combineLatest(
            xmppBuddies.buddiesFlowable,
            buddyAvailabilityProcessor,
            xmppBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            searchProcessor
    ).observeOn(Schedulers.computation())
    .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
    .map { (buddies, availability, formatter, queryRaw) ->
        val filter = QueryFilter(branding.colorBrandTint)

        // The raw query is split into tokens, and the same tokens drive both matching and
        // highlighting.
        val query = QueryFilter.getQueryTokens(queryRaw)

        // Room members are removed first, then the availability filter applies, then the query is
        // matched against the display name.
        buddies.filterNot { mChatRoomMembers.contains(it.key) }.filter { availability.accept(it) }.
        filter { filter.isMatch(formatter.formatNameForDisplay(it), query) }.
                map {
                    // Matches in the sortable display name are colorized with the brand tint; a
                    // null result falls back to an empty name.
                    Item.Buddy(it.key, it.avatarIcon, it.presence.status.iconResourceId, it.presence.status.stringResource,
                            filter.colorizeMatches(formatter.formatNameForDisplayAndSignifySortOrder(it), query) ?: "",
                            it.presence.getPresenceNote(context)).apply {
                        this.buddy = it
                        sortKey = formatter.formatNameForSorting(it)
                    }
                }.sortedWith(Comparator { first, second -> first.sortKey.compareTo(second.sortKey) }).let { items ->
                    if (!items.isEmpty()) {
                        items to Sections(items.map { it.sortKey })
                    } else {
                        listOf(if (queryRaw.isEmpty()) Item.NoBuddies else Item.NoMatches) to Sections(listOf())
                    }
                }.let { (items, sections) -> ListData(items, sections) }
    }.doOnNext {
        // The cache is written on the computation thread for each emitted list.
        adapterState.cachedData = it
    }
}
