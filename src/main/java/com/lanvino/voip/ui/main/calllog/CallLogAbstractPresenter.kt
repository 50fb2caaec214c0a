/*
 * Base presenter for a call log list: it turns stored call records, and push-to-talk records when
 * that feature is on, into one filtered, grouped list and keeps it current. Setting `filter` or
 * starting in `onCreate` subscribes `restartGetAll`, which filters and groups the entities on an
 * io thread through the subclass hooks and hands the result to `onCallLogDataChanged` on the main
 * thread. That method swaps `mGroupedList` and fires an event for the view. It then looks up
 * contact details for the visible window of groups, which `onScrolling` and `onScrollStopped`
 * track. `onSubscribe` and `onUnsubscribe` must be called in pairs because they register and
 * unregister a receiver and a buddy observer. `onDestroy` disposes every stream for good.
 */
package com.lanvino.voip.ui.main.calllog

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle

import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.calllog.remoteDefaultDisplayName
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.combineLatest
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlin.properties.Delegates

/**
 * Subclasses decide how entities merge into groups and which group stays expanded. This class owns
 * the shared list, the streams and the per-row contact lookups.
 */
abstract class CallLogAbstractPresenter : AbstractPresenter() {

    private val TAG = "CallLogAbstractPresenter"

    /**
     * When a subclass returns false, no missed-count stream is started in `onCreate` and the
     * conference tab reports hidden.
     */
    open fun isTabsVisible() = true
    /**
     * Re-evaluated on every read, so it follows the collaboration controller's current
     * availability.
     */
    val isConferenceTabVisible: Boolean get() = isTabsVisible() && collaborationController.isCollabAvailable()

    /**
     * Copy-on-write because the main thread replaces its contents while io-thread work reads it;
     * readers that iterate see a stable snapshot.
     */
    val mGroupedList: MutableList<CallLogItemModel> = CopyOnWriteArrayList<CallLogItemModel>()
    /**
     * Lives until `onDestroy`; it holds the missed-count stream, the contacts stream and
     * record-deletion updates.
     */
    private val mDisposables = CompositeDisposable()
    private val mClearMissedDisposable = CompositeDisposable()
    /**
     * Holds the running window lookups. `stopUpdatingContactInfo` clears it rather than disposing
     * it, so it can take new work afterwards.
     */
    private val mDoUpdatingContactInfoDisposables = CompositeDisposable()

    /**
     * Per-row contact and photo lookups, stored under their list index so `onViewRecycled` can
     * drop the one for a recycled row.
     */
    private val mUpdateGroupDisposables: SparseArrayDisposable = SparseArrayDisposable()
    /**
     * Orientation seen at the last zero-dy scroll report; a difference tells `onScrolling` the
     * screen was rotated.
     */
    private var mOrientation: Int
    private var mFirstVisiblePosition: Int = 0
    /**
     * Before the first scroll report the window is rows 0 through 10, so the first lookup covers
     * 10 - 0 + 1 = 11 rows.
     */
    private var mLastVisiblePosition: Int = 10
    /**
     * Pending delayed restart from `restartUpdatingContactInfo`; disposed so that only the latest
     * request runs.
     */
    private var mRestartUpdatingContactInfoDisposable: Disposable? = null
    /**
     * The single live list pipeline; it is replaced on every filter change.
     */
    private var mGetAllDisposable: Disposable? = null

