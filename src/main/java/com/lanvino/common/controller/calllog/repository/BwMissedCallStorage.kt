package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers

/**
 * Tracks missed calls read status. See [update] method.
 *
 */
internal class BwMissedCallStorage(private val settings: Settings) {
    private var mMissedCallsList: List<CallLogEntity> = emptyList()
    /**
     * Seeded from the persisted map, so the first subscriber sees the stored count before any
     * update arrives.
     */
    private val mCountOfUnreadMissedCallsBehaviorProcessor = BehaviorProcessor.createDefault(calculateCountOfUnreadMissedCalls())
    private val mUnreadMissedCallsBehaviorProcessor = BehaviorProcessor.createDefault(mMissedCallsList)

    /**
     * This method does two things:
     * - It calculates a list of unread missed calls
     * - It removes obsolete missed calls from readStatus which is usually happening when missed call queue in BW changes.
     * @param list
     */
    fun update(list: List<CallLogEntity>) {
        mMissedCallsList = list

        val missedCallsIdMap = missedCallsIdMap

        // Example: stored {a=false, b=true} and missed ids a and c give {a=false, c=true}. a keeps
        // its read flag, b is dropped, c is new and unread, so the count is 1.
        val newMissedCallsIdMap = getNewMissedCallsIdMap(list)

        if(missedCallsIdMap != null && missedCallsIdMap.isNotEmpty()){
            for ((key, value) in newMissedCallsIdMap) {
                val entryFromMissedCallsIdMap : Boolean? = missedCallsIdMap[key]

                if(entryFromMissedCallsIdMap != null){
                    newMissedCallsIdMap[key]= entryFromMissedCallsIdMap
                }
            }
        }

        // The setter persists the map and then emits the recount.
        this.missedCallsIdMap = newMissedCallsIdMap
    }

    val countOfUnreadMissedCalls: Flowable<Int>
        get() = mCountOfUnreadMissedCallsBehaviorProcessor.subscribeOn(Schedulers.io())
                .onBackpressureLatest()

    val unreadMissedCalls: Flowable<List<CallLogEntity>>
        get() = mUnreadMissedCallsBehaviorProcessor.subscribeOn(Schedulers.io())
                .onBackpressureLatest()

    /**
     * Count of missed calls, which has flag unread == true.
     *
     * @return count of unread missed calls
     */
    fun calculateCountOfUnreadMissedCalls() = missedCallsIdMap?.filterValues { it }?.size ?: 0

    fun markAllRead() {
        val missedCallsIdMap = missedCallsIdMap
        // With nothing stored this stays null, which is written back and counts as 0.
        val newMissedCallsIdMap = missedCallsIdMap?.mapValues { false }
        this.missedCallsIdMap = newMissedCallsIdMap
    }

    private var missedCallsIdMap: Map<String, Boolean>?
        get() = this.settings.getMap(ESetting.BroadWorksMissedCallsIdMap, String::class.java, Boolean::class.javaObjectType)
        private set(value) {
            this.settings.set(ESetting.BroadWorksMissedCallsIdMap, value)
            // Must follow the write, since the count is read back from settings.
            mCountOfUnreadMissedCallsBehaviorProcessor.onNext(calculateCountOfUnreadMissedCalls())
        }

    /**
     * Keyed by externalId, so duplicate ids, including null ones, collapse into one entry.
     */
    private fun getNewMissedCallsIdMap(allCalls: List<CallLogEntity>) = allCalls.filter { item -> item.callType == CallType.MISSED }.associateBy({ it.externalId }, { true }).toMutableMap()
}
