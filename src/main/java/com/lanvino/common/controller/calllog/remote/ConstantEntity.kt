/*
 * Maps any integer, such as a DAO row count, to the entity held at construction.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function

class ConstantEntity(private val entity: CallLogEntity) : Function<Int, CallLogEntity> {
    override fun apply(it: Int): CallLogEntity {
        return entity
    }
}
