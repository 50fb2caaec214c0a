package com.lanvino.common.controller.remotesync

import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents

/** Server time minus this device's time, in milliseconds. */
class TimestampDeltaUpdate(event: RemoteSyncEvents.TimestampDeltaEvent) {
    val timestampDelta: Long = event.timestampDelta
}
