/*
 * Keeps the participant lists of a monitored conference for a screen: active participants, buddies
 * invited through chat, and participants who have left. Collaboration observer callbacks rebuild
 * or patch these lists from ParticipantStatus records converted by convertToSimpleItem, re-sort
 * them and fire presenter events. A calls listener clears them when the conference call ends. One
 * lock object guards all three lists, and each mutation in this class runs under it. onCreate
 * registers both listeners, onSubscribe does the first full load, and onDestroy unregisters the
 * listeners and empties the lists. Invites are queued and sent as chat messages once the
 * collaboration controller emits an invite URL.
 */
package com.lanvino.voip.ui.call.vccs

import android.annotation.SuppressLint
import android.text.TextUtils
import android.util.SparseArray

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.ICollaborationObserver
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData
import com.lanvino.common.uireusable.datatypes.ParticipantListItemDataBuilder
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.counterpath.sdk.pb.VccsConference.OnVoiceActivityChanged
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus

import io.reactivex.disposables.Disposable

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashSet
import java.util.LinkedList
import java.util.Queue

class VccsParticipantListPresenter : AbstractPresenter() {
    companion object {
        /**
         * Passed as the first argument to ParticipantMatcher when onCreate builds the matcher.
         */
        private const val MATCHER_CACHE_SIZE = 30
    }

    /**
     * Holds information about events fired from [VccsParticipantListPresenter].
     */
    enum class Events : IPresenterEventTypeEnum {
        PARTICIPANTS_UPDATED,
        /**
         * Fired with a set of row indices into the active list, so the screen can refresh only the
         * rows whose voice state changed.
         */
        PARTICIPANTS_VOICE_LEVEL_CHANGED,
        CONFERENCE_FINISHED,
        INVITE_SUCCESS,
        INVITE_FAIL,
        /**
         * Like the voice event, this carries the indices of the active rows that changed, which
         * are only the moderator rows.
         */
        NETWORK_RECORDING_CHANGED
    }

    /**
     * These four accessors read the shared graph on every access rather than caching a reference.
     */
    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    private var mInviteDisposable: Disposable? = null
    /**
     * Created in onCreate and finished and set to null in onDestroy, so it is non-null only
     * between those two calls.
     */
    var participantMatcher: ParticipantMatcher? = null
        private set

    /**
     * Never reassigned, because activeListDataProvider captures this exact list instance when the
     * presenter is constructed.
     */
    private var mActiveParticipants: MutableList<ParticipantListItemData> = mutableListOf()

    /**
     * Nullable only because onDestroy sets it to null after clearing it; the invited data provider
     * keeps the original, now empty, instance.
     */
    private var mInvitedParticipants: MutableList<ParticipantListItemData>? = LinkedList()
    private val participantsThatHaveLeft = mutableListOf<ParticipantListItemData>()
    /**
     * Guards all three participant lists and the mutable fields of their items. Every read and
     * write in this class, including the data providers, synchronizes on it.
     */
    private val mParticipantsLock = Any()
    /**
     * Invites wait here until an invite URL arrives; the URL callback drains the whole queue, so
     * earlier queued invites go out with the next URL.
     */
    private val mPendingChatInvites: Queue<PendingChatInvite> = LinkedList()

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it without holding the lock
     * or seeing later changes.
     */
    fun getParticipantsThatHaveLeft(): List<ParticipantListItemData> = synchronized(mParticipantsLock) {
        ArrayList(participantsThatHaveLeft)
    }

    /**
     * Both providers are built during construction from the list fields, so those fields must be
     * initialized above these lines.
     */
    val activeListDataProvider : ISimpleDataProvider<ParticipantListItemData> = createDataProvider(mActiveParticipants)
    val invitedListDataProvider : ISimpleDataProvider<ParticipantListItemData> = createDataProvider(mInvitedParticipants)

