/*
 * Looks up the local entity by the update's client id and the owner taken from settings, then
 * applies and saves the update through ApplyUpdateToEntity. When no row matches, the Maybe
 * completes empty and nothing is written.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class LoadUpdateEntity(private val module: Module) : Function<CallLogItemUpdate, Maybe<CallLogEntity>> {
    override fun apply(upd: CallLogItemUpdate): Maybe<CallLogEntity> {
        return module.baseDao
                .get(upd.clientId, module.settings.owner)
                .flatMapSingleElement(ApplyUpdateToEntity(module, upd))
    }
}