    /**
     * The handler runs on every assignment, even when the new filter equals the old one. The list
     * pipeline is rebuilt so the new filter takes effect at once. Running contact lookups are
     * stopped because their row indices will no longer match the new list.
     */
    var filter: CallLogFilter by Delegates.observable(CallLogFilter(CallLogFilter.FilterType.ALL)) { _, oldVal, newVal ->

        Log.d(TAG, "FilterType property changed (type): ${oldVal.type} -> ${newVal.type}")
        Log.d(TAG, "FilterType property changed (query): ${oldVal.query} -> ${newVal.query}")

        // Leaving the MISSED tab counts as having seen the missed calls, so the unread marks are
        // cleared only on that transition.
        if (oldVal.type == CallLogFilter.FilterType.MISSED && newVal.type != CallLogFilter.FilterType.MISSED) {

            val updateMissedAsSeen = mutableListOf(mCallLogRepo.markAllRead())

            //Handling seen logs in case PTT Feature is on
            if (isPttOn()) updateMissedAsSeen.add(pttCallLog.markAllAsSeen())

            // Both mark-as-read jobs run at once; the merged Completable completes when all of
            // them finish and reports the first error.
            mClearMissedDisposable += Completable.merge(updateMissedAsSeen)
                    .subscribe(
                            { Log.d(TAG, "Filter changed to: ${newVal.type} updating all logs as seen") },
                            { e -> CrashInDebug.with(TAG, "Error occurred while marking all call logs as read.", e) })
        }

        firePresenterEvent(Events.UPDATE_SELECTED_TAB)
        stopUpdatingContactInfo()
        restartGetAll()
    }

    /**
     * These getters read the graph on every access and cache nothing.
     */
    private val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val settings: Settings get() = BriaGraph.settings
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk
    private val mContactsApi: ContactsApiImpl get() = BriaGraph.contactsApi
    protected val mCallLogRepo: CallLogRepository get() = BriaGraph.callLogRepo
    protected val pttCallLog: PttCallLog get() = BriaGraph.pttCallLog

    /**
     * Called on an io thread with entities that already pass `filter`; the returned list is what
     * the view shows.
     */
    protected abstract fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel>
    /**
     * Receives a mutable copy of the merged list on an io thread before delivery, so it may set
     * which group is expanded.
     */
    protected abstract fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel>
    abstract val title: String
    abstract fun onScreenNewConfig(parcelable: Bundle?)

    protected abstract fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel>
    private val buddies get() = BriaGraph.buddies

    /**
     * Captures the starting orientation so the first zero-dy scroll report after a rotation can be
     * detected.
     */
    init {
        mOrientation = resources.configuration.orientation
    }

    override fun onCreate() {
        super.onCreate()

        if (isTabsVisible()) {

            // Missed counts from the call log, plus unseen PTT logs when PTT is enabled, are
            // merged into one stream.
            val merge = mutableListOf(mCallLogRepo.getCountOfUnreadMissedCalls())

            if (isPttOn()) merge.add(pttCallLog.countOfUnseenMissedLogs())

            // `distinctUntilChanged` compares consecutive values across both merged sources, so a
            // PTT count that equals the preceding call-log count is dropped. Each remaining
            // positive count switches to the MISSED tab. The setter already fires
            // UPDATE_SELECTED_TAB, so that event fires twice.
            mDisposables += Flowable.merge(merge).distinctUntilChanged().filter { it > 0 }
                    .subscribeBy(
                            onError = { CrashInDebug.with(TAG, "CallLogApi.getCountOfUnreadMissedCalls error", it) },
                            onComplete = { Log.w(TAG, "CallLogApi.getCountOfUnreadMissedCalls complete") },
                            onNext = {
                                filter = CallLogFilter(CallLogFilter.FilterType.MISSED)
                                firePresenterEvent(Events.UPDATE_SELECTED_TAB)
                            }
                    )
        }

        // Starts the list pipeline with the default ALL filter, or with MISSED if the count stream
        // above has already switched it.
        restartGetAll()

        // `throttleFirst` passes the first contacts change in each one-second window and drops the
        // rest, so a burst of edits triggers one re-resolve, which runs on an io thread.
        mDisposables += mContactsApi.observable
                .subscribeOn(Schedulers.io())
                .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeBy(
                        onError = { CrashInDebug.with(TAG, "ContactsApi.getObservable error", it) },
                        onComplete = { Log.w(TAG, "ContactsApi.getObservable complete") },
                        onNext = { onContactsChanged() }
                )
    }

