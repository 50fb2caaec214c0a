/*
 * Destroy callback that CallLogRepositoryFactory pairs with each repository it registers; it only
 * calls destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.repository.CallLogRepository

object CallLogRepositoryDestroyer : (CallLogRepository) -> Unit {
    override fun invoke(repository: CallLogRepository) = repository.destroy()
}
