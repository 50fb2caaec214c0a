/*
 * Backs the buddy tab by merging XMPP and SIP buddy streams with the availability sub-filter, the
 * two name formatters and, for the flat list, the search query. From these it builds either a
 * grouped list or a flat list of adapter items, and stores the latest result in adapter state
 * objects the view reads. Mode toggles, search text and sub-filter changes are pushed into
 * processors or fired as presenter events for the view to react to. Long-press actions go through
 * chooseNumberForAction, which either acts at once when the buddy has a single number or stores
 * the action and buddy and asks the view to show a number chooser. Buddy request count changes are
 * forwarded as REQUESTS_UPDATED while the observer is attached, from onSubscribe until
 * onUnsubscribe.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.os.Bundle

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.buddy.accept
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.SipBuddyNameFormatter
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.indexer.Sections
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.permission.PermissionRequestCode.BUDY_TAB_PTT_RECORD_AUDIO
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.rx.combineLatest
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.adapters.BuddyGroupAdapter
import com.lanvino.common.uireusable.dataprovider.QueryFilter
import com.lanvino.common.util.Log
import com.lanvino.common.util.VerificationUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class BuddyTabPresenter : AbstractPresenter() {
    /**
     * The dependencies are getters rather than stored fields, so each access reads BriaGraph again
     * and uses whatever instance the graph holds at that moment.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val sipBuddyAccounts: SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts
    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager
    private val buddyRequests: BuddyRequests
        get() = BriaGraph.buddyRequests
    internal val teams: TeamsModule
        get() = BriaGraph.teams
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    private val sipBuddies: SipBuddies
        get() = BriaGraph.sipBuddies
    private val xmppBuddyNameFormatter: Observable<XmppBuddyNameFormatter>
        get() = BriaGraph.xmppBuddyNameFormatter
    private val sipBuddyNameFormatter: Observable<SipBuddyNameFormatter>
        get() = BriaGraph.sipBuddyNameFormatter
    private val toaster: Toaster
        get() = BriaGraph.toaster
    private val pttConversations: PttConversations
        get() = BriaGraph.pttConversations
    /**
     * Assigned only in the multi-number branch of chooseNumberForAction, together with
     * longPressMenuBuddy, so the number chooser can finish the action later; reading either before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var longPressMenuAction: LongPressMenuAction
    lateinit var longPressMenuBuddy: Buddy
    var mode: Mode = Mode.Grouped
        /**
         * The setter is private, so only toggleMode changes the mode, and every assignment fires
         * MODE_UPDATED so the view can switch between the grouped and flat adapters.
         */
        private set(value) {
            field = value
            firePresenterEvent(Events.MODE_UPDATED)
        }

    /**
     * Seeded with an empty query so the combineLatest in getFlatListItems can emit before the user
     * types anything; serialized so onNext calls from different threads are not interleaved.
     */
    private val searchProcessor: FlowableProcessor<String> = BehaviorProcessor.createDefault("").toSerialized()
    /**
     * Seeded with All so both item pipelines can emit at once and the buddyAvailability getter
     * never blocks waiting for a first value.
     */
    private val buddyAvailabilityProcessor: FlowableProcessor<BuddyAvailability> = BehaviorProcessor.createDefault(BuddyAvailability.All).toSerialized()

    /**
     * expandedGroups is read inside getGroupViewItems to decide which groups show their children;
     * cachedItems is overwritten on every grouped emission.
     */
    val groupedAdapterState = BuddyGroupAdapter.AdapterState(emptyList(), mutableSetOf(), null)
    /**
     * cachedData is overwritten on every flat-list emission, starting from an empty list with no
     * sections.
     */
    val flatListAdapterState = BuddyFlatListAdapter.AdapterState(BuddyFlatListAdapter.ListData(emptyList(), Sections(emptyList())), null)

    enum class Events: IPresenterEventTypeEnum{
        SHOW_TOAST,
        SETUP_VISIBILITY,

        SHOW_CONVERSATION,

        SHOW_CHOOSE_NUMBER_XMPP_DIALOG,
        SHOW_CHOOSE_NUMBER_SIP_DIALOG,

        MODE_UPDATED,
        REQUESTS_UPDATED
    }

    enum class Mode { FlatList, Grouped }

    enum class LongPressMenuAction { AUDIO_CALL, VIDEO_CALL, SEND_IM, SEND_SMS }

    fun toggleMode() {
        mode = if (mode == Mode.Grouped) Mode.FlatList else Mode.Grouped
    }

    /**
     * Only the flat-list pipeline subscribes to searchProcessor, so the query has no effect on the
     * grouped view.
     */
    fun initSearch(queryForSearch: String) {
        searchProcessor.onNext(queryForSearch)
    }

    /**
     * IM to a SIP buddy needs a registered account for the buddy's server; any buddy that is
     * neither XMPP nor SIP throws.
     */
    fun canSendImActiveItem(buddy: Buddy) = when(buddy) {
        is XmppBuddy -> true
        is SipBuddy -> sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server).hasValue
        else -> throw RuntimeException("Unexpected buddy type")
    }

    /**
     * SMS is never offered for XMPP buddies; for SIP it depends only on the global SMS or SMS API
     * switches, not on the buddy.
     */
    fun canSendSMSActiveItem(buddy: Buddy) = when(buddy) {
        is XmppBuddy -> false
        is SipBuddy -> ImpsUtils.isSmsEnabled() || ImpsUtils.isSmsApiEnabled()
        else -> throw RuntimeException("Unexpected buddy type")
    }

    fun canMakeVideoCall() = VerificationUtils.checkVideoCall()
    fun canMakeAudioCall() = VerificationUtils.checkAudioCall()
    fun getAllBuddyAddableAccounts(): List<Account> = accounts.getAccounts(AccountsFilter.ACTIVE_IM_NO_HARDWIRED)
    /**
     * A missing own presence counts as not offline.
     */
    fun isPresenceStatusOffline() = ownPresenceManager.presence?.isStatusOffline ?: false
    fun acceptAllBuddyRequests() = buddyRequests.acceptAllBuddyRequests()
    fun declineAllBuddyRequests() = buddyRequests.declineAllBuddyRequests()

    /**
     * Opens a conversation with one participant: BUDDY_IDS holds the buddy's unique identifier,
     * and the conversation type is SIP when the Participant parsed from that id is of Sip type,
     * otherwise XMPP.
     */
    fun sendIm(buddy: Buddy) {
        val args = Bundle().apply {
            // apply returns the same list that was just stored in the bundle, so its first element
            // is the identifier passed on to Participant.
            val uniqueIdentifiers =  arrayListOf(buddy.uniqueIdentifier).apply {
                putStringArrayList("BUDDY_IDS", this)
            }
            val p = Participant(uniqueIdentifiers[0])

            val conversationType = if(p.type == EAccountType.Sip) ChatType.SIP
            else ChatType.XMPP

            putInt("CONVERSATION_TYPE", conversationType.typeId)
        }
        firePresenterEvent(Events.SHOW_CONVERSATION, args)
    }

    /**
     * A null number is logged and dropped; buddies that are not SIP and the case with no active
     * SMS account also return without any event or toast.
     */
    fun sendSms(buddy: Buddy, phoneNumber: PhoneNumber?) {
        if (phoneNumber == null) {
            Log.e("BuddyTabPresenter", "sendSms - unexpected case: phoneNumber is null")
            return
        }

        if (buddy is SipBuddy) {

            val account = accounts.getAccount(AccountsFilter.ACTIVE_SMS) ?: return
            val nickname = account.nickname

            val args = Bundle()
            args.putString("KEY_ACCOUNT", nickname)

            val smsNumbers = arrayListOf<String>()

            // For an SMS API account the dial plan is applied and written back into
            // phoneNumber.number, which changes the caller's object; plain SMS accounts skip the
            // dial plan.
            if (account.type == EAccountType.SmsApi) {
                args.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)

                phoneNumber.number = DialPlanHelper.applyDialPlan(phoneNumber.number, account)
                smsNumbers.add(ImpsUtils.getSanitizedSMSNumber(phoneNumber, account))

            } else {
                args.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                smsNumbers.add(ImpsUtils.getSanitizedSMSNumber(phoneNumber, account))
            }

            args.putStringArrayList("SMS_NUMBERS", smsNumbers)
            firePresenterEvent(Events.SHOW_CONVERSATION, args)
        }
    }

    /**
     * Looks up the buddy's numbers. None gives a toast. One runs the action at once: SEND_SMS goes
     * to sendSms with the matching PhoneNumber, and every other action goes to makeCall. Two or
     * more store the action and buddy and ask the view for a chooser.
     */
    fun chooseNumberForAction(buddy: Buddy, action: LongPressMenuAction) {
        val buddyNumbers = ChooseNumberOfBuddyPresenter.getNumbers(buddy)

        when {
            buddyNumbers.isEmpty() -> {
                Log.e("BuddyTabPresenter", "chooseNumberForAction $action - unexpected case: buddy has no phone numbers")
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPhoneNumberUnavailable))
            }
            (buddyNumbers.size == 1) -> {
                if (action == LongPressMenuAction.SEND_SMS){
                    sendSms(buddy, ChooseNumberOfBuddyPresenter.getPhoneNumber(buddyNumbers.first(), buddy))
                }
                else{
                    makeCall(buddy, buddyNumbers.first(), action)
                }
            }
            (buddyNumbers.size > 1) -> {
                // Stored here so the chooser dialog can read them back once the user has picked a
                // number.
                longPressMenuAction = action
                longPressMenuBuddy = buddy
                // The dialog event depends on the buddy type, and the buddy itself is passed as
                // event data.
                firePresenterEvent(
                    event = if (buddy is XmppBuddy) {
                        Events.SHOW_CHOOSE_NUMBER_XMPP_DIALOG
                    } else {
                        Events.SHOW_CHOOSE_NUMBER_SIP_DIALOG
                    },
                    data = buddy
                )
            }
        }
    }

    /**
     * Calls always use the primary account and the buddy's display name; only VIDEO_CALL starts a
     * video call, and every other action places an audio call.
     */
    fun makeCall(buddy: Buddy, number: String?, type: LongPressMenuAction) {
        if (number.isNullOrBlank()) {
            Log.e("BuddyTabPresenter", "makeCall - unexpected case: number is null or blank!")
            return
        }

        val result = if (type == LongPressMenuAction.VIDEO_CALL) {
            phoneCtrl.callVideo(number, accounts.primaryAccount, buddy.displayName)
        } else {
            phoneCtrl.call(number, accounts.primaryAccount, buddy.displayName)
        }

        // A false result means the call was not started; the controller's last error description
        // is shown as a long toast when the app is in the foreground.
        if (!result) {
            val error = phoneCtrl.lastError.description
            toaster.toastLongWhenInForeground(error)
        }
    }

    /**
     * The request list shows with at least one pending request; the accept-all and decline-all
     * buttons need two or more.
     */
    val isBuddyRequestRecyclerContainerVisible get() = buddyRequestItems.size > 0
    val isBuddyRequestButtonsContainerVisible get() = buddyRequestItems.size > 1
    fun subFilterChanged(buddyAvailability: BuddyAvailability) = buddyAvailabilityProcessor.onNext(buddyAvailability)

    fun deleteActiveItem() { }

    /**
     * A child item can be deleted when it is a SIP buddy, or an XMPP buddy whose account exists
     * and is Registered; group, last and empty rows never can.
     */
    private fun canDeleteActiveItemInGroupAdapter(field: BuddyGroupAdapter.BaseItemForGroupAdapter): Boolean  {
        when (field) {
            is BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem -> {
                val buddy = field.buddy
                return if (buddy is XmppBuddy) {
                    val accountIdentifier = buddy.key.accountIdentifier
                    val account = accounts.getAccount(accountIdentifier) ?: return false
                    account.state == ERegistrationState.Registered
                } else {
                    true
                }
            }
            BuddyGroupAdapter.BaseItemForGroupAdapter.LastItem,
            BuddyGroupAdapter.BaseItemForGroupAdapter.EmptyItem,
            is BuddyGroupAdapter.BaseItemForGroupAdapter.GroupItem -> {
                return false
            }
        }
    }

    /**
     * Blocks only until the first value arrives, which is immediate because the processor is
     * seeded and keeps its latest value.
     */
    val buddyAvailability get() = buddyAvailabilityProcessor.blockingFirst()

    fun getGroupViewItems(): Flowable<List<BuddyGroupAdapter.BaseItemForGroupAdapter>> {
        // combineLatest emits only after all five sources have emitted once. The 200 ms debounce
        // then collapses bursts of buddy, filter or formatter changes into a single rebuild on the
        // computation scheduler.
        return combineLatest(
            xmppBuddies.buddiesFlowable,
            sipBuddies.buddiesFlowable,
            buddyAvailabilityProcessor,
            xmppBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            sipBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST)
        )
            .observeOn(Schedulers.computation())
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (xmppBuds, sipBuds, bA, xF, sF) ->

                val availBudList = (xmppBuds + sipBuds)
                    .filter { accept(bA, it) }

                // Team buddies are removed. XMPP buddies are grouped by organization, or under the
                // Others title if it is empty, and all other buddies share one group. Groups are
                // sorted by title text. For example, an XMPP buddy in Sales, one with no
                // organization and a SIP buddy give three groups.
                val filteredBudList = availBudList
                    .filter { !teams.isBuddyFromTeam(it) }
                    // XMPP buddies are grouped by organization, SIP buddies share one group
                    .groupBy { if(it is XmppBuddy) it.vCard.organization.takeIf { o -> !o.isNullOrEmpty() } ?: context.getString(R.string.tOthers) else context.getString(R.string.tSwitchToBuddies) }
                    .toList()
                    .sortedBy { it.first }
                    .map {
                        // Children are ordered by the formatter's sort key, not by the displayed
                        // name, so the displayed order follows the formatter's chosen sort order.
                        val childItems = it.second.sortedBy { buddy ->
                            getSortKey(buddy, xF, sF)
                        }.map { buddy ->
                            BuddyGroupAdapter.BaseItemForGroupAdapter.ChildItem(
                                buddyKey = buddy.chatParticipantKey,
                                avatar = Avatar.of(buddy),
                                presenceIcon = buddy.presence.status.iconResourceId,
                                name = getName(buddy, xF, sF),
                                presenceNote = buddy.presence.getPresenceNote(context)
                            ).also { childItem ->
                                childItem.buddy = buddy
                            }
                        }

                        BuddyGroupAdapter.BaseItemForGroupAdapter.GroupItem(it.first, childItems)
                    }

                // Flattens the groups for the adapter: every group header is added, followed by
                // its children only when the title is in expandedGroups. That set is read only at
                // rebuild time and is not a stream source, so changing it triggers no new emission
                // here.
                mutableListOf<BuddyGroupAdapter.BaseItemForGroupAdapter>().apply {
                    filteredBudList.forEach {
                        add(it)
                        if (groupedAdapterState.expandedGroups.contains(it.title)) {
                            addAll(it.buddyItems)
                        }
                    }

                    // A LastItem trailer follows real rows; with no groups the list is a single
                    // EmptyItem, so the emitted list is never empty.
                    if (isNotEmpty())
                        add(BuddyGroupAdapter.BaseItemForGroupAdapter.LastItem)
                    else
                        add(BuddyGroupAdapter.BaseItemForGroupAdapter.EmptyItem)
                }.toList()
            }
            .doOnNext {
                groupedAdapterState.cachedItems = it
            }
    }

    /**
     * Types other than XMPP or SIP get an empty name, which also gives them an empty sort key in
     * getSortKey.
     */
    internal fun getName(buddy: Buddy, xBNF: XmppBuddyNameFormatter, sBNF: SipBuddyNameFormatter): CharSequence =
        when (buddy){
            is XmppBuddy -> xBNF.formatNameForDisplayAndSignifySortOrder(buddy)
            is SipBuddy -> sBNF.formatNameForDisplayAndSignifySortOrder(buddy)
            else -> ""
        }

    internal fun getSortKey(buddy: Buddy, xBNF: XmppBuddyNameFormatter, sBNF: SipBuddyNameFormatter): String  =
        when (buddy){
            is XmppBuddy -> xBNF.formatNameForSorting(buddy).toString()
            is SipBuddy -> sBNF.formatNameForSorting(buddy).toString()
            else -> ""
        }

    override fun onSubscribe() {
        super.onSubscribe()
        // The observer is attached weakly; mBuddyRequestNumberObserver, a field of this presenter,
        // holds the strong reference that keeps it attached.
        buddyRequests.buddyRequestNumberObservable.attachWeakObserver(mBuddyRequestNumberObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        // Detached on unsubscribe, so request changes arriving while the view is away fire no
        // events.
        buddyRequests.buddyRequestNumberObservable.detachObserver(mBuddyRequestNumberObserver)
    }

    val buddyRequestItems: MutableList<BuddyRequest> get() = buddyRequests.buddyRequestsList

    private val mBuddyRequestNumberObserver = object : IBuddyRequestNumberObserver {
        // Both counts are ignored; the view rereads buddyRequestItems and the visibility getters
        // when it gets REQUESTS_UPDATED.
        override fun onBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
            firePresenterEvent(Events.REQUESTS_UPDATED)
        }
    }

    /**
     * Same sources as the grouped list plus the search query. Buddies are filtered by
     * availability, team membership and a token match on the display name, and matching parts of
     * the name are colorized. The list is then sorted by the formatter sort key.
     */
    fun getFlatListItems(): Flowable<BuddyFlatListAdapter.ListData> =
        combineLatest(
            xmppBuddies.buddiesFlowable,
            sipBuddies.buddiesFlowable,
            buddyAvailabilityProcessor,
            xmppBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            sipBuddyNameFormatter.toFlowable(BackpressureStrategy.LATEST),
            searchProcessor
        )
            .observeOn(Schedulers.computation())
            .debounce(200, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (xmppBuds, sipBuds, bA, xF, sF, sP) ->

                val filterColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint))

                // The brand tint is read from settings on every rebuild, so a tint change appears
                // at the next emission from any source.
                val qF = QueryFilter(PackedColor(filterColor))

                val tokens = QueryFilter.getQueryTokens(sP)

                (xmppBuds + sipBuds)
                    .filter { accept(bA, it) }
                    .filter { !teams.isBuddyFromTeam(it) }
                    .filter { qF.isMatch(getName(it, xF, sF), tokens) }
                    .map { buddy ->
                        val name = qF.colorizeMatches(getName(buddy, xF, sF),tokens) ?: ""
                        // sortKey is set on the item so the list can be sorted by it and the
                        // section index built from it.
                        BuddyFlatListAdapter.BaseItem.BuddyItem(
                            buddy.chatParticipantKey,
                            Avatar.of(buddy),
                            buddy.presence.status.iconResourceId,
                            name,
                            buddy.presence.getPresenceNote(context)
                        ).also{
                            it.buddy = buddy
                            it.sortKey = getSortKey(buddy, xF, sF)
                        }
                    }
                    .sortedBy { it.sortKey }
                    .let { items ->
                        if (items.isNotEmpty()) {
                            // Sections come from the buddy items' sort keys only; the trailing
                            // LastItem has no key and falls outside the index.
                            BuddyFlatListAdapter.ListData(items + listOf(BuddyFlatListAdapter.BaseItem.LastItem),
                                Sections(items.map { it.sortKey }))
                        } else {
                            // With no matches the adapter gets a single EmptyItem and an empty
                            // section index.
                            BuddyFlatListAdapter.ListData(listOf(BuddyFlatListAdapter.BaseItem.EmptyItem),
                                Sections(emptyList()))
                        }
                    }
            }
            .doOnNext {
                flatListAdapterState.cachedData = it
            }
            .doOnNext {
                // Runs after the cache update above, so the view sees the new cachedData when it
                // handles SETUP_VISIBILITY.
                firePresenterEvent(Events.SETUP_VISIBILITY)
            }

    fun startOneAtOnePtt(remoteIdentity: PttIdentity) {
        // Both callbacks given here open the one-to-one PTT dialog; the request code and the
        // microphone string go along with the RECORD_AUDIO permission check.
        mLazy.permissionHelper.executeDependingOnPermission(
            Manifest.permission.RECORD_AUDIO,
            { pttConversations.openDialogForOneToOne(remoteIdentity) },
            { pttConversations.openDialogForOneToOne(remoteIdentity) },
            BUDY_TAB_PTT_RECORD_AUDIO,
            getString(R.string.tPermissionMicrophone)
        )
    }

    companion object {
        private const val TAG = "BuddyTabPresenter"
    }
}