    private fun restartGetAll() {

        // Only one pipeline may feed `onCallLogDataChanged`; otherwise old and new filters would
        // overwrite each other's results.
        mGetAllDisposable?.dispose()

        // `filter` is read on each emission, so every database change is filtered with the current
        // value.
        val getAllPtt: Flowable<List<CallLogItemModel>> = pttCallLog.changes()
                .map { it.filter { filter.filter(it) } }
                .map { buildGroupedListFromPttCallLogEntities(it) }

        val getAllCallLog: Flowable<List<CallLogItemModel>> = mCallLogRepo.getAll()
                .map { it.filter { callLogEntity: CallLogEntity -> filter.filter(callLogEntity) } }
                .map { buildGroupedListFromCallLogEntities(it).also { updateGroupsDisplayName(it) } }

        // Merging depends on the FeaturePushToTalk setting, while the missed-count and mark-read
        // paths check `pushToTalk.isEnabled` instead.
        val result = if (settings.getBool(ESetting.FeaturePushToTalk))
            // `combineLatest` emits nothing until both sources have emitted once; after that, a
            // change in either source rebuilds the merged list. Newest items come first, so a call
            // group created at 300 sorts before a PTT group created at 200.
            getAllPtt.combineLatest(getAllCallLog).map { listOf(it.first, it.second).flatten().sortedByDescending { ent -> ent.createdAt() } }
        else
            getAllCallLog


        // The expansion hook runs on the io thread; only the finished list is observed on the main
        // thread.
        mGetAllDisposable = result
                .map { updateExpanedPosition(it.toMutableList()) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { CrashInDebug.with(TAG, "CallLogApi.getAll error", it) },
                        onComplete = { Log.w(TAG, "CallLogApi.getAll complete") },
                        onNext = ::onCallLogDataChanged
                )
    }

    override fun onDestroy() {
        super.onDestroy()
        mGetAllDisposable?.dispose()
        // A disposed CompositeDisposable disposes anything added later at once, so no stream can
        // restart after this point.
        mDisposables.dispose()
        mClearMissedDisposable.dispose()
        mDoUpdatingContactInfoDisposables.dispose()
        mUpdateGroupDisposables.dispose()
    }

    override fun onSubscribe() {
        super.onSubscribe()
        firePresenterEvent(Events.DATA_SET_CHANGED)
        firePresenterEvent(Events.UPDATE_SELECTED_TAB)

        // ACTION_TIME_TICK arrives once a minute and can only reach a receiver registered at
        // runtime. Each tick makes the view redraw.
        context.applicationContext.registerReceiver(mTimeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
        // Attached weakly, so this observer does not keep the presenter reachable; it is detached
        // again in `onUnsubscribe`.
        buddies.observable.attachWeakObserver(mBuddyObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        // Android throws if this receiver was never registered, so this must follow a matching
        // `onSubscribe`.
        context.applicationContext.unregisterReceiver(mTimeTickReceiver)
        buddies.observable.detachObserver(mBuddyObserver)
        stopUpdatingContactInfo()
    }

    private val mTimeTickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            firePresenterEvent(Events.DATA_SET_CHANGED)
        }
    }

    /**
     * Reacts to buddy changes. A presence change only redraws if some group carries that buddy
     * key, while removals and list updates make every group re-resolve its contact.
     */
    private val mBuddyObserver = object : Buddies.IObserver {
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            val buddyKey = BuddyKeyUtils.getNewBuddyKey(buddy)
            val item = findGroupItemBy(buddyKey)
            if (item != null) {
                // we found item to update
                firePresenterEvent(Events.DATA_SET_CHANGED)
            }
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            onContactsChanged()
        }

