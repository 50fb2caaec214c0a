package com.lanvino.voip.ui.main.contacts.tabscreen

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * The team tab: the XMPP buddies that belong to the user's team, filtered by availability and by
 * the search text (matches highlighted), sorted by name with an alphabetic index.
 */
class TeamsTabPresenter : AbstractPresenter() {

    /**
     * One team member row.
     */
    data class Item(
        val buddy: XmppBuddy,
        val buddyKey: XmppChatParticipantKey,
        val nameForDisplay: CharSequence,
        val presenceIcon: Int,
        val presenceText: String
    ) {
        val itemId: Long
            get() = buddyKey.hashCode().toLong()
    }

    /**
     * The rows and their alphabetic sections.
     */
    class ListData(itemList: List<Item>, val sections: Sections) {
        @get:JvmName("itemsList")
        val items: List<Item> = itemList

        fun getItems(): List<Item> = items
    }

    /**
     * The buddy selected in the tablet layout (the one whose details show beside the list).
     */
    class SelectionData(var selectedBuddy: XmppChatParticipantKey? = null)

    private val teams: TeamsModule
        get() = BriaGraph.teams
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies

    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()
    private val buddyAvailabilityProcessor: FlowableProcessor<BuddyAvailability> =
        BehaviorProcessor.createDefault(BuddyAvailability.All).toSerialized()

    /**
     * The last list emitted by [data], for a screen (re)created before the next emission.
     */
    var listData: ListData = ListData(emptyList(), Sections(emptyList<String>()))
        private set

    val selectionData = SelectionData()

    val buddyAvailability: BuddyAvailability
        get() = buddyAvailabilityProcessor.blockingFirst()

    /**
     * The team list, again after each change of the buddies, their names' format, the filter or
     * the search text.
     */
    val data: Flowable<ListData> =
        combineLatest(
            xmppBuddies.buddiesFlowable,
            buddyAvailabilityProcessor,
            BriaGraph.xmppBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            searchProcessor
        )
            .observeOn(Schedulers.computation())
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (buddies, availability, formatter, search) -> buildList(buddies, availability, formatter, search) }
            .doOnNext { listData = it }
            .share()

    /**
     * True while there is no team member to show, so the screen shows its note instead of the list.
     */
    val textVisible: Flowable<Boolean>
        get() = data.map { it.items.isEmpty() }.startWith(listData.items.isEmpty()).distinctUntilChanged()

    fun search(text: String) = searchProcessor.onNext(text)

    fun buddyAvailabilityChanged(availability: BuddyAvailability) = buddyAvailabilityProcessor.onNext(availability)

    private fun buildList(
        buddies: Collection<XmppBuddy>,
        availability: BuddyAvailability,
        formatter: XmppBuddyNameFormatter,
        search: String
    ): ListData {
        val queryFilter = QueryFilter(PackedColor(Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandTint))))
        val tokens = QueryFilter.getQueryTokens(search)
        val members = buddies
            .filter { teams.isBuddyFromTeam(it) }
            .filter { availability.accept(it) }
            .filter { queryFilter.isMatch(formatter.formatNameForDisplayAndSignifySortOrder(it), tokens) }
            .map { it to formatter.formatNameForSorting(it).toString() }
            .sortedBy { it.second }
        val items = members.map { (buddy, _) ->
            Item(
                buddy,
                buddy.key,
                queryFilter.colorizeMatches(formatter.formatNameForDisplayAndSignifySortOrder(buddy), tokens) ?: "",
                buddy.presence.status.iconResourceId,
                buddy.presence.getPresenceNote(context)
            )
        }
        return ListData(items, Sections(members.map { it.second }))
    }
}
