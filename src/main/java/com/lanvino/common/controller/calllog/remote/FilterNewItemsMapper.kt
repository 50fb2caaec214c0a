/*
 * Resolves a batch of entities one by one through ServerIdLookup and gathers the results into one
 * emitted list, whose order may differ because flatMapMaybe interleaves results.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class FilterNewItemsMapper(val module: Module) :
        Function<List<CallLogEntity>, Observable<List<CallLogEntity>>> {
    override fun apply(list: List<CallLogEntity>): Observable<List<CallLogEntity>> {
        return Observable.fromIterable(list)
                .flatMapMaybe(ServerIdLookup(this))
                .toList()
                .toObservable()
    }
}
