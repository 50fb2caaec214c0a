package com.lanvino.common.controller.im.remotestorage.converters

import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem

/** The local message status of a synced item: see [getImStatus]. */
val RemoteSyncItem.imStatus: Int
    get() = getImStatus(this)
