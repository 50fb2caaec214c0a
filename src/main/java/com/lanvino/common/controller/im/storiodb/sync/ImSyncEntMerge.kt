/*
 * Pairs a message with its sync request; reading either lateinit field before it is set throws.
 */
package com.lanvino.common.controller.im.storiodb.sync

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class ImSyncEntMerge {
    lateinit var im : InstantMessageData
    lateinit var requset: SyncRequestEntity
}
