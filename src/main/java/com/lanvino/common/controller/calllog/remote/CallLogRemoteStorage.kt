/*
 * Sends each call log change to the running sync module or, when there is none, writes it straight
 * into the sync request table. rebuild is the only place a module is made or dropped. It runs for
 * each new SIP stack instance and for each change of the four watched settings, and it shares a
 * lock with destroy so the two never interleave. The module's state stream is forwarded into
 * stateSub, which falls back to None whenever no module runs.
 */
package com.lanvino.common.controller.calllog.remote

import android.content.Context
import com.counterpath.sdk.SipRemoteSyncApi
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.BehaviorSubject
import java.util.EnumSet

/**
 * Keeps the call log in step with the call history sync server. A sync [Module] runs while the
 * SIP stack exists and both FeatureRemoteSync and UseCallHistoryStrettoSync are on; it is rebuilt
 * when one of the sync settings changes. Without a running module, changes are queued as pending
 * sync requests (request id 0), which a module sends after its next fetch of the server state.
 */
class CallLogRemoteStorage(
    private val settings: Settings,
    private val accounts: IAccounts,
    private val baseDao: CallLogBaseDao,
    private val hardDelete: HardDelete,
    private val syncDao: SyncDao,
    private val context: Context,
    private val bacForObs: BackgroundOrForegroundObservable
) : ISettingsObserver {
    private val TAG = "CallLogRemoteStorage"

    /**
     * Starts at None, so subscribers get a value before any module exists.
     */
    private val stateSub = BehaviorSubject.createDefault(ERemoteSyncState.None)
    private val disposables = CompositeDisposable()
    /**
     * Replaced rather than reused in stopModule; see there.
     */
    private var moduleDisposable = CompositeDisposable()
    private var sipStackManager: SipStackManager? = null

    /**
     * add, markAsSeen and the deletes are not synchronized, so the field is volatile to let them
     * see the module that rebuild set or cleared.
     */
    @Volatile
    private var module: Module? = null

    /** The latest state is replayed to each new subscriber. */
    val state: Observable<ERemoteSyncState> = stateSub.hide()

    /**
     * BehaviorSubject.value is nullable in its signature; None is the fallback.
     */
    val currentState: ERemoteSyncState
        get() = stateSub.value ?: ERemoteSyncState.None

    private val isSyncOn: Boolean
        get() = settings.getBool(ESetting.FeatureRemoteSync) && settings.getBool(ESetting.UseCallHistoryStrettoSync)

    init {
        // Changes to the URL or the password also rebuild, so a new module starts with the new
        // connection settings.
        settings.attachWeakObserver(this, EnumSet.of(ESetting.FeatureRemoteSync, ESetting.UseCallHistoryStrettoSync,
                ESetting.CallHistoryStrettoSyncUrl, ESetting.CallHistoryStrettoSyncPassword))
        disposables += SipStackManagerInstanceObservable.getObservable()
                .subscribe({
                    sipStackManager = it
                    // Each new stack instance restarts sync from scratch.
                    rebuild()
                }, {
                    CrashInDebug.with(TAG, "SIP stack stream", it)
                })
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        rebuild()
    }

    @Synchronized
    private fun rebuild() {
        // The old module is disposed first, so this class never runs two modules at once.
        stopModule()
        val stack = sipStackManager
        if (stack == null || !isSyncOn) {
            stateSub.onNext(ERemoteSyncState.None)
            return
        }
        // Without a remote sync API the state drops to None and no module is made; the elvis
        // returns the Unit of onNext.
        val syncApi = SipRemoteSyncApi.get(stack.sipPhone) ?: return stateSub.onNext(ERemoteSyncState.None)
        Log.d(TAG, "Starting call log sync")
        val newModule = Module(syncApi, accounts, bacForObs, settings, baseDao, hardDelete, syncDao, context)
        moduleDisposable += newModule.state.subscribe({ stateSub.onNext(it) }, { CrashInDebug.with(TAG, "Sync state stream", it) })
        module = newModule
    }

    private fun stopModule() {
        module?.dispose()
        module = null
        // A disposed CompositeDisposable disposes anything added to it later at once, so the next
        // module's state subscription needs a fresh one.
        moduleDisposable.dispose()
        moduleDisposable = CompositeDisposable()
    }

    /** Queues the upload of a new entry. */
    fun add(id: Long) {
        // With no module, the request is written as pending. For example, add(7) while sync is off
        // stores one SYNC_ITEM row for calllog 7 with request id 0 and tryCount 0.
        module?.add(id) ?: queue(listOf(id), Action.SYNC_ITEM)
    }

    fun add(ids: List<Long>) {
        module?.add(ids) ?: queue(ids, Action.SYNC_ITEM)
    }

    fun markAsSeen(id: Long) {
        module?.markAsSeen(id) ?: queue(listOf(id), Action.MARK_AS_SEEN)
    }

    fun markAsSeen(ids: List<Long>) {
        module?.markAsSeen(ids) ?: queue(ids, Action.MARK_AS_SEEN)
    }

    fun deleteEntity(id: Long) {
        module?.remove(id) ?: queue(listOf(id), Action.DELETE_ITEM)
    }

    fun deleteEtities(ids: List<Long>) {
        module?.remove(ids) ?: queue(ids, Action.DELETE_ITEM)
    }

    private fun queue(ids: List<Long>, action: Action) {
        // An empty list writes nothing.
        if (ids.isEmpty()) return
        // Each id must name an existing calllog row, because SyncDao fails the insert with a
        // constraint error otherwise.
        syncDao.put(ids.map { SyncEntity(syncReqRefLogId = it, action = action) })
    }

    @Synchronized
    fun destroy() {
        settings.detachObserver(this)
        // clear (not dispose) ends the stack subscription, so no rebuild can start after destroy.
        disposables.clear()
        stopModule()
    }
}
