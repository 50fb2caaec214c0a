package com.lanvino.common.controller.im.storiodb.sync

/** Which table a sync request's record id points into. */
enum class RecordType {
    IM,
    CONVERSATION
}

/** What a pending sync request asks the remote sync server to do with its record. */
enum class RequestType {
    SYNC_ITEM,
    DELETE_ITEM,
    UPDATE_AS_SEEN
}