    private val mCallsListener: ICallsApiListener = object : CallsApiAdapter() {
        // Reacts only when the ended call has the same callId as the current conference call. Any
        // other call ending leaves the lists untouched.
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            val conferenceCall: CallData? = collaborationController.conferenceCall
            if (conferenceCall != null && conferenceCall.callId == endedCall.callId) {
                synchronized(mParticipantsLock) {
                    mActiveParticipants.clear()
                    mInvitedParticipants!!.clear()
                    participantsThatHaveLeft.clear()
                }
                firePresenterEvent(Events.CONFERENCE_FINISHED)
            }
        }
    }
    private val mVccsObserver: ICollaborationObserver = object : CollabObserverAdapter() {
        // A presenter change can alter the presenting and designated flags of every row, so the
        // whole active list is rebuilt rather than patched.
        override fun onPresenterInfoChanged() {
            loadAllParticipants()
        }

        override fun onNewParticipantList(participants: List<ParticipantStatus>) {
            loadAllParticipants()
        }

        override fun onParticipantListChanged(
            added: MutableList<ParticipantStatus>,
            removed: MutableList<ParticipantStatus>,
            updated: MutableList<ParticipantStatus>
        ) {
            // The local user is stripped from all three change lists first, so the user never
            // appears as a row of their own.
            val self: ParticipantStatus? = ParticipantManager.getSelf()
            if (self != null) {
                ParticipantManager.removeParticipant(self, added)
                ParticipantManager.removeParticipant(self, removed)
                ParticipantManager.removeParticipant(self, updated)
            }
            val presenter: ParticipantStatus? = ParticipantManager.getPresenter()
            // -1 stands for no presenter. It is passed as both presenterId and designatedId, so no
            // row can be marked designated in that case.
            val presenterId: Int = presenter?.participantNumber ?: -1
            val voiceActivityChangeList: SparseArray<OnVoiceActivityChanged> =
                collaborationController.getVoiceActivityChangeList()
            synchronized(mParticipantsLock) {
                val addedSimpleItems: List<ParticipantListItemData> =
                    convertAllToSimpleItems(added)
                val removedSimpleItems: List<ParticipantListItemData> =
                    convertAllToSimpleItems(removed)
                // Order matters here. Someone who joins is first taken out of the invited and left
                // lists, then appended to the active list, and someone who leaves moves from
                // active to left. Matching relies on ParticipantListItemData equality, whatever
                // fields it compares.
                mActiveParticipants.removeAll(removedSimpleItems)
                mInvitedParticipants!!.removeAll(addedSimpleItems)
                participantsThatHaveLeft.removeAll(addedSimpleItems)

                mActiveParticipants.addAll(addedSimpleItems)
                participantsThatHaveLeft.addAll(removedSimpleItems)

                // Each updated status is rebuilt into a fresh item and replaces the existing row
                // found by equality. Updates for participants not in the active list are dropped
                // rather than added.
                for (status in updated) {
                    val voiceChange: OnVoiceActivityChanged? =
                        voiceActivityChangeList.get(status.participantNumber)

                    val item: ParticipantListItemData = convertToSimpleItem(
                        status,
                        voiceChange,
                        presenterId,
                        presenterId
                    )
                    val indexOf: Int = mActiveParticipants.indexOf(item)
                    if (indexOf != -1) {
                        mActiveParticipants.set(indexOf, item)
                    }
                }
                // Added rows were appended at the end, so re-sorting restores the order of
                // moderators first, then newest joiner first.
                sortParticipants()
            }
            firePresenterEvent(Events.PARTICIPANTS_UPDATED)
        }

        override fun onParticipantVoiceActivityChanged(voiceActivityChange: OnVoiceActivityChanged) {
            // Items are changed in place instead of rebuilt, and only their row indices are
            // reported, which avoids a full list refresh for frequent voice updates.
            synchronized(mParticipantsLock) {
                val updatedRows = HashSet<Int>()
                val conferenceCall: CallData? = collaborationController.conferenceCall
                val isOnHold = conferenceCall != null && conferenceCall.onHold
                for (i in mActiveParticipants.indices) {
                    val item: ParticipantListItemData = mActiveParticipants[i]
                    // Rows are matched by id, which convertToSimpleItem sets to the participant
                    // number. That number is compared here with the voice event's participant
                    // handle.
                    if (item.id == voiceActivityChange.vccsConferenceParticipantHandle) {
                        // While the conference call is on hold the row is forced to not talking.
                        // Its previous energy level and audio floor flag are kept, and it is still
                        // marked as having voice info.
                        if (isOnHold) {
                            item.isTalking = false
                        } else {
                            item.isTalking = voiceActivityChange.isTalking
                            item.energyLevel = voiceActivityChange.energyLevel
                            item.hasAudioFloor = voiceActivityChange.hasAudioFloor()
                        }
                        item.hasVoiceLevelInfo = true
                        updatedRows.add(i)
                    }
                }
                firePresenterEvent(Events.PARTICIPANTS_VOICE_LEVEL_CHANGED, updatedRows)
            }
        }

        override fun onNetworkRecordingChanged(networkRecording: Boolean) {
            synchronized(mParticipantsLock) {
                val updatedRows = HashSet<Int>()
                for (i in mActiveParticipants.indices) {
                    val item: ParticipantListItemData = mActiveParticipants[i]
                    // Only moderator rows carry the network recording flag, matching how
                    // convertToSimpleItem sets it when it builds each item.
                    if (item.isModerator) {
                        item.isNetworkRecoding = networkRecording
                        updatedRows.add(i)
                    }
                }
                firePresenterEvent(Events.NETWORK_RECORDING_CHANGED, updatedRows)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The matcher is created before the listeners are registered, so any callback that arrives
        // already finds it set.
        participantMatcher = ParticipantMatcher(MATCHER_CACHE_SIZE, context)
        phoneCtrl.callsApi.addListener(mCallsListener)
        collaborationController.observable.attachWeakObserver(mVccsObserver)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Loads on every subscribe, so a screen that resubscribes gets a list rebuilt from the
        // current participant state.
        loadAllParticipants()
    }

    /**
     * Replaces only the active list. Invited and left entries survive a reload, and
     * CONFERENCE_FINISHED fires when no monitored conference exists.
     */
    private fun loadAllParticipants() {
        val monitoredConference = collaborationController.monitoredConference
        if (monitoredConference != null) {
            debug("Loading all participants...")
            // The argument false is passed as shown. Events are fired after the lock is released.
            val allParticipants: MutableList<ParticipantStatus> = ParticipantManager.getParticipants(false)
            synchronized(mParticipantsLock) {
                mActiveParticipants.clear()
                mActiveParticipants.addAll(convertAllToSimpleItems(allParticipants))
                sortParticipants()
            }
            firePresenterEvent(Events.PARTICIPANTS_UPDATED)
        } else {
            debug("No conference available")
            firePresenterEvent(Events.CONFERENCE_FINISHED)
        }
    }

    /**
     * Re-enters the same lock when called from inside synchronized blocks, which is allowed
     * because Java monitors are reentrant.
     */
    private fun sortParticipants() {
        synchronized(mParticipantsLock) {
            Collections.sort(
                mActiveParticipants
            ) { c1: ParticipantListItemData, c2: ParticipantListItemData ->
                if (c1.isModerator == c2.isModerator) {
                    // Long.signum of the difference avoids overflow from casting a long to an int.
                    // Example: c1 joined at 1000 and c2 at 2000 gives signum(1000) = 1, so c1
                    // sorts after c2 and the newest joiner comes first.
                    return@sort java.lang.Long.signum(c2.timeJoined - c1.timeJoined)
                }
                // Moderators sort before everyone else; the join time only decides order within
                // each group.
                return@sort if (c1.isModerator) -1 else 1
            }
            Collections.sort(
                mInvitedParticipants,
                Comparator<ParticipantListItemData> { c1: ParticipantListItemData, c2: ParticipantListItemData ->
                    java.lang.Long.signum(
                        c2.timeJoined - c1.timeJoined
                    )
                }
            )

            // The left list is ordered by most recent departure first, using the same signum trick
            // on timeLeft.
            Collections.sort(
                participantsThatHaveLeft,
                Comparator<ParticipantListItemData> { c1: ParticipantListItemData, c2: ParticipantListItemData ->
                    java.lang.Long.signum(
                        c2.timeLeft - c1.timeLeft
                    )
                }
            )
        }
    }

    /**
     * The presenter number and the voice activity table are read once for the whole batch rather
     * than once per participant. A null input gives an empty list.
     */
    private fun convertAllToSimpleItems(participants: List<ParticipantStatus>?): List<ParticipantListItemData> {
        val result: MutableList<ParticipantListItemData> = LinkedList()
        val presenter: ParticipantStatus? = ParticipantManager.getPresenter()
        val voiceActivityChangeList: SparseArray<OnVoiceActivityChanged> =
            collaborationController.getVoiceActivityChangeList()
        val presenterId: Int = presenter?.participantNumber ?: -1
        if (participants != null) for (i in participants.indices) {
            val voiceChange: OnVoiceActivityChanged? =
                voiceActivityChangeList.get(participants[i].participantNumber)
            result.add(
                convertToSimpleItem(
                    participants[i],
                    voiceChange,
                    presenterId,
                    presenterId
                )
            )
        }
        return result
    }

    /**
     * Items for invited buddies get an id from the hashCode of the buddy's uniqueIdentifier, so
     * the same buddy gets the same id on every call. Both time fields are set to the current time.
     */
    private fun convertToParticipants(participants: List<XmppBuddy>): List<ParticipantListItemData> {
        val result: MutableList<ParticipantListItemData> = LinkedList()
        for (buddy in participants) {
            val uniqueIdentifier: String = buddy.uniqueIdentifier
            val displayName: String = buddy.displayName
            val imAddress: String? = buddy.imAddress
            val data: ParticipantListItemData = ParticipantListItemDataBuilder()
                .setXmppJid(imAddress)
                .setName(displayName)
                .setSipNumber(imAddress)
                .setId(uniqueIdentifier.hashCode())
                .setTimeJoined(System.currentTimeMillis())
                .setTimeLeft(System.currentTimeMillis())
                .create()
            result.add(data)
        }
        return result
    }

    @SuppressLint("StringFormatMatches")
    private fun convertToSimpleItem(
        detail: ParticipantStatus,
        voiceChanges: OnVoiceActivityChanged?,
        presenterId: Int,
        designatedId: Int
    ): ParticipantListItemData {
        val handle: Int = detail.participantNumber
        debug("Converting participant " + detail.displayName + "[" + handle + "] with SIP " + detail.sipUsername)
        // capability bits: 2 = audio call, 8 = presenter, 4 = video
        val isCallCapable: Boolean =
            (detail.capabilites and 2) == 2
        val isPresenterCapable: Boolean =
            (detail.capabilites and 8) == 8
        val isVideoCapable: Boolean =
            (detail.capabilites and 4) == 4
        var displayName: String? = detail.displayName
        val sipUsername: String? = detail.sipUsername
        // With an empty name the unknown-participant string is formatted with the SIP username, so
        // a row always has a display name.
        if (TextUtils.isEmpty(displayName)) {
            var formatter: String = getString(R.string.tCollab_ParticipantUnknown)
            displayName = String.format(formatter, sipUsername)
        }
        var label: String? = null
        // Participant type 2 gets the web label, type 1 the dial-in label, and types 3 to 5 the
        // generic label formatted with the app name. Any other type keeps a null label.
        when (detail.geParticipantType()) {
            2 -> {
                label = getString(R.string.tCollab_ParticipantLabelWeb)
            }

            1 -> {
                label = getString(R.string.tCollab_ParticipantLabelDialIn)
            }

            3, 4, 5 -> {
                var format: String = getString(R.string.tCollab_ParticipantLabel)
                val appName: String = getString(R.string.app_name)
                label = String.format(format, appName)
            }

            else -> {
                debug("Unknown participant type for: $displayName")
            }
        }
        // The host label overrides any label chosen from the participant type.
        if (detail.isModerator) {
            label = getString(R.string.tCollab_ParticipantLabelHost)
        }
        val isPresenting: Boolean
        // The screen-share config is queried only for presenter-capable participants. A row is
        // presenting only when sharing is active and its number equals the config's
        // presenterHandle.
        if (isPresenterCapable) {
            val screenShareConfig: ScreenShareConfig?
            screenShareConfig = collaborationController.GetScreenShareConfig()
            isPresenting = screenShareConfig != null && screenShareConfig.isActive && detail.participantNumber == screenShareConfig.presenterHandle
        } else {
            isPresenting = false
        }
        // Example: with designatedId 7, participant 7 is marked designated only if its presenter
        // capability bit is set; participant 8 is never designated.
        val isDesignated: Boolean = designatedId == detail.participantNumber && isPresenterCapable
        val muted: Boolean = detail.isMuted
        val recording: Boolean = detail.isRecording
        val imAddress: String? = detail.xmppUsername
        val startTime: Long = detail.startTime
        val endTime: Long = detail.endTime
        val isModerator: Boolean = detail.isModerator
        val hasVideoFloor: Boolean = detail.hasVideoFloor
        // Only moderators show the controller's network recording status, matching what
        // onNetworkRecordingChanged later updates in place.
        val isNetworkRecoding: Boolean = detail.isModerator && collaborationController.networkRecordingStatus
        // Without a voice activity entry the item gets no voice info, not talking, no audio floor
        // and energy level -1.
        val d: ParticipantListItemData = ParticipantListItemDataBuilder()
            .setId(handle) //used as unique identifier
            .setSipNumber(sipUsername)
            .setName(displayName)
            .setXmppJid(imAddress)
            .setLabel(label)
            .setIsMuted(muted)
            .setIsRecording(recording)
            .setIsCallCapable(isCallCapable)
            .setIsPresenterCapable(isPresenterCapable)
            .setIsVideoCapable(isVideoCapable)
            .setIsPresenting(isPresenting)
            .setIsDesignated(isDesignated)
            .setTimeJoined(startTime)
            .setTimeLeft(endTime)
            .setIsModerator(isModerator)
            .setHasVideoFloor(hasVideoFloor)
            .setHasVoiceLevelInfo(voiceChanges != null)
            .setIsTalking(voiceChanges != null && voiceChanges.isTalking)
            .setHasAudioFloor(voiceChanges != null && voiceChanges.hasAudioFloor())
            .setEnergyLevel(if (voiceChanges != null) voiceChanges.energyLevel else -1)
            .setIsNetworkRecoding(isNetworkRecoding)
            .create()
        return d
    }

    /**
     * Builds a buddy key only from the first active XMPP account, taking its user-at-domain string
     * through removePortFromDomain. With no active XMPP account it returns an empty string.
     */
    fun getBuddyKeyForJid(jid: String?): String {
        val xmppAccounts: MutableList<Account> =
            accounts.getAccounts(AccountsFilter.ACTIVE_XMPP)
        if (!xmppAccounts.isEmpty()) {
            var domain: String = ImpsUtils.getUserAtDomainForAccount(xmppAccounts[0])!!
            domain = ImpsUtils.removePortFromDomain(domain)
            val accountType: EAccountType = EAccountType.Xmpp
            return BuddyKeyUtils.getNewBuddyKey(accountType, domain, jid!!)
        }
        return ""
    }

    fun invitePeople(participantsToInvite: List<XmppBuddy>) {
        // Buddy keys are collected into a set, so a buddy listed twice is invited once.
        val buddyKeys =
            participantsToInvite.map { it.uniqueIdentifier }.toSet()
        val participantsSet: ParticipantsSet =
            ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(buddyKeys))
        val key: String = participantsSet.serializedParticipantKeys
        val chatType: Int = ChatType.XMPP.typeId
        mPendingChatInvites.add(PendingChatInvite(participantsSet, key, chatType))
        // Disposing the previous subscription is harmless for queued invites, because the new
        // subscription's callback drains every invite still in the queue.
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().inviteUrl.subscribe(
            { (url, _): ReactiveCollabApiImpl.ConferenceInvite ->
                var anySent = false
                // Each participant key is sent as its own message to a single-member participant
                // set. The group's serialized key is passed as the chat key of every message.
                while (!mPendingChatInvites.isEmpty()) {
                    val invite: PendingChatInvite? = mPendingChatInvites.poll()
                    if (invite != null) {
                        for (keyToSend in invite.participants) {
                            val convType: ChatType =
                                ChatType.typeFromInt(invite.chatType)
                            chatApi.sendMessage(
                                ParticipantsSet(keyToSend.toString()),
                                url,
                                convType,
                                invite.chatKey
                            )
                            anySent = true
                        }
                    }
                }
                // INVITE_SUCCESS fires only if at least one message went out, so an emission with
                // an empty queue fires nothing.
                if (anySent) {
                    firePresenterEvent(Events.INVITE_SUCCESS)
                }
            },
            { throwable: Throwable? -> firePresenterEvent(Events.INVITE_FAIL) })
        //update local lists with the invited buddies
        val ppl: List<ParticipantListItemData> = convertToParticipants(participantsToInvite)
        // The local lists are updated right away, without waiting for the invite URL. removeAll
        // followed by addAll replaces an earlier entry for the same buddy with a new one carrying
        // the current time.
        synchronized(mParticipantsLock) {
            mInvitedParticipants!!.removeAll(ppl)
            mInvitedParticipants!!.addAll(ppl.filterNotNull())
            participantsThatHaveLeft.removeAll(ppl)
        }
        // No sort runs here, so the new invited rows stay at the end of the list until the next
        // sortParticipants call.
        firePresenterEvent(Events.PARTICIPANTS_UPDATED)
    }

    /**
     * These control methods only delegate to the collaboration controller. The list changes they
     * cause arrive later through the observer callbacks.
     */
    fun toggleMuteAllParticipant(toggle: Boolean) {
        collaborationController.setMuteAllParticipant(toggle)
    }

    fun toggleLockBridgeMute(toggle: Boolean) {
        collaborationController.setLockBridgeMute(toggle)
    }

    /**
     * Read live from the controller each time, so the value always reflects the controller's
     * current state and is never cached here.
     */
    val isMuteAllParticipantOn: Boolean
        get() = collaborationController.isMuteAllParticipants()

    val isLockBridgeMute: Boolean
        get() = collaborationController.isLockBridgeMute()

    fun muteParticipant(newState: Boolean, id: Int) {
        collaborationController.muteParticipant(newState, id)
    }

    fun setScreenSharePresenter(id: Int) {
        collaborationController.setScreenSharePresenter(id)
    }

    fun setVideoFloor(id: Int) {
        collaborationController.setVideoFloor(id)
    }

    fun kickParticipant(id: Int) {
        collaborationController.kickParticipant(id)
    }

    val isCurrentUserModerator: Boolean
        get() = ParticipantManager.isCurrentUserModerator()

    fun hidePrivateChat(): Boolean {
        // Returns the guest-access flag of the monitored conference, so it must only be called
        // while a monitored conference exists.
        return collaborationController.monitoredConference!!.isGuestAccess
    }

    val hostParticipantId: Int
        get() {
            val vccsConference = collaborationController.monitoredConference
            // Falls back to -1 when there is no monitored conference or it has no details.
            return vccsConference?.details?.socketParticipantNumber ?: -1
        }

    /**
     * The returned provider is bound to the list instance passed in, not to the field, so later
     * reassignments of the field do not reach it.
     */
    private fun createDataProvider(source: MutableList<ParticipantListItemData>?):  ISimpleDataProvider<ParticipantListItemData> {
        return object : ISimpleDataProvider<ParticipantListItemData> {
            override fun getItemsCount(): Int =
                synchronized(mParticipantsLock) {
                    // The count and item reads each take the lock separately. A list change
                    // between them can move or remove the item at a position a caller got from the
                    // count.
                    source!!.size
                }

            override fun getItemAt(position: Int): ParticipantListItemData? {
                synchronized(mParticipantsLock) {
                    return source!!.get(position)
                }
            }

            /**
             * clean empties the shared list itself, so the presenter's own list is cleared as
             * well.
             */
            override fun clean() {
                synchronized(mParticipantsLock) {
                    source!!.clear()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown reverses onCreate. Listeners are detached before the lists and the matcher are
        // cleared, which keeps callbacks from running against a finished matcher.
        collaborationController.observable.detachObserver(mVccsObserver)
        phoneCtrl.callsApi.removeListener(mCallsListener)
        mPendingChatInvites.clear()
        participantMatcher!!.finish()
        participantMatcher = null
        synchronized(mParticipantsLock) {
            mActiveParticipants.clear()
            mInvitedParticipants!!.clear()
            participantsThatHaveLeft.clear()
            mInvitedParticipants = null
        }
    }

    /**
     * The serialized participant keys serve as the chat key for every message sent for this
     * invite, and chatType is stored as its int id.
     */
    private class PendingChatInvite(
        val participants: ParticipantsSet,
        val chatKey: String,
        val chatType: Int
    )
}
