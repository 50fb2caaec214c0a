/*
 * Keeps an in-memory copy of the BroadWorks call log and serves it through CallLogApi as reactive
 * streams. put and getAll start a background load from the XSI server, which picks the enhanced or
 * basic call log API from the supported services, replaces the local map, refreshes missed-call
 * storage and pushes the sorted list through one serialized subject. Deletes trim the map and emit
 * at once, then delete on the server with the API chosen by the last load; a failed server delete
 * falls back to a full reload. Until a load has set the API, server deletes only log a warning.
 */
package com.lanvino.common.controller.calllog.repository

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap

/**
 * Settings, account and supported services are read inside each server observable, so every load
 * or delete uses the values current at that moment.
 */
class BwCallLogDao(private val settings: Settings,
                   private val broadWorksModule: BroadworksModule,
                   private val bwServiceMgtController: BWServiceMgtController) : CallLogApi {

    companion object {
        private const val TAG = "BwCallLogDao"
    }

    /**
     * Records which XSI call log API the last load used; NONE makes server deletes log a warning
     * and skip the server call.
     */
    private enum class ServiceApi {
        NONE,
        BASIC,
        ENHANCED
    }

    /**
     * Local copy keyed by entity id. It is replaced whole on a successful load and trimmed
     * directly by deletes, and it is the source for get, getLast, getCount and every emitted list.
     */
    private val mAllDataMap = ConcurrentHashMap<Long, CallLogEntity>()

    /**
     * Serialized because loads and deletes on io threads and deletes on the caller's thread can
     * all call onNext.
     */
    private val mGetAllSubject = PublishSubject.create<List<CallLogEntity>>().toSerialized()
    /**
     * LATEST keeps only the newest list for slow consumers; each emission is a full snapshot, so
     * older ones can be dropped.
     */
    private val mGetAllFlowable = mGetAllSubject.toFlowable(BackpressureStrategy.LATEST)
    /**
     * Holds the pending server deletes; deleteAll clears it before adding its own delete.
     */
    private var mDeleteDataFromServerDisposable = CompositeDisposable()

    private val mMissedCallStorage = BwMissedCallStorage(settings)
    /**
     * Only one load is kept: each new trigger disposes the previous load before starting another.
     */
    private var mLoadDataFromServerDisposable: Disposable? = null
    private var mCurrentServiceApi: ServiceApi = ServiceApi.NONE

    /**
     * The entity is not stored; put only restarts the server load and returns a placeholder id of
     * 0.
     */
    override fun put(entity: CallLogEntity): Single<Long> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(mGetAllSubject::onNext,
                        { Log.e(TAG, "Load call logs from server failed", it) },
                        { Log.d(TAG, "Load call logs from server completed") })
        return Single.just(0)
    }

    /**
     * Same as the single put; the returned list always holds one 0, whatever the number of
     * entities passed.
     */
    override fun put(entities: List<CallLogEntity>): Single<List<Long>> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(mGetAllSubject::onNext,
                        { Log.e(TAG, "Load call logs from server failed", it) },
                        { Log.d(TAG, "Load call logs from server completed") })
        return Single.just(listOf(0))
    }

    override fun update(entity: CallLogEntity): Single<Int> {
        return Single.just(0)
    }

    override fun update(entities: List<CallLogEntity>): Single<Int> {
        return Single.just(0)
    }

    /**
     * Reads only the local map, so the result is empty until a load has filled it.
     */
    override fun get(id: Long): Maybe<CallLogEntity> {
        return Maybe.fromCallable {
            mAllDataMap[id]
        }
    }

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return Maybe.fromCallable {
            // The list is sorted newest first, so the first match is the most recent entry of that
            // call type.
            mAllDataMap.toSortedList().firstOrNull { it.callType == callType }
        }
    }

    /**
     * Starts a fresh load, then returns the shared stream headed by a snapshot of the current map;
     * the loaded list arrives later through the subject.
     */
    override fun getAll(): Flowable<List<CallLogEntity>> {
        mLoadDataFromServerDisposable?.dispose()
        mLoadDataFromServerDisposable = loadDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(mGetAllSubject::onNext,
                        { Log.e(TAG, "Load call logs from server failed", it) })

        return mGetAllFlowable
                .startWith(Flowable.fromCallable {
                    mAllDataMap.toSortedList()
                })
                .subscribeOn(Schedulers.io())
    }

    override fun delete(entity: CallLogEntity): Single<Unit> {
        return delete(listOf(entity))
    }

    /**
     * The map is trimmed and the list emitted synchronously, before any server call, so
     * subscribers see the deletion at once.
     */
    override fun delete(entities: List<CallLogEntity>): Single<Unit> {
        // update local map to provide realtime picture
        entities.forEach { mAllDataMap.remove(it.id) }
        mAllDataMap.toSortedList().let {
            mMissedCallStorage.update(it)
            mGetAllSubject.onNext(it)
        }
        // delete from the server side.
        entities.forEach {
            // One server call per entity, passing the call type's ordinal as status. On error the
            // stream switches to a full reload, so the next emission again matches the server.
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(callLogEx =it.externalId, callStatus = it.callType.ordinal)
                    .subscribeOn(Schedulers.io())
                    .onErrorResumeNext(loadDataFromServerObservable())
                    .subscribe(mGetAllSubject::onNext,
                            { error -> Log.e(TAG, "Delete call log error", error) })
        }
        return Single.just(Unit)
    }

    /**
     * Keeps only entries whose type is not in callTypes, then refills the map with them.
     */
    override fun delete(vararg callTypes: CallType): Single<Unit> {
        // update local map to provide realtime picture
        val updatedMap = mAllDataMap.filterValues {
            !callTypes.contains(it.callType)
        }
        mAllDataMap.clear()
        mAllDataMap.putAll(updatedMap)
        mAllDataMap.toSortedList().let {
            mMissedCallStorage.update(it)
            mGetAllSubject.onNext(it)
        }
        // delete from the server side.
        callTypes.forEach {
            // One server call per type with no external id, so the server delete is by status
            // alone.
            mDeleteDataFromServerDisposable += deleteDataFromServerObservable(callStatus = it.ordinal)
                    .subscribeOn(Schedulers.io())
                    .onErrorResumeNext(loadDataFromServerObservable())
                    .subscribe(mGetAllSubject::onNext,
                            { error -> Log.e(TAG, "Delete call logs by type error", error) })
        }
        return Single.just(Unit)
    }

    override fun deleteAll(): Single<Unit> {
        // update local map to provide realtime picture
        mAllDataMap.clear()
        mAllDataMap.toSortedList().let {
            mMissedCallStorage.update(it)
            mGetAllSubject.onNext(it)
        }
        // delete from the server side.
        mDeleteDataFromServerDisposable.clear()
        mDeleteDataFromServerDisposable += deleteDataFromServerObservable()
                .subscribeOn(Schedulers.io())
                .onErrorResumeNext(loadDataFromServerObservable())
                .subscribe(mGetAllSubject::onNext,
                        { Log.e(TAG, "Delete all call logs error", it) })
        return Single.just(Unit)
    }

    override fun markAllRead(): Completable {
        // Runs only when the Completable is subscribed.
        return Completable.fromCallable {
            mMissedCallStorage.markAllRead()
        }
    }

    override fun getCountOfUnreadMissedCalls() = mMissedCallStorage.countOfUnreadMissedCalls

    override fun getUnreadMissedCalls() = mMissedCallStorage.unreadMissedCalls

    override fun getCount(): Single<Int> {
        // The size is taken when getCount is called, not when the Single is subscribed.
        return Single.just(mAllDataMap.size)
    }

    /**
     * Stops pending deletes and the load and drops the local data; the subject is not completed,
     * so existing subscribers stay subscribed.
     */
    override fun destroy() {
        mDeleteDataFromServerDisposable.clear()
        mLoadDataFromServerDisposable?.dispose()
        mAllDataMap.clear()
    }


    private fun loadDataFromServerObservable(): Observable<List<CallLogEntity>> {
        // Returns an empty list when BroadWorks is not fully enabled. Exceptions other than
        // BroadWorksException, including a null account, reach subscribers as onError.
        return Observable.fromCallable {
            val list = mutableListOf<CallLogEntity>()
            if (broadWorksModule.isBroadworksFullEnabled) {
                var isServiceMgmtError = false
                try {
                    val broadWorks = broadWorksModule.broadWorksAccount!!
                    val userId = broadWorks.getStr(EAccountSetting.BwUserName)
                    val password = broadWorks.getStr(EAccountSetting.BwPassword)
                    val xsiServer = settings.getStr(ESetting.BroadWorksXsiServer)
                    var map = ConcurrentHashMap<Long, CallLogEntity>()

                    // Both supported: enhanced, falling back to basic on any exception. One
                    // supported: that one. Neither: NONE, with the error flag set so the map is
                    // left alone.
                    val isEnhancedCallLogsSupported = bwServiceMgtController.isServiceSupported("Enhanced Call Logs")
                    val isBasicCallLogsSupported = bwServiceMgtController.isServiceSupported("Basic Call Logs")
                    if (isEnhancedCallLogsSupported && isBasicCallLogsSupported) {
                        try {
                            map = BroadWorksObjectConversion.toCallLogEntityMap(BroadWorksConnectionManager.loadEnhancedCallLogs(userId, password, xsiServer), broadWorks)
                            mCurrentServiceApi = ServiceApi.ENHANCED
                        } catch (exc: Exception) {
                            Log.w("BwCallLogDao", "Load Enhanced call logs failed [${exc.message}], try to switch to Basic call logs")
                            map = BroadWorksObjectConversion.toCallLogEntityMap(BroadWorksConnectionManager.loadBasicCallLogs(userId, password, xsiServer), broadWorks)
                            mCurrentServiceApi = ServiceApi.BASIC
                        }
                    } else if (isEnhancedCallLogsSupported) {
                        map = BroadWorksObjectConversion.toCallLogEntityMap(BroadWorksConnectionManager.loadEnhancedCallLogs(userId, password, xsiServer), broadWorks)
                        mCurrentServiceApi = ServiceApi.ENHANCED
                    } else if (isBasicCallLogsSupported) {
                        map = BroadWorksObjectConversion.toCallLogEntityMap(BroadWorksConnectionManager.loadBasicCallLogs(userId, password, xsiServer), broadWorks)
                        mCurrentServiceApi = ServiceApi.BASIC
                    } else {
                        mCurrentServiceApi = ServiceApi.NONE
                        isServiceMgmtError = true
                    }

                    // The map is replaced only when a call log service was available.
                    if (!isServiceMgmtError) {
                        mAllDataMap.clear()
                        mAllDataMap.putAll(map)
                    }
                } catch (ex: BroadWorksException) {
                    mCurrentServiceApi = ServiceApi.NONE
                }

                // For example, with neither service supported the list stays empty, missed-call
                // storage is not updated and an empty list is emitted.
                if (!isServiceMgmtError) {
                    list.addAll(mAllDataMap.toSortedList())
                    mMissedCallStorage.update(list)
                }
            }
            list
        }
    }

    /**
     * deleteAll calls this with both defaults, and the type delete passes only callStatus.
     */
    private fun deleteDataFromServerObservable(callLogEx: String = "", callStatus: Int = -1): Observable<List<CallLogEntity>> {
        return Observable.fromCallable {
            if (broadWorksModule.isBroadworksFullEnabled) {
                try {
                    val broadWorks = broadWorksModule.broadWorksAccount!!
                    val userId = broadWorks.getStr(EAccountSetting.BwUserName)
                    val password = broadWorks.getStr(EAccountSetting.BwPassword)
                    val xsiServer = settings.getStr(ESetting.BroadWorksXsiServer)
                    // Read once so the when branch and its log use the API chosen by the latest
                    // load.
                    val serviceApi = mCurrentServiceApi
                    when(serviceApi) {
                        ServiceApi.NONE -> Log.w(TAG, "Failed to delete call log [status=$callStatus, id=$callLogEx] - service unavailable!")
                        ServiceApi.BASIC -> BroadWorksConnectionManager.deleteBasicCallLog(callStatus, callLogEx, userId, password, xsiServer)
                        ServiceApi.ENHANCED -> BroadWorksConnectionManager.deleteEnhancedCallLog(callStatus, callLogEx, userId, password, xsiServer)
                    }
                } catch (ex: BroadWorksException) {
                    CrashInDebug.with(TAG, "Failed to delete call log [status=$callStatus, id=$callLogEx] - error", ex)
                    // Rethrown so the caller's onErrorResumeNext runs a reload.
                    throw ex
                }
            }
            // The local snapshot is returned even when BroadWorks is disabled or the API is NONE.
            mAllDataMap.toSortedList()
        }
    }

    // newest entries first
    private fun Map<Long, CallLogEntity>.toSortedList() = values.sortedByDescending { it.date }
}
