package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.ImLocalStorage

/**
 * A remote sync backend attached to ImData: it is given the local store once, then every
 * [SyncTask] of the store, and runs those it accepts.
 */
interface SyncModule {
    fun initStorage(storage: () -> ImLocalStorage)
    fun execute(task: SyncTask)
}
