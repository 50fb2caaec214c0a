/*
 * Destroy callback for a CallLogDatabase, in the (T) -> Unit shape that registerForShutdown
 * accepts.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.db.CallLogDatabase

object CallLogDatabaseDestroyer : (CallLogDatabase) -> Unit {
    override fun invoke(database: CallLogDatabase) = database.destroy()
}