        override fun onBuddyListUpdated() {
            onContactsChanged()
        }
    }

    //region UI Events

    fun onItemDeleteCallRecordButtonClicked(position: Int) {
        // Only asks the view for confirmation; the deletion itself happens in
        // `onDeleteCallRecordConfirmed` with the same position.
        firePresenterEvent(Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION, position)
    }

    fun onItemShareCallRecordButtonClicked(position: Int) {
        // `position` must be a valid list index; the safe cast only returns null when that row is
        // a group.
        val item = getContentItemAt(position) ?: return
        // When the recording file has no resolvable URI, nothing is shown.
        RecordingUtils.getFileUri(context, item.recordFileName)?.let { uri ->
            val buddy = findGroupItemBy(item)
            // An item that belongs to no group is shared with an empty name.
            val name = buddy?.displayName ?: ""
            val message = getString(R.string.tCallRecordingShareText, name)
            firePresenterEvent(Events.SHOW_SHARE_RECORD_VIEW, Pair(uri, message))
        }
    }

    fun onItemSaveCallRecordButtonClicked(position: Int) = Unit

    fun onItemPlayCallRecordButtonClicked(position: Int) {
        // Playback is refused while any call exists, and a long message explains why.
        if (phoneCtrl.callCount != 0) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tCannotPlayRecordingDuringCall))
            Log.w(TAG, "Call in progress, cannot play recording during a call.")

        } else {
            getContentItemAt(position)?.let { contentItem ->
                RecordingUtils.getFileUri(context, contentItem.recordFileName)?.let { fileUri ->
                    firePresenterEvent(Events.SHOW_PLAY_RECORD_VIEW, fileUri)
                }
            }
        }
    }

    fun onDeleteCallRecordConfirmed(position: Int) {
        val contentItem = getContentItemAt(position)
        if (contentItem == null) {
            return
        }

        // The file is deleted first; if that fails, the database row keeps its file name and the
        // user sees an error.
        val isDeleted = RecordingUtils.deleteFile(context, contentItem.recordFileName)
        if (!isDeleted) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tFailedToDeleteRecording))
            return
        }

        // The content id is the entity id as a string (see `buildContent`), so it is parsed back
        // to a Long for the lookup.
        mDisposables += mCallLogRepo.get(contentItem.id.toLong())
                .flatMapSingle { entity: CallLogEntity ->
                    entity.recordFileName = ""
                    mCallLogRepo.update(entity)
                }.subscribeBy(
                        onError = { CrashInDebug.with(TAG, "UPDATE entity in DB error", it) },
                        onSuccess = { Log.w(TAG, "Successfully deleted audio record : " + Thread.currentThread()) }
                )
    }
    //endregion

    fun isListEmpty(): Boolean = mGroupedList.isEmpty()

    /**
     * Builds a group that holds one call; its id is the entity id prefixed with "g" (id 42 gives
     * "g42"), which keeps it apart from its content item's id "42".
     */
    protected fun buildGroup(callLogEntity: CallLogEntity): CallLogGroupItem {

        val groupId = "g${callLogEntity.id}"
        val phone = SipAddressUtils.removeDomain(callLogEntity.number)
        val name = callLogEntity.remoteDefaultDisplayName
        val group = CallLogGroupItem(
                groupId,
                phone,
                displayName = name,
                date = callLogEntity.date,
                accountName = callLogEntity.accountUsername,
                accountId = callLogEntity.accountId,
                accountDomain = callLogEntity.accountDomain,
                remoteDomain = callLogEntity.remoteDomain,
                hostedCollab = callLogEntity.hostedCollab
        )
        group.callTypes.add(callLogEntity.callType)
        val item = buildContent(callLogEntity)
        group.items.add(item)
        return group
    }

    protected fun buildContent(callLogEntity: CallLogEntity): CallLogContentItem {
        // With remote sync on, COMPLETED_ELSEWHERE calls can be called back; without it they
        // cannot. A duration of -1 disables callback in both cases, as does a missed call.
        val isCallbackEnabled = if (BriaGraph.settings.getBool(ESetting.FeatureRemoteSync)) {
            callLogEntity.callType != CallType.MISSED && callLogEntity.durationSeconds != -1
        } else {
            callLogEntity.callType != CallType.MISSED &&
                    callLogEntity.callType != CallType.COMPLETED_ELSEWHERE &&
                    callLogEntity.durationSeconds != -1
        }
        // The unnamed flags follow from the entity: forwarded when `forwardedTo` is non-empty,
        // missed for MISSED calls, the callback result above, has-recording when `recordFileName`
        // is non-empty, then a constant false.
        return CallLogContentItem(
                callLogEntity.id.toString(),
                callLogEntity.callType,
                callLogEntity.date,
                callLogEntity.durationSeconds,

                callLogEntity.recordFileName,
                callLogEntity.forwardedTo,
                callLogEntity.forwardedTo.isNotEmpty(),
                callLogEntity.callType == CallType.MISSED,
                isCallbackEnabled,
                callLogEntity.recordFileName.isNotEmpty(),
                false,
                remoteName = callLogEntity.remoteName,
                hostedCollab = callLogEntity.hostedCollab,
                deviceName = callLogEntity.deviceName,
                externalId = callLogEntity.externalId,
                isPttItem = false
        )
    }

    /**
     * PTT entries have no account, so the account id is -1. The remote id serves as both number
     * and display name. For one-to-one sessions the remote domain is the part after '@'
     * ("user@host" gives "host"); without an '@' it is the whole id.
     */
    protected fun buildGroupFromPttCallLogEntity(entity: PttCallLogEntity): CallLogGroupItem {

        val groupId = "g${entity.id}"
        val group = CallLogGroupItem(
                id = groupId,
                number = entity.remoteId,
                displayName = entity.remoteId,
                date = entity.createdAt,
                accountId = -1,
                accountDomain = "",
                remoteDomain = if (entity.sessionType == PttSessionType.ONE_TO_ONE) entity.remoteId.substringAfter('@') else "",
                hostedCollab = false,
                type = if (entity.sessionType == PttSessionType.ONE_TO_ONE) GroupType.PTT_ONE_TO_ONE else GroupType.PTT_ONE_TO_MANY
        )

        group.callTypes.add(entity.callType.mapToCallLogType())

        val item = buildContentFromPttCallLogEntity(entity)

        group.items.add(item)
        return group
    }

    /**
     * PTT items have no recording or forwarding, callback is always disabled, and `isPttItem` lets
     * the view tell them apart.
     */
    protected fun buildContentFromPttCallLogEntity(entity: PttCallLogEntity) = CallLogContentItem(
            entity.id.toString(),
            entity.callType.mapToCallLogType(),
            entity.createdAt,
            0, // PTT have no duration
            "",
            "",
            false,
            entity.callType == PttCallType.MISSED,
            false,
            false,
            false,
            remoteName = entity.remoteDisplayName,
            hostedCollab = false,
            deviceName = "",
            externalId = "",
            isPttItem = true
    )

    /**
     * An exhaustive `when`, so a new PttCallType value will not compile until it is mapped here.
     */
    protected fun PttCallType.mapToCallLogType() = when (this) {
        PttCallType.MISSED -> CallType.MISSED
        PttCallType.INCOMING -> CallType.INCOMING
        PttCallType.OUTGOING -> CallType.OUTGOING
    }

    //region Group Data Utils

    @Synchronized
    protected fun onCallLogDataChanged(newGroupedList: List<CallLogItemModel>) {
        // Lookups are stopped before the swap because they are keyed by index and would write
        // results into the wrong rows afterwards.
        stopUpdatingContactInfo()

        val oldSize = mGroupedList.size
        mGroupedList.clear()
        mGroupedList.addAll(newGroupedList)


        // Only the size is compared: a list with the same length but different contents fires
        // DATA_SET_CHANGED, and a different length fires DATA_SET_SIZE_CHANGED.
        if (oldSize != mGroupedList.size) {
            firePresenterEvent(Events.DATA_SET_SIZE_CHANGED)
        } else {
            firePresenterEvent(Events.DATA_SET_CHANGED)
        }

        // Looks up contacts again for the current visible window of the new list.
        restartUpdatingContactInfo()
    }

    /**
     * Returns the first group whose buddy key matches, or null. The cast assumes `isGroup()` is
     * only true for CallLogGroupItem.
     */
    protected fun findGroupItemBy(buddyKey: String): CallLogGroupItem? {
        return mGroupedList
                .filter { it.isGroup() }
                .map { it as CallLogGroupItem }
                .find { it.buddyKey == buddyKey }
    }

    /**
     * Uses `contains`, so the match relies on the content item's equality.
     */
    protected fun findGroupItemBy(contentItem: CallLogContentItem): CallLogGroupItem? {
        return mGroupedList
                .filter { it.isGroup() }
                .map { it as CallLogGroupItem }
                .find { it.items.contains(contentItem) }
    }

    protected fun getGroupItemAt(position: Int): CallLogGroupItem? {
        // -1 and indices past the end return null, and so does a row that holds a content item.
        if (position == -1) return null
        if (position > mGroupedList.size - 1) return null

        return mGroupedList[position] as? CallLogGroupItem
    }

    /**
     * Returns a group only if it is a PTT group, meaning its type is not DEFAULT.
     */
    protected fun getPttGroupItemAt(position: Int): CallLogGroupItem? = getGroupItemAt(position)?.takeIf { it.type != GroupType.DEFAULT }

    /**
     * No bounds check here, unlike `getGroupItemAt`; the caller must pass a valid index.
     */
    protected fun getContentItemAt(position: Int): CallLogContentItem? = mGroupedList[position] as? CallLogContentItem

    protected fun isGroup(position: Int): Boolean = mGroupedList[position].isGroup()

    /**
     * Index of the first expanded group, or -1 if none; `return` inside the inline
     * `forEachIndexed` leaves the getter directly.
     */
    protected val expandedPosition: Int get() {
        mGroupedList.forEachIndexed { index, item ->
            if (item.isGroup() && (item as CallLogGroupItem).isExpanded) {
                return index
            }
        }
        return -1
    }

    /**
     * Same scan as `expandedPosition`, but for the selected flag.
     */
    protected val selectedPosition: Int get() {
        mGroupedList.forEachIndexed { index, item ->
            if (item.isGroup() && (item as CallLogGroupItem).isSelected) {
                return index
            }
        }
        return -1
    }

    protected fun updateGroupsDisplayName(groupedList: List<CallLogItemModel>) {
        groupedList.forEach { (it as? CallLogGroupItem)?.updateDisplayName() }
    }
    //endregion

    //region Update Contact Info

    private fun onContactsChanged() {
        stopUpdatingContactInfo()
        // Marking every group as stale makes `updateGroup` clear old contact data even for groups
        // that had no contact, if no contact is found now.
        mGroupedList.mapNotNull { it as? CallLogGroupItem }.forEach { it.isContactInfoDeprecated = true }
        restartUpdatingContactInfo()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first permission and its result are checked; granting READ_CONTACTS re-runs the
        // lookups for the visible window.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            when (permissions.firstOrNull()) {
                Manifest.permission.READ_CONTACTS -> restartUpdatingContactInfo()
            }
        }
    }

    @Synchronized
    private fun restartUpdatingContactInfo(delay: Long = 0L) {
        // The window is read when the action runs, not when it is scheduled. For example, first 5
        // and last 14 give a start of 5 and a length of 10.
        val updateAction: (Long) -> Unit = {
            stopUpdatingContactInfo()
            val startPosition = mFirstVisiblePosition
            val length = mLastVisiblePosition - mFirstVisiblePosition + 1
            startUpdatingContactInfo(startPosition, length, true)
        }
        // A later call cancels a pending delayed one, so several calls within 400 ms collapse into
        // the last one.
        mRestartUpdatingContactInfoDisposable?.dispose()
        if (delay == 0L) {
            // With no delay the update runs at once on the caller's thread.
            updateAction(0)
        } else {

            mRestartUpdatingContactInfoDisposable = Observable.timer(delay, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(Schedulers.io())
                    .subscribeBy(
                            onError = { Log.e(TAG, "Contact info updated error", it) },
                            onComplete = { Log.d(TAG, "Contact info updated completed") },
                            onNext = updateAction
                    )
        }
    }

    private fun stopUpdatingContactInfo() {
        mRestartUpdatingContactInfoDisposable?.dispose()
        // `clear` disposes the current work but keeps both containers usable for the next start.
        mDoUpdatingContactInfoDisposables.clear()
        mUpdateGroupDisposables.clear()
    }

    private fun startUpdatingContactInfo(startPosition: Int, count: Int, isScrollDown: Boolean) {
        // Adds to the running lookups without stopping earlier ones, so scroll-driven batches can
        // overlap.
        mDoUpdatingContactInfoDisposables += doUpdatingContactInfo(startPosition, count, isScrollDown)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                        onError = { Log.d(TAG, "Update data with contacts error", it) },
                        onComplete = { Log.d(TAG, "Contact info updated") }
                )
    }

    private fun doUpdatingContactInfo(startPosition: Int, count: Int, isScrollDown: Boolean): Completable {
        return Completable.create { emitter: CompletableEmitter ->
            val endPosition = startPosition + if (isScrollDown) count - 1 else -(count - 1)
            val list = ArrayList<CallLogItemModel>()
            // Walks a private copy, so list swaps during the walk cannot shift the indices being
            // visited.
            list.addAll(mGroupedList)

            // A start outside the list completes with no work; an end past the list just stops at
            // its last item.
            if (startPosition < 0 || (list.size - 1) < startPosition) {
                emitter.onComplete()
                return@create
            }

            if (isScrollDown) {
                val iterator = list.listIterator(startPosition)
                while (iterator.hasNext()) {
                    val index = iterator.nextIndex()
                    val item = iterator.next()
                    if (index > endPosition || emitter.isDisposed) {
                        break
                    }
                    updateGroup(item, index)
                }
            } else {
                // The iterator starts one past `startPosition` so that the first `previous()`
                // returns `startPosition` itself.
                val iterator = list.listIterator(startPosition + 1)
                while (iterator.hasPrevious()) {
                    val index = iterator.previousIndex()
                    val item = iterator.previous()
                    // Checking `isDisposed` on each step lets `stopUpdatingContactInfo` end a long
                    // walk early.
                    if (index < endPosition || emitter.isDisposed) {
                        break
                    }
                    updateGroup(item, index)
                }
            }

            emitter.onComplete()
        }
    }

    private fun updateGroup(group: CallLogItemModel, index: Int) {
        if (!group.isGroup() || group !is CallLogGroupItem) {
            return
        }

        // Conference and voicemail groups are never matched to a contact.
        val item = group.takeIf { !it.isConference() && !it.isVoiceMail() } ?: return

        debug("callLogTest: index $index, start")

        // The `map` waits on the io thread for the contact's photo before emitting. `onSuccess`
        // then asks for the photo again on the main thread and blocks until it arrives.
        val disposable = item.getAssociatedContact()
                .map {
                    it.getPhotoAsMaybe(context).blockingGet()
                    it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { e -> Log.d(TAG, "callLogTest: index $index, error: $e") },
                        onComplete = {
                            debug("callLogTest: index $index, complete")
                            if (item.contactId.isNotEmpty() || item.isContactInfoDeprecated) {
                                item.contactId = ""
                                item.buddyKey = null
                                item.displayName = if (item.type != GroupType.PTT_ONE_TO_MANY) item.remoteName ?: item.displayName else item.displayName
                                item.contactPhoto = null
                                item.numberType = ""
                                item.externalId = ""

                                // Carries the row index so the view can redraw that single row.
                                firePresenterEvent(Events.DATA_SET_UPDATED, index)
                            }
                        },
                        onSuccess = { contact ->
                            debug("callLogTest: index $index, success")
                            item.contactId = contact.id
                            item.buddyKey = contact.buddyKey ?: item.buddyKey
                            item.displayName = contact.displayName ?: item.displayName
                            item.contactPhoto = contact.getPhotoAsMaybe(context).blockingGet()
                            item.numberType = contact.allPhoneNumbers.find { item.compareNumber(it.number) }?.let { it.getSubTypeString(context) ?: item.numberType } ?: item.numberType
                            item.externalId = contact.friendKey ?: item.externalId
                            item.isContactInfoDeprecated = false

                            firePresenterEvent(Events.DATA_SET_UPDATED, index)
                        }
                )

        // Stored under the row index for `onViewRecycled` to drop.
        mUpdateGroupDisposables.add(index, disposable)
    }
    //endregion

    //region Scrolling
    fun onScrolling(newFirstVisiblePosition: Int, newLastVisiblePosition: Int, dy: Int) {
        // A dy of 0 means the window changed without a scroll. After a rotation the whole window
        // is refreshed at once; a changed last row waits 400 ms so rapid reports collapse. A
        // nonzero dy only loads the rows just revealed.
        when (dy) {
            0 -> {
                if (mOrientation != resources.configuration.orientation) {
                    mFirstVisiblePosition = newFirstVisiblePosition
                    mLastVisiblePosition = newLastVisiblePosition
                    mOrientation = resources.configuration.orientation
                    Log.d(TAG, "callLogTest: orientation changed: $mOrientation")
                    restartUpdatingContactInfo()
                } else if (mLastVisiblePosition != newLastVisiblePosition) {
                    mFirstVisiblePosition = newFirstVisiblePosition
                    mLastVisiblePosition = newLastVisiblePosition
                    restartUpdatingContactInfo(400L)
                }
            }
            else -> {
                val isScrollDown = dy > 0
                val startPosition: Int
                val count: Int

                if (isScrollDown) {
                    // Down from last 10 to 13 gives start 11 and count 3, which covers rows 11 to
                    // 13. Up from first 5 to 2 gives start 4 and count 3, which covers rows 4, 3
                    // and 2.
                    startPosition = mLastVisiblePosition + 1
                    count = Math.abs(mLastVisiblePosition - newLastVisiblePosition)
                } else {
                    startPosition = mFirstVisiblePosition - 1
                    count = Math.abs(mFirstVisiblePosition - newFirstVisiblePosition)
                }

                // With no newly revealed rows the stored window is left unchanged.
                if (count == 0) {
                    return
                }

                mFirstVisiblePosition = newFirstVisiblePosition
                mLastVisiblePosition = newLastVisiblePosition
                startUpdatingContactInfo(startPosition, count, isScrollDown)
            }
        }
    }

    /**
     * Only records the window. The next zero-dy report or list change uses it; no lookup starts
     * here.
     */
    fun onScrollStopped(newFirstVisiblePosition: Int, newLastVisiblePosition: Int) {
        debug("callLogTest: pool size " + mUpdateGroupDisposables.size())
        mFirstVisiblePosition = newFirstVisiblePosition
        mLastVisiblePosition = newLastVisiblePosition
    }

    fun onViewRecycled(position: Int) {
        // Negative positions have no stored lookup, so they are ignored.
        if (position < 0) {
            return
        }

        debug("callLogTest: index $position, remove")
        mUpdateGroupDisposables.remove(position)
    }
    //endregion

    private fun isPttOn(): Boolean = pushToTalk.isEnabled

    companion object {
        const val FILTER_CALL_TYPE = "FILTER_CALL_TYPE"
        const val FILTER_TEXT_QUERY = "FILTER_TEXT_QUERY"
    }

    /**
     * DATA_SET_UPDATED carries a row index, SHOW_SHARE_RECORD_VIEW a URI and message pair,
     * SHOW_PLAY_RECORD_VIEW a URI, SHOW_DELETE_CALL_RECORD_CONFIRMATION a position and
     * SHOW_MESSAGE_LONG a string.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_CHANGED,
        DATA_SET_SIZE_CHANGED,
        DATA_SET_UPDATED,

        SHOW_MESSAGE_LONG,
        SHOW_DELETE_CALL_RECORD_CONFIRMATION,
        SHOW_PLAY_RECORD_VIEW,
        SHOW_SHARE_RECORD_VIEW,
        UPDATE_SELECTED_TAB,
        CLOSE_SEARCH_BAR,
        OPEN_SEARCH_BAR
    }
}
