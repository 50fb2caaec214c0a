/*
 * Drives a call-log details screen. It reads a group entity id and group type from a Bundle, picks
 * the regular or PTT call-log stream, and turns each emitted list into one expanded group header
 * followed by its items. onCreate must run before onScreenStart, because the two BehaviorSubjects
 * only mirror the repository streams once it has subscribed them. A group is the entry with the
 * stored id plus the adjacent earlier entries whose number or remote id matches it. A GO_UP event
 * is fired when the id is -1 or the entry is missing from an emission.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Validator
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class CallLogDetailsPresenter : CallLogAbstractPresenter() {

    /**
     * Holds the repository subscriptions made in onCreate until onDestroy disposes them.
     */
    private var composite = CompositeDisposable()

    enum class Events : IPresenterEventTypeEnum {
        GO_UP
    }

    companion object {
        const val KEY_CALL_LOG_DETAILS_GROUP_ID = "KEY_CALL_LOG_DETAILS_GROUP_ID"
        const val KEY_CALL_LOG_DETAILS_GROUP_TYPE = "KEY_CALL_LOG_DETAILS_GROUP_TYPE"
        private const val TAG = "CallLogDetailsPresenter"
    }

    /**
     * Null before the first start, and -1 after onUnsubscribe. A later start without the key then
     * resolves to -1 and fires GO_UP.
     */
    private var mGroupEntityId: Long? = null
    private var mGroupType: GroupType? = null
    private var mCallLogDataChangedDisposable: Disposable? = null
    /**
     * A BehaviorSubject replays its latest list, so the subscription made in onScreenStart gets
     * current data at once. toSerialized lets onNext arrive from any thread.
     */
    private val callLogSub: Subject<List<CallLogEntity>> = BehaviorSubject.create<List<CallLogEntity>>().toSerialized()
    private val pttCallLogSub: Subject<List<PttCallLogEntity>> = BehaviorSubject.create<List<PttCallLogEntity>>().toSerialized()

    private var isTabsVisible = false

    override fun isTabsVisible(): Boolean {
        return isTabsVisible
    }

    override fun onCreate() {
        super.onCreate()
        composite += mCallLogRepo.getAll().subscribe(callLogSub::onNext, callLogSub::onError, callLogSub::onComplete)
        composite += pttCallLog.changes().subscribe(pttCallLogSub::onNext, pttCallLogSub::onError, pttCallLogSub::onComplete)
    }

    override fun onDestroy() {
        super.onDestroy()
        composite.dispose()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mGroupEntityId = -1
        // Stops only the per-screen data subscription; the repository mirrors in composite keep
        // running.
        mCallLogDataChangedDisposable?.dispose()
    }

    fun onScreenStart(bundle: Bundle?) {
        // An id of -1 means that something went wrong so leave screen.
        if (bundle != null)
            // A missing key keeps the previous id, or falls back to -1 when there is none.
            mGroupEntityId = bundle.getLong(KEY_CALL_LOG_DETAILS_GROUP_ID, mGroupEntityId ?: -1)

        if (mGroupEntityId == -1L) {
            firePresenterEvent(Events.GO_UP)
            return
        }

        // An absent type string keeps the previous mGroupType, and GroupType.valueOf throws on an
        // unknown name.
        bundle?.getString(KEY_CALL_LOG_DETAILS_GROUP_TYPE)?.let { mGroupType = GroupType.valueOf(it) }
        if (mGroupType == null) {
            CrashInDebug.with(TAG, "No group type value")
            return
        }

        (bundle?.getSerializable("FILTER_CALL_TYPE") as? CallLogFilter.FilterType)?.let {
            // The filter is read inside the map at each emission, so it must be set before
            // subscribing.
            filter = filter.copyWithType(it)
        }

        // Disposing first stops repeated starts, such as onScreenNewConfig, from stacking
        // subscriptions.
        mCallLogDataChangedDisposable?.dispose()
        val dataObservable: Observable<List<CallLogItemModel>> = when (mGroupType!!) {
            GroupType.DEFAULT -> callLogSub
                    .doOnNext {
                        // If currently searched entity was already deleted from db then leave screen.
                        val filtered = it.firstOrNull { it.id == mGroupEntityId }
                        // This check runs on the unfiltered list, so it tests whether the entity
                        // exists at all, not whether it passes the filter.
                        if (filtered == null) firePresenterEvent(Events.GO_UP)
                    }
                    .map { it.filter { filter.filter(it) } }
                    .map { buildGroupedListFromCallLogEntities(it).apply { updateGroupsDisplayName(this) } }
            GroupType.PTT_ONE_TO_ONE, GroupType.PTT_ONE_TO_MANY -> pttCallLogSub
                    .doOnNext {
                        // If currently searched entity was already deleted from db then leave screen.
                        val filtered = it.firstOrNull { it.id == mGroupEntityId }
                        if (filtered == null) firePresenterEvent(Events.GO_UP)
                    }
                    .map { it.filter { filter.filter(it) } }
                    .map { buildGroupedListFromPttCallLogEntities(it).apply { updateGroupsDisplayName(this) } }
        }
        // Both the list building and onCallLogDataChanged run on the io scheduler, and errors are
        // only reported through CrashInDebug.
        mCallLogDataChangedDisposable = dataObservable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeBy(onError = { CrashInDebug.with(TAG, "CallLogRepo error", it) }, onComplete = { }, onNext = ::onCallLogDataChanged)
    }

    override val title: String get() {
        return getString(R.string.tCallDetails)
    }

    override fun onScreenNewConfig(bundle: Bundle?) {
        // A configuration change reruns the full start with the new bundle.
        onScreenStart(bundle)
    }

    override fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel> {
        // Items are returned unchanged, because the single group is already expanded when it is
        // built.
        return items
    }

    override fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val lst = mutableListOf<CallLogItemModel>()
        val index = newEntityList.indexOfFirst { it.id == mGroupEntityId }
        if (index != -1) {
            val indexEntityCallLog = newEntityList[index]

            val listCallLog = mutableListOf<CallLogEntity>()
            // The loop walks from the target toward index 0 and stops at the first differing
            // entry. For example, numbers [x:111, y:222, z:222 target] give index 2, collect z
            // then y, and stop at x.
            for (i in index downTo 0) {
                val callLog = newEntityList[i]
                // When neither domain is an IP address the numbers go through compareNumber.
                // Otherwise they must be exactly equal.
                val differs = if (!Validator.isValidIpAddress(callLog.remoteDomain) && !Validator.isValidIpAddress(indexEntityCallLog.remoteDomain))
                    !indexEntityCallLog.compareNumber(callLog)
                else
                    indexEntityCallLog.number != callLog.number
                if (differs) break
                else listCallLog.add(callLog)
            }

            var group: CallLogGroupItem? = null
            // asReversed restores list order, giving [y, z]. The first entry, y, becomes the
            // header and the rest become its items.
            for (callLog in listCallLog.asReversed()) {
                if (group == null) {
                    group = buildGroup(callLog)
                    group.isExpanded = true
                    group.isCallButtonVisible = false
                } else
                    group.items.add(buildContent(callLog))
            }

            group?.let {
                // The header is added before its items, producing a flat list. The list is empty
                // when the id is not found.
                lst.add(it)
                lst.addAll(it.items)
            }
        }
        return lst
    }

    override fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel> {
        val lst = mutableListOf<CallLogItemModel>()
        val index = newEntityList.indexOfFirst { it.id == mGroupEntityId }
        if (index != -1) {
            val indexEntityCallLog = newEntityList[index]

            val listCallLog = mutableListOf<PttCallLogEntity>()
            for (i in index downTo 0) {
                val callLog = newEntityList[i]
                // PTT entries group only while remoteId is equal to the target's remoteId.
                if (indexEntityCallLog.remoteId != callLog.remoteId)
                    break
                else listCallLog.add(callLog)
            }

            var group: CallLogGroupItem? = null
            for (callLog in listCallLog.asReversed()) {
                if (group == null) {
                    // The header is configured the same way as the regular group: expanded, with
                    // no call button.
                    group = buildGroupFromPttCallLogEntity(callLog)
                    group.isExpanded = true
                    group.isCallButtonVisible = false
                } else
                    group.items.add(buildContentFromPttCallLogEntity(callLog))
            }

            group?.let {
                lst.add(it)
                lst.addAll(it.items)
            }
        }
        return lst
    }
}
