package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

/**
 * Property form of [getRemoteDefaultDisplayName]: the remote name when set, otherwise the number
 * formatted as the settings say.
 */
val CallLogEntity.remoteDefaultDisplayName: String
    get() = getRemoteDefaultDisplayName()
